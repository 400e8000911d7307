/*
 * Wraps a list of UserProperty values for a user properties request and builds an id from every
 * key and value.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import lanrabex.data.RequestData;

import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyUserPropertiesRequestData implements Gsonable, RequestData {

    @NonNull
    private List<UserProperty> properties;

    public NotifyUserPropertiesRequestData(@NonNull List<UserProperty> properties) {
        this.properties = properties;
    }

    private NotifyUserPropertiesRequestData() {
        this.properties = Collections.emptyList();
    }

    @NonNull
    public final List<UserProperty> getProperties() { return properties; }

    /**
     * Each property adds _key_value_, so neighbouring entries are separated by a double
     * underscore: a=1 and b=2 give user_properties_a_1__b_2_, and an empty list gives just
     * user_properties.
     */
    @Override
    public final String getId() {
        StringBuilder resultBuilder = new StringBuilder("user_properties");
        for (UserProperty property : properties) {
            resultBuilder.append("_").append(property.getKey()).append("_").append(property.getValue()).append("_");
        }
        return resultBuilder.toString();
    }
}
