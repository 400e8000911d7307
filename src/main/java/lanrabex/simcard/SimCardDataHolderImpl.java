/*
 * Builds a fresh snapshot of SIM card data on each request. getSimCardData first checks the
 * permission and the telephony service. On API 24 and later it walks the active subscriptions with
 * a TelephonyManager scoped to each one; otherwise it reads the default manager once. read fills
 * one SimCardInfo from a manager. A SecurityException around the whole walk keeps the cards
 * already added, and one during the identifier reads inside read keeps the card with those fields
 * null.
 */
package lanrabex.simcard;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;

/**
 * Reads the SIM cards from the telephony services: one {@link SimCardInfo} per active
 * subscription (API 24+), else one for the default card. Needs {@code READ_PHONE_STATE}; without
 * it the list is empty. Identifiers the system withholds stay null.
 */
public final class SimCardDataHolderImpl implements SimCardDataHolder {

    @NonNull
    public final Context context;

    public SimCardDataHolderImpl(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Reads the cards anew on each call.
     */
    @NonNull
    @Override
    @SuppressWarnings({"MissingPermission", "HardwareIds", "deprecation"})
    public SimCardDataList getSimCardData() {
        SimCardDataList list = new SimCardDataList();
        // Without the permission nothing is read, not even the fields that need no permission.
        if (!ColorResolver.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return list;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return list;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SubscriptionManager subscriptions = (SubscriptionManager)
                        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                // A missing subscription service or a null list falls through to the single
                // default-card read below. An empty list returns an empty result with no default
                // read.
                List<SubscriptionInfo> infos = subscriptions == null ? null
                        : subscriptions.getActiveSubscriptionInfoList();
                if (infos != null) {
                    for (SubscriptionInfo info : infos) {
                        // Each manager is scoped to its subscription, and the slot index lets
                        // getImei report that slot's IMEI. Two active SIMs in slots 0 and 1 give
                        // two entries read with slots 0 and 1.
                        list.add(read(telephony.createForSubscriptionId(info.getSubscriptionId()),
                                info.getSimSlotIndex()));
                    }
                    return list;
                }
            }
            // Reached below API 24, or when no subscription list was given; a null slot makes read
            // use the default getImei().
            list.add(read(telephony, null));
        } catch (SecurityException e) {
            DebugLog.warn("SimCardDataHolder", "No access to the SIM cards", e);
        }
        return list;
    }

    @NonNull
    @SuppressWarnings({"MissingPermission", "HardwareIds", "deprecation"})
    private static SimCardInfo read(@NonNull TelephonyManager telephony, @Nullable Integer slot) {
        SimCardInfo info = new SimCardInfo();
        info.simCountryIso = telephony.getSimCountryIso();
        // Reading stops at the first withheld value, and the fields after it in this block stay
        // null. If getSubscriberId throws, for example, the phone number and IMEI are not read
        // either.
        try {
            info.subscriberId = telephony.getSubscriberId();
            info.imsi = info.subscriberId;
            info.simPhoneNumber = telephony.getLine1Number();
            // getImei exists from API 26; older systems use getDeviceId instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info.imei = slot == null ? telephony.getImei() : telephony.getImei(slot);
            } else {
                info.imei = telephony.getDeviceId();
            }
        } catch (SecurityException e) {
            // identifiers are reserved to privileged apps on newer systems
            DebugLog.debug("SimCardDataHolder", "No access to the SIM identifiers", e);
        }
        // These reads sit outside the try, so a SecurityException here reaches getSimCardData.
        // That drops this card and returns the cards read before it. The SIM state int is stored
        // as text, so SIM_STATE_READY becomes "5".
        info.simState = Integer.toString(telephony.getSimState());
        info.simOperator = telephony.getSimOperator();
        info.simOperatorName = telephony.getSimOperatorName();
        info.networkOperatorName = telephony.getNetworkOperatorName();
        return info;
    }
}
