/*
 * Holds one SimCardInfo per SIM card and derives comma-joined summary strings from them: hashed
 * and double-hashed IMSI and IMEI values, states, operator names and country codes. Each getter
 * builds its string on first call through double-checked locking on the list itself, then stores
 * it in a volatile field so later calls return it without locking. getValue maps a SimCardDataKey
 * to the matching getter, with the HASHED_IMSI case built inline. On an empty list every getter
 * returns an empty string and stores nothing. The list should be filled before any getter runs,
 * because a stored string is never rebuilt.
 */
package lanrabex.simcard;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import lanrabex.support.ColorResolver;

/**
 * Being an ArrayList, it exposes add and remove directly; each getter reads only the cards present
 * at its first call that finds a non-empty list.
 */
public final class SimCardDataList extends ArrayList<SimCardInfo> {
    /**
     * Keys accepted by getValue; each one selects exactly one summary string.
     */
    public enum SimCardDataKey {
        HASHED_IMSI,
        HASHED_IMEI,
        SIM_STATES,
        SIM_OPERATORS,
        SIM_OPERATOR_NAMES,
        NETWORK_OPERATOR_NAMES,
        DOUBLE_HASHED_IMSI,
        DOUBLE_HASHED_IMEI,
        SIM_ISO_COUNTRY_CODES,
        COMMON_ISO_COUNTRY_CODE,
    }

    /**
     * Cached results: null means not built yet, and an empty string means built but no card had a
     * value. volatile lets the unlocked null check see a string fully published by another thread.
     */
    public volatile String hashedImsiCache;
    public volatile String hashedImeiCache;
    public volatile String simStates;
    public volatile String simOperators;
    public volatile String simOperatorNames;
    public volatile String networkOperatorNames;

    /**
     * Same caching rule; each entry here is the identifier hashed twice.
     */
    public volatile String doubleHashedImsiCache;
    public volatile String doubleHashedImeiCache;

    public volatile String simIsoCountryCodes;
    public volatile String commonIsoCountryCode;

    @NonNull
    @Override
    public final String toString() {
        // Builds "SimCardData{items='[a,b]'}" from each card's toString, adding a comma before
        // every item after the first.
        String items = "";
        for (SimCardInfo info : this) {
            if (!TextUtils.isEmpty(items)) {
                items += ",";
            }

            items += info.toString();
        }
        return "SimCardData{" +
                "items='[" + items + "]'" +
                '}';
    }

    /**
     * A null key throws NullPointerException from the switch itself; the default branch is reached
     * only by a constant that has no case.
     */
    public final String getValue(final SimCardDataKey key) {
        switch (key) {
            case HASHED_IMSI: {
                String result = "";
                // An empty list skips the cache and returns "", so the field stays null and is
                // built on a later call once cards exist.
                if (!isEmpty()) {
                    // The first null check runs without the lock; the second, inside
                    // synchronized(this), stops two threads from both building and assigning the
                    // string.
                    if (hashedImsiCache == null) {
                        synchronized(this) {
                            if (hashedImsiCache == null) {
                                StringBuilder joined = new StringBuilder();
                                for (final SimCardInfo info : this) {
                                    // Cards with a null or empty IMSI are skipped, so no blank
                                    // entries appear: IMSIs "A", null, "B" give hash(A) + "," +
                                    // hash(B).
                                    if (!TextUtils.isEmpty(info.imsi)) {
                                        // The comma is added only once something has been
                                        // appended, so the result has no leading separator.
                                        if (!TextUtils.isEmpty(joined)) {
                                            joined.append(",");
                                        }
                                        joined.append(ColorResolver.hash(info.imsi));
                                    }
                                }
                                // Assigned only after the whole join, so a reader never sees a
                                // partial result.
                                hashedImsiCache = joined.toString();
                            }
                        }
                    }
                    result = hashedImsiCache;
                }
                return result;
            }
            // Every other key delegates to a getter that follows the same lazy, locked pattern.
            case HASHED_IMEI: return getHashedImei();
            case SIM_STATES: return getSimStates();
            case SIM_OPERATORS: return getSimOperators();
            case SIM_OPERATOR_NAMES: return getSimOperatorNames();
            case DOUBLE_HASHED_IMSI: return getDoubleHashedImsi();
            case DOUBLE_HASHED_IMEI: return getDoubleHashedImei();
            case SIM_ISO_COUNTRY_CODES: return getSimIsoCountryCodes();
            case COMMON_ISO_COUNTRY_CODE: return getCommonIsoCountryCode();
            case NETWORK_OPERATOR_NAMES: return getNetworkOperatorNames();
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Joins non-empty simState values in list order; states "x", "", "y" give "x,y".
     */
    public final String getSimStates() {
        String result = "";
        if (!isEmpty()) {
            if (simStates == null)
                synchronized(this) {
                    if (simStates == null) {
                        StringBuilder joined = new StringBuilder();
                        for (final SimCardInfo info : this) {
                            if (!TextUtils.isEmpty(info.simState)) {
                                if (!TextUtils.isEmpty(joined)) {
                                    joined.append(",");
                                }
                                joined.append(info.simState);
                            }
                        }
                        simStates = joined.toString();
                    }
                }
            result = simStates;
        }
        return result;
    }

    /**
     * Same join over simOperator; if every card's value is empty the result is "", and that empty
     * string is kept as the cached value.
     */
    public final String getSimOperators() {
        String result = "";
        if (!isEmpty()) {
            if (simOperators == null)
                synchronized(this) {
                    if (simOperators == null) {
                        StringBuilder joined = new StringBuilder();
                        for (final SimCardInfo info : this) {
                            if (!TextUtils.isEmpty(info.simOperator)) {
                                if (!TextUtils.isEmpty(joined)) {
                                    joined.append(",");
                                }
                                joined.append(info.simOperator);
                            }
                        }
                        simOperators = joined.toString();
                    }
                }
            result = simOperators;
        }
        return result;
    }

    /**
     * Same join over simOperatorName.
     */
    public final String getSimOperatorNames() {
        String result = "";
        if (!isEmpty()) {
            if (simOperatorNames == null)
                synchronized(this) {
                    if (simOperatorNames == null) {
                        StringBuilder joined = new StringBuilder();
                        for (final SimCardInfo info : this) {
                            if (!TextUtils.isEmpty(info.simOperatorName)) {
                                if (!TextUtils.isEmpty(joined)) {
                                    joined.append(",");
                                }
                                joined.append(info.simOperatorName);
                            }
                        }
                        simOperatorNames = joined.toString();
                    }
                }
            result = simOperatorNames;
        }
        return result;
    }

    /**
     * Same join over networkOperatorName.
     */
    public final String getNetworkOperatorNames() {
        String result = "";
        if (!isEmpty()) {
            if (networkOperatorNames == null)
                synchronized(this) {
                    if (networkOperatorNames == null) {
                        StringBuilder joined = new StringBuilder();
                        for (final SimCardInfo info : this) {
                            if (!TextUtils.isEmpty(info.networkOperatorName)) {
                                if (!TextUtils.isEmpty(joined)) {
                                    joined.append(",");
                                }
                                joined.append(info.networkOperatorName);
                            }
                        }
                        networkOperatorNames = joined.toString();
                    }
                }
            result = networkOperatorNames;
        }
        return result;
    }

    /**
     * Same as the HASHED_IMSI branch of getValue but over imei, with each value passed once
     * through ColorResolver.hash.
     */
    public final String getHashedImei() {
        String result = "";
        if (!isEmpty()) {
            if (hashedImeiCache == null) {
                synchronized(this) {
                    if (hashedImeiCache == null) {
                        StringBuilder joined = new StringBuilder();
                        for (final SimCardInfo info : this) {
                            if (!TextUtils.isEmpty(info.imei)) {
                                if (!TextUtils.isEmpty(joined)) {
                                    joined.append(",");
                                }
                                joined.append(ColorResolver.hash(info.imei));
                            }
                        }
                        hashedImeiCache = joined.toString();
                    }
                }
            }
            result = hashedImeiCache;
        }
        return result;
    }

    /**
     * Each entry is ColorResolver.hash applied to the result of ColorResolver.hash on the IMSI;
     * empty IMSIs are skipped as in the single-hash case.
     */
    public final String getDoubleHashedImsi() {
        String result = "";
        if (!isEmpty()) {
            if (doubleHashedImsiCache == null) {
                synchronized(this) {
                    if (doubleHashedImsiCache == null) {
                        StringBuilder joined = new StringBuilder();
                        for (final SimCardInfo info : this) {
                            if (!TextUtils.isEmpty(info.imsi)) {
                                if (!TextUtils.isEmpty(joined)) {
                                    joined.append(",");
                                }
                                joined.append(ColorResolver.hash(ColorResolver.hash(info.imsi)));
                            }
                        }
                        doubleHashedImsiCache = joined.toString();
                    }
                }
            }
            result = doubleHashedImsiCache;
        }
        return result;
    }

    /**
     * Mirrors getDoubleHashedImsi over imei.
     */
    public final String getDoubleHashedImei() {
        String result = "";
        if (!isEmpty()) {
            if (doubleHashedImeiCache == null) {
                synchronized(this) {
                    if (doubleHashedImeiCache == null) {
                        StringBuilder joined = new StringBuilder();
                        for (final SimCardInfo info : this) {
                            if (!TextUtils.isEmpty(info.imei)) {
                                if (!TextUtils.isEmpty(joined)) {
                                    joined.append(",");
                                }
                                joined.append(ColorResolver.hash(ColorResolver.hash(info.imei)));
                            }
                        }
                        doubleHashedImeiCache = joined.toString();
                    }
                }
            }
            result = doubleHashedImeiCache;
        }
        return result;
    }

    /**
     * The join happens in joinIsoCountryCodes, which assigns simIsoCountryCodes itself; here it is
     * called under the lock and only while the field is still null.
     */
    public final String getSimIsoCountryCodes() {
        String result = "";

        if (!isEmpty()) {
            if (simIsoCountryCodes == null)
                synchronized (this) {
                    if (simIsoCountryCodes == null) {
                        joinIsoCountryCodes();
                    }
                }

            result = simIsoCountryCodes;
        }
        return result;
    }

    /**
     * Stores whatever resolveCommonIsoCountryCode returns; if that is null the field stays null,
     * so the next call resolves again and again returns null.
     */
    public final String getCommonIsoCountryCode() {
        String result = "";

        if (!isEmpty()) {
            if (commonIsoCountryCode == null) {
                synchronized (this) {
                    if (commonIsoCountryCode == null) {
                        commonIsoCountryCode = resolveCommonIsoCountryCode();
                    }
                }
            }

            result = commonIsoCountryCode;
        }

        return result;
    }

    /**
     * Same rule as the other joins, non-empty codes only with a comma before all but the first,
     * built by string concatenation; calling it directly rebuilds and replaces simIsoCountryCodes.
     */
    public final void joinIsoCountryCodes() {
        String isoCountryCodes = "";
        for (final SimCardInfo info : this) {
            if (!TextUtils.isEmpty(info.simCountryIso)) {
                isoCountryCodes += isoCountryCodes.isEmpty() ? info.simCountryIso : "," + info.simCountryIso;
            }
        }

        simIsoCountryCodes = isoCountryCodes;
    }

    // Country code shared by all SIM cards, or empty when they differ.
    public final String resolveCommonIsoCountryCode() {
        // The empty check repeats the caller's, so on an empty list this returns "".
        String isoCountryCode = "";
        if (!isEmpty()) {
            // A single card returns its simCountryIso as is, which may be empty or null, without
            // the non-empty filter below.
            if (this.size() == 1) {
                return this.get(0).simCountryIso;
            }

            // Empty codes are ignored; the first non-empty one becomes the candidate, and any
            // later one that differs from it ignoring case returns "". So "us", "", "US" gives
            // "us"; "us", "de" gives ""; all empty gives "".
            for (final SimCardInfo info : this) {
                if (!TextUtils.isEmpty(info.simCountryIso)) {
                    if (TextUtils.isEmpty(isoCountryCode)) {
                        isoCountryCode = info.simCountryIso;
                    }else {
                        if (!isoCountryCode.equalsIgnoreCase(info.simCountryIso)) {
                            return "";
                        }
                    }
                }
            }
        }

        return isoCountryCode;
    }
}
