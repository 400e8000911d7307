/*
 * Holds the values an instance request sends: install referrer and time, push token, last user
 * login and instance secret, any of which may be null, and derives a request id from all six.
 */
package ru.pelraro.lanrabex.requests;

import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.Locale;

import lanrabex.data.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

class InstanceRequestData implements Gsonable, RequestData {
    final String referrer;
    final Long installTimestamp;
    final String pushToken;
    final String lastUserId;
    final Long lastUserLoginTimestamp;
    final String instanceSecret;

    public InstanceRequestData(@Nullable Pair<String, Long> installInfo,
                               @Nullable Pair<String, Long> lastUserLoginInfo,
                               @Nullable String pushToken,
                               @Nullable String instanceSecret) {
        // A null pair leaves both of its fields null; the members of a non-null pair are copied as
        // they are, nulls included.
        if (installInfo == null) {
            this.referrer = null;
            this.installTimestamp = null;
        } else {
            this.referrer = installInfo.first;
            this.installTimestamp = installInfo.second;
        }
        this.pushToken = pushToken;
        if (lastUserLoginInfo == null) {
            this.lastUserId = null;
            this.lastUserLoginTimestamp = null;
        } else {
            this.lastUserId = lastUserLoginInfo.first;
            this.lastUserLoginTimestamp = lastUserLoginInfo.second;
        }
        this.instanceSecret = instanceSecret;
    }

    private InstanceRequestData() {
        this.referrer = null;
        this.pushToken = null;
        this.installTimestamp = null;
        this.lastUserId = null;
        this.lastUserLoginTimestamp = null;
        this.instanceSecret = null;
    }

    /**
     * %s prints null as the text null, so an instance with every field null yields
     * instance_null_null_null_null_null_null, and two instances give the same id only when all six
     * values print the same.
     */
    @Override
    public final String getId() { return String.format(Locale.US, "instance_%s_%s_%s_%s_%s_%s", referrer, pushToken, installTimestamp, lastUserId, lastUserLoginTimestamp, instanceSecret); }
}
