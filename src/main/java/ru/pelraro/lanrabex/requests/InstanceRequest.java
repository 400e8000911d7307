/*
 * Builds the PUT request that sends this app instance's state to the notify API at
 * instance/<environment id>. The JSON body carries install attribution, push token, user, device,
 * locale, location, SIM and permission data, encoded as UTF-8. Request data comes from current
 * settings in the first constructor or from a serialized JSON copy in the second, and the getters
 * read it back by casting requestData to InstanceRequestData. getPostData takes one of two paths:
 * a started context holder with a key-value store uses the cache-aware helpers, while any other
 * case collects every value live. The body is built once and then reused.
 */
package ru.pelraro.lanrabex.requests;

import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import dagger.Lazy;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Locale;

import lanrabex.annotation.JsonParser;
import lanrabex.core.AppInstance;
import lanrabex.core.KeyValueStore;
import lanrabex.core.LocationProvider;
import lanrabex.core.PropertyKey;
import lanrabex.core.SettingsStore;
import lanrabex.data.SerializedRequestData;
import lanrabex.notifyapi.AppConfig;
import lanrabex.push.RegistrationIdProvider;
import lanrabex.request.NotifyApiRequestBase;
import lanrabex.simcard.SimCardDataHolder;
import lanrabex.simcard.SimCardDataList;
import lanrabex.support.ColorResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class InstanceRequest extends NotifyApiRequestBase {

    public static final class Placeholder {
    }

    public final NotifyApiSettings settings;
    public final Placeholder placeholder;
    /**
     * Resolved through get() only when a body is built and location is needed, so the provider is
     * not touched until then.
     */
    public final Lazy<LocationProvider> locationProvider;
    /**
     * Resolved only when SIM fields must be collected live, which needs the
     * notify_device_id_tracking feature and, on the debug path, an incomplete cached SIM set.
     */
    public final Lazy<SimCardDataHolder> simCardProvider;
    public final AppConfig appInfo;
    public final PlatformManager platformManager;
    /**
     * Request body. It stays null until the first getPostData call builds it, and later calls
     * return the same bytes even if settings or location have changed since. The field is public
     * and not final, so setting it back to null makes the next call rebuild the body from current
     * values.
     */
    public byte[] postData;

    public InstanceRequest(
            @NonNull NetworkManager networkManager,
            @NonNull AppConfig appInfo,
            @NonNull AppInstance deviceInfo,
            @NonNull Lazy<LocationProvider> locationProvider, @NonNull Lazy<SimCardDataHolder> simCardProvider,
            @NonNull RegistrationIdProvider registrationInfo, @NonNull NotifyApiSettings apiSettings,
            @NonNull PlatformManager platformManager,
            @NonNull NotifyModule.ContextHolder contextHolder) {
        // Takes a snapshot of the install params, user id and current registration id. The
        // instance secret is included only when the settings say it must be sent; otherwise
        // instanceSecret stays null.
        super(deviceInfo, networkManager, contextHolder, new InstanceRequestData(apiSettings.getInstallParams(), apiSettings.getUserId(), registrationInfo.getRegistrationId(), apiSettings.needToSendInstanceSecret() ? apiSettings.getInstanceSecret() : null));
        this.appInfo = appInfo;
        this.settings = apiSettings;
        this.locationProvider = locationProvider;
        this.simCardProvider = simCardProvider;
        this.platformManager = platformManager;
        placeholder = new Placeholder();
    }

    public InstanceRequest(
            @NonNull NetworkManager networkManager,
            @NonNull AppConfig appInfo,
            @NonNull AppInstance deviceInfo,
            @NonNull Lazy<LocationProvider> locationProvider, @NonNull Lazy<SimCardDataHolder> simCardProvider,
            @NonNull NotifyApiSettings apiSettings, @NonNull NotifyModule.ContextHolder contextHolder, @NonNull PlatformManager platformManager,
            @NonNull SerializedRequestData requestEntity) {
        // Rebuilds the request data from the stored JSON, so the push token, secret and
        // attribution are the serialized values, not whatever apiSettings holds now.
        super(deviceInfo, networkManager, contextHolder, JsonParser.fromJson(requestEntity.data, InstanceRequestData.class));
        this.appInfo = appInfo;
        this.settings = apiSettings;
        this.locationProvider = locationProvider;
        this.simCardProvider = simCardProvider;
        this.platformManager = platformManager;
        placeholder = new Placeholder();
    }

    @NonNull
    @Override
    public final String getApiNameForStatistics() {
        return "instance";
    }

    @Override
    public final String getMethodName() {
        // For example, an environment id of abc123 gives instance/abc123. Locale.US keeps the
        // formatting the same whatever the device locale is.
        return String.format(Locale.US, "%s/%s", "instance", environment.getId());
    }

    public final String getPushToken() {
        // The cast holds because both constructors store an InstanceRequestData.
        return ((InstanceRequestData) requestData).pushToken;
    }

    @Override
    public final HttpConnection.Method getHttpMethod() {
        return HttpConnection.Method.PUT;
    }

    @Nullable
    public final Pair<String, Long> getInstallAttribution() {
        final InstanceRequestData instanceRequestData = (InstanceRequestData) requestData;
        // A pair is returned when at least one side is set, so it can hold a null, e.g.
        // ("utm_source=x", null) when only the referrer is known. A null result means neither
        // value was set.
        if (instanceRequestData.installTimestamp != null || instanceRequestData.referrer != null) {
            return new Pair<String, Long>(instanceRequestData.referrer, instanceRequestData.installTimestamp);
        }
        return null;
    }

    @Nullable
    public final String getInstanceSecret() {
        return ((InstanceRequestData) requestData).instanceSecret;
    }

    @Nullable
    @Override
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public final byte[] getPostData() throws ClientException {
        // The body is built only once. Every exception below leaves postData null, so the next
        // call tries again.
        if (postData == null) {
            final InstanceRequestData instanceRequestData = (InstanceRequestData) requestData;
            final JSONObject object = new JSONObject();
            try {
                final KeyValueStore cache = contextHolder.getStorage();
                // started by itself adds debug_mode. The cache path also needs a store, so a
                // started holder without a store sends debug_mode 1 but still collects every value
                // live.
                final boolean useCache = contextHolder.started && cache != null;
                if (contextHolder.started) {
                    object.put("debug_mode", 1);
                }
                if (useCache) {
                    // Values from the debug cache take precedence over the collected ones
                    putCommonParams(object, environment, settings, appInfo, cache);
                    putInstanceParams(object, instanceRequestData, cache);
                    // The capabilities list always holds exactly one entry, "signature".
                    putRequired(object, "capabilities", new JSONArray(Collections.singletonList("signature")), JSONArray.class, cache);
                    putCachedLocation(object, cache);
                    putCachedSimData(object, cache, settings);
                    putCachedPermissions(object, cache);
                    // The cast works only because the debug store is a SettingsStore whenever
                    // debug mode is on; any other KeyValueStore would throw ClassCastException
                    // here.
                    final String value = ((SettingsStore) cache).getValue("env");
                    // An empty or absent cached env falls back to the mapping from the push
                    // platform.
                    if (TextUtils.isEmpty(value)) {
                        putPushEnvironment(object);
                    } else {
                        putRequired(object, "env", value);
                    }
                } else {
                    putCommonParams(object, environment, settings, appInfo);
                    putInstanceParams(object, instanceRequestData);
                    putRequired(object, "capabilities", new JSONArray(Collections.singletonList("signature")));
                    // Location keys are added only when the provider has a last fix. Without one,
                    // the body has no latitude, longitude or accuracy.
                    final Location lastLocation = locationProvider.get().getLastLocation();
                    if (lastLocation != null) {
                        putOptional(object, "latitude", lastLocation.getLatitude());
                        putOptional(object, "longitude", lastLocation.getLongitude());
                        putOptional(object, "accuracy", lastLocation.getAccuracy());
                    }
                    // SIM fields are sent only when the tracking feature is on and the SIM list is
                    // non-null and non-empty.
                    if (settings.isFeatureEnabled("notify_device_id_tracking")) {
                        final SimCardDataList simCardData = simCardProvider.get().getSimCardData();
                        if (simCardData != null && !simCardData.isEmpty()) {
                            putOptional(object, "sim_operator_name", simCardData.getValue(SimCardDataList.SimCardDataKey.SIM_OPERATOR_NAMES));
                            putOptional(object, "sim_country_code", simCardData.getValue(SimCardDataList.SimCardDataKey.SIM_ISO_COUNTRY_CODES));
                            putOptional(object, "cellular_network_operator", simCardData.getValue(SimCardDataList.SimCardDataKey.NETWORK_OPERATOR_NAMES));
                        }
                    }
                    putPermissions(object);
                    putPushEnvironment(object);
                }
                // The same UTF-8 bytes are returned on every later call.
                postData = object.toString().getBytes("UTF-8");
            } catch (JSONException ex) {
                // JSON failures surface as ClientException. The IllegalArgumentException that
                // putCachedPermissions can throw is not caught here and reaches the caller
                // unwrapped.
                throw new ClientException(ex);
            } catch (UnsupportedEncodingException ex) {
                // An encoding failure becomes a DEFAULT-type ClientException that carries the
                // exception text.
                throw new ClientException(ex.toString(), ClientException.Type.DEFAULT);
            }
        }
        return postData;
    }

    @Override
    public final ResponseBase parseJsonAnswer(final String value) throws JsonParseException {
        // The reply body is parsed into an InstanceApiResponse.
        return JsonParser.fromJson(value, InstanceApiResponse.class);
    }

    /**
     * Emits the same keys in the same order as the store-free overload below, also passing each
     * value's type and the store. When a key is added or renamed, both overloads have to change
     * together, or the debug and live bodies drift apart.
     */
    public final void putInstanceParams(@NonNull JSONObject object, @NonNull InstanceRequestData instanceRequestData, @NonNull KeyValueStore cache) throws JSONException {
        putOptional(object, "install_referrer", instanceRequestData.referrer, String.class, cache);
        putOptional(object, "install_time", instanceRequestData.installTimestamp, Long.class, cache);
        putOptional(object, "instance_secret", instanceRequestData.instanceSecret, String.class, cache);
        putOptional(object, "push_token", instanceRequestData.pushToken, String.class, cache);
        putOptional(object, "last_user_active_time", settings.getLastUserActiveTime(), Long.class, cache);
        putOptional(object, "config_time", settings.getLastSettingsUpdateServerTime(), Long.class, cache);
        putOptional(object, "adv_id", environment.getStringProperty(PropertyKey.ADVERTISING_ID), String.class, cache);
        putOptional(object, "device_core_count", environment.getIntProperty(PropertyKey.CORE_COUNT), Integer.class, cache);
        putOptional(object, "device_ram_size", environment.getIntProperty(PropertyKey.RAM_SIZE), Integer.class, cache);
        putOptional(object, "device_screen_width", environment.getIntProperty(PropertyKey.SCREEN_WIDTH), Integer.class, cache);
        putOptional(object, "device_screen_height", environment.getIntProperty(PropertyKey.SCREEN_HEIGHT), Integer.class, cache);
        // The Wi-Fi network name is sent only when the tracking feature is on.
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putOptional(object, "wifi", networkManager.getNetworkName(), String.class, cache);
        }
        putRequired(object, "device_type", environment.getStringProperty(PropertyKey.DEVICE_TYPE), String.class, cache);
        placeholder.getClass();
        putRequired(object, "notify_sdk_version", "0.2.20", String.class, cache);
        putRequired(object, "device_model", environment.getStringProperty(PropertyKey.DEVICE_NAME), String.class, cache);
        putRequired(object, "device_vendor", environment.getStringProperty(PropertyKey.DEVICE_VENDOR), String.class, cache);
        putRequired(object, "timezone", environment.getStringProperty(PropertyKey.TIME_ZONE), String.class, cache);
        // Builds the locale from the language plus the country when present. For example, ru and
        // RU give ru_RU, en with no country gives en, and an empty language gives en_US whatever
        // the country is.
        final Locale currentLocale = environment.getCurrentLocale();
        String language = currentLocale.getLanguage();
        final String country = currentLocale.getCountry();
        if (TextUtils.isEmpty(language)) {
            language = "en_US";
        } else if (!TextUtils.isEmpty(country)) {
            language = language + '_' + country;
        }
        putRequired(object, "locale", language, String.class, cache);
    }

    /**
     * The live counterpart of the cache-aware overload above, used when debug mode is off or no
     * store exists.
     */
    public final void putInstanceParams(@NonNull JSONObject object, @NonNull InstanceRequestData instanceRequestData) throws JSONException {
        putOptional(object, "install_referrer", instanceRequestData.referrer);
        putOptional(object, "install_time", instanceRequestData.installTimestamp);
        putOptional(object, "instance_secret", instanceRequestData.instanceSecret);
        putOptional(object, "push_token", instanceRequestData.pushToken);
        putOptional(object, "last_user_active_time", settings.getLastUserActiveTime());
        putOptional(object, "config_time", settings.getLastSettingsUpdateServerTime());
        putOptional(object, "adv_id", environment.getStringProperty(PropertyKey.ADVERTISING_ID));
        putOptional(object, "device_core_count", environment.getIntProperty(PropertyKey.CORE_COUNT));
        putOptional(object, "device_ram_size", environment.getIntProperty(PropertyKey.RAM_SIZE));
        putOptional(object, "device_screen_width", environment.getIntProperty(PropertyKey.SCREEN_WIDTH));
        putOptional(object, "device_screen_height", environment.getIntProperty(PropertyKey.SCREEN_HEIGHT));
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putOptional(object, "wifi", networkManager.getNetworkName());
        }
        putRequired(object, "device_type", environment.getStringProperty(PropertyKey.DEVICE_TYPE));
        placeholder.getClass();
        putRequired(object, "notify_sdk_version", "0.2.20");
        putRequired(object, "device_model", environment.getStringProperty(PropertyKey.DEVICE_NAME));
        putRequired(object, "device_vendor", environment.getStringProperty(PropertyKey.DEVICE_VENDOR));
        putRequired(object, "timezone", environment.getStringProperty(PropertyKey.TIME_ZONE));
        final Locale currentLocale = environment.getCurrentLocale();
        String language = currentLocale.getLanguage();
        final String country = currentLocale.getCountry();
        if (TextUtils.isEmpty(language)) {
            language = "en_US";
        } else if (!TextUtils.isEmpty(country)) {
            language = language + '_' + country;
        }
        putRequired(object, "locale", language);
    }

    /**
     * Static, so it depends only on its arguments. It fills the keys shared with other notify
     * requests and mirrors the store-free overload below key for key.
     */
    public static void putCommonParams(@NonNull JSONObject object, @NonNull AppInstance deviceInfo, @NonNull NotifyApiSettings apiSettings, @NonNull AppConfig appInfo, @NonNull KeyValueStore cache) throws JSONException {
        final Pair<String, Long> userId = apiSettings.getUserId();
        // The pair's first value is the user id and its second the login time. A null pair still
        // sends last_user_id, as an empty string, and omits the login time.
        if (userId != null) {
            putOptional(object, "last_user_id", userId.first, String.class, cache);
            putOptional(object, "last_user_login_time", userId.second, Long.class, cache);
        } else {
            putOptional(object, "last_user_id", "", String.class, cache);
        }
        if (apiSettings.isFeatureEnabled("notify_device_id_tracking")) {
            // system_id is required, but only when the tracking feature is on.
            putRequired(object, "system_id", deviceInfo.getStringProperty(PropertyKey.SYSTEM_ID), String.class, cache);
        }
        appInfo.load();
        // An empty application makes the key pair application_id and secret required and
        // application optional. A non-empty application reverses this, so exactly one identity
        // form is required.
        if (TextUtils.isEmpty(appInfo.application)) {
            appInfo.load();
            putOptional(object, "application", appInfo.application, String.class, cache);
            appInfo.load();
            putRequired(object, "application_id", appInfo.applicationId, String.class, cache);
            appInfo.load();
            putRequired(object, "secret", appInfo.secret, String.class, cache);
        } else {
            appInfo.load();
            putRequired(object, "application", appInfo.application, String.class, cache);
            appInfo.load();
            putOptional(object, "application_id", appInfo.applicationId, String.class, cache);
            appInfo.load();
            putOptional(object, "secret", appInfo.secret, String.class, cache);
        }
        putRequired(object, "os_version", deviceInfo.getStringProperty(PropertyKey.OS_VERSION), String.class, cache);
        putRequired(object, "application_version", deviceInfo.getStringProperty(PropertyKey.APP_VERSION), String.class, cache);
        // Unlike the locale key, language carries only the language code, e.g. ru for ru_RU.
        putRequired(object, "language", deviceInfo.getCurrentLocale().getLanguage(), String.class, cache);
        putRequired(object, "platform", "android", String.class, cache);
    }

    /**
     * The store-free version of the common keys, with the same branches as the cache-aware
     * overload.
     */
    public static void putCommonParams(@NonNull JSONObject object, @NonNull AppInstance deviceInfo, @NonNull NotifyApiSettings notifyApiSettings, @NonNull AppConfig appInfo) throws JSONException {
        Pair userId = notifyApiSettings.getUserId();
        if (userId != null) {
            putOptional(object, "last_user_id", userId.first);
            putOptional(object, "last_user_login_time", userId.second);
        } else {
            putOptional(object, "last_user_id", "");
        }
        if (notifyApiSettings.isFeatureEnabled("notify_device_id_tracking")) {
            putRequired(object, "system_id", deviceInfo.getStringProperty(PropertyKey.SYSTEM_ID));
        }
        appInfo.load();
        if (TextUtils.isEmpty(appInfo.application)) {
            appInfo.load();
            putOptional(object, "application", appInfo.application);
            appInfo.load();
            putRequired(object, "application_id", appInfo.applicationId);
            appInfo.load();
            putRequired(object, "secret", appInfo.secret);
        } else {
            appInfo.load();
            putRequired(object, "application", appInfo.application);
            appInfo.load();
            putOptional(object, "application_id", appInfo.applicationId);
            appInfo.load();
            putOptional(object, "secret", appInfo.secret);
        }
        putRequired(object, "os_version", deviceInfo.getStringProperty(PropertyKey.OS_VERSION));
        putRequired(object, "application_version", deviceInfo.getStringProperty(PropertyKey.APP_VERSION));
        putRequired(object, "language", deviceInfo.getCurrentLocale().getLanguage());
        putRequired(object, "platform", "android");
    }

    /**
     * Reports permission groups, not single permissions. A group is listed when
     * ColorResolver.hasPermission reports any of its permissions, so holding either READ_SMS or
     * RECEIVE_SMS adds "sms".
     */
    public final void putPermissions(@NonNull JSONObject object) throws JSONException {
        final JSONArray array = new JSONArray();
        if (ColorResolver.hasPermission(context, "android.permission.READ_CALENDAR") || ColorResolver.hasPermission(context, "android.permission.WRITE_CALENDAR")) {
            array.put("calendar");
        }
        if (ColorResolver.hasPermission(context, "android.permission.CAMERA")) {
            array.put("camera");
        }
        if (ColorResolver.hasPermission(context, "android.permission.READ_CONTACTS") || ColorResolver.hasPermission(context, "android.permission.WRITE_CONTACTS")) {
            array.put("contacts");
        }
        if (ColorResolver.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") || ColorResolver.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            array.put("location");
        }
        if (ColorResolver.hasPermission(context, "android.permission.RECORD_AUDIO")) {
            array.put("microphone");
        }
        if (ColorResolver.hasPermission(context, "android.permission.CALL_PHONE") || ColorResolver.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            array.put("phone");
        }
        if (ColorResolver.hasPermission(context, "android.permission.READ_SMS") || ColorResolver.hasPermission(context, "android.permission.RECEIVE_SMS")) {
            array.put("sms");
        }
        if (ColorResolver.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE") || ColorResolver.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            array.put("storage");
        }
        // When no group is held, the has_permissions key is left out instead of being sent as an
        // empty array.
        if (array.length() != 0) {
            putRequired(object, "has_permissions", array);
        }
    }

    // Maps the push platform to its environment name; anything else counts as "gps"
    public final void putPushEnvironment(final JSONObject object) throws JSONException {
        // getName must not return null, because hashCode is called on it.
        final String name = platformManager.getName();
        // This value matches no case below, so a name that matches no branch falls through to the
        // default.
        char index = 65535;
        // The hash narrows the choice, and equals confirms it so a colliding name cannot be
        // mistaken for a known one.
        switch (name.hashCode()) {
            case 1555586174:
                if (name.equals("rustore")) index = 1;
                break;
            case -1206476313:
                if (name.equals("huawei")) index = 0;
                break;
            case -284840886:
                if (name.equals("unknown")) index = 3;
                break;
            case -563351033:
                if (name.equals("firebase")) index = 2;
                break;
            default:
                break;
        }
        // Maps huawei to hms and rustore to rustore. firebase, unknown and every other name give
        // gps.
        switch (index) {
            case 0:
                putRequired(object, "env", "hms");
                break;
            case 1:
                putRequired(object, "env", "rustore");
                break;
            default:
                putRequired(object, "env", "gps");
                break;
        }
    }

    public final void putCachedPermissions(@NonNull JSONObject object, @NonNull KeyValueStore cache) throws JSONException {
        // A cached value is a comma-separated list of group names. An empty or missing value falls
        // back to the live permission check.
        final String value = cache.getValue("has_permissions");
        if (TextUtils.isEmpty(value)) {
            putPermissions(object);
            return;
        }
        if (value == null) {
            throw new IllegalArgumentException();
        }
        final JSONArray array = new JSONArray();
        // The parts are not trimmed, so "camera, sms" gives "camera" and " sms".
        final String[] split = value.split(",");
        // A value of only commas, such as ",", splits to an empty array and throws instead of
        // sending an empty list.
        if (split.length == 0) {
            throw new IllegalArgumentException();
        }
        for (final String permission : split) {
            array.put(permission);
        }
        putRequired(object, "has_permissions", array);
    }

    public final void putCachedLocation(@NonNull JSONObject object, @NonNull KeyValueStore cache) throws JSONException {
        final String latitude = cache.getValue("latitude");
        final String longitude = cache.getValue("longitude");
        final String accuracy = cache.getValue("accuracy");
        // The cache is used only when all three values are non-empty. If even one is missing, the
        // cached ones are ignored and the provider's last fix is used.
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(accuracy)) {
            final Location lastLocation = locationProvider.get().getLastLocation();
            if (lastLocation != null) {
                putOptional(object, "latitude", lastLocation.getLatitude());
                putOptional(object, "longitude", lastLocation.getLongitude());
                putOptional(object, "accuracy", lastLocation.getAccuracy());
            }
            return;
        }
        // Cached coordinates are sent as the stored strings, not as numbers, unlike the live path.
        putOptional(object, "latitude", latitude);
        putOptional(object, "longitude", longitude);
        putOptional(object, "accuracy", accuracy);
    }

    public final void putCachedSimData(@NonNull JSONObject object, @NonNull KeyValueStore cache, @NonNull NotifyApiSettings apiSettings) throws JSONException {
        String simOperatorName = cache.getValue("sim_operator_name");
        String cellularNetworkOperator = cache.getValue("cellular_network_operator");
        String simCountryCode = cache.getValue("sim_country_code");
        // A complete cached SIM set is used whether or not the tracking feature is on. A partial
        // set is discarded in favour of live data, which does need the feature.
        if (!TextUtils.isEmpty(simOperatorName) && !TextUtils.isEmpty(simCountryCode) && !TextUtils.isEmpty(cellularNetworkOperator)) {
            putOptional(object, "cellular_network_operator", cellularNetworkOperator);
            putOptional(object, "sim_operator_name", simOperatorName);
            putOptional(object, "sim_country_code", simCountryCode);
            return;
        }
        if (apiSettings.isFeatureEnabled("notify_device_id_tracking")) {
            SimCardDataList simCardData = simCardProvider.get().getSimCardData();
            if (simCardData != null && !simCardData.isEmpty()) {
                putOptional(object, "sim_operator_name", simCardData.getValue(SimCardDataList.SimCardDataKey.SIM_OPERATOR_NAMES));
                putOptional(object, "sim_country_code", simCardData.getValue(SimCardDataList.SimCardDataKey.SIM_ISO_COUNTRY_CODES));
                putOptional(object, "cellular_network_operator", simCardData.getValue(SimCardDataList.SimCardDataKey.NETWORK_OPERATOR_NAMES));
            }
        }
    }
}
