/*
 * Mutable record of one SIM card's identifiers, country, phone number, state and operator fields,
 * set field by field with no checks; every field starts null.
 */
package lanrabex.simcard;

import androidx.annotation.NonNull;

public final class SimCardInfo {
    public String subscriberId;
    public String imsi;
    public String simCountryIso;
    public String simPhoneNumber;
    public String imei;

    public String simState;
    public String simOperator;
    public String simOperatorName;
    public String networkOperatorName;

    @NonNull
    @Override
    public final String toString() {
        // Prints the identifiers, country, phone number and simState but leaves out simOperator,
        // simOperatorName and networkOperatorName; null fields print as "null".
        return "SimCardData{" +
                "subscriberId='" + subscriberId + '\'' +
                ", imsi='" + imsi + '\'' +
                ", imei='" + imei + '\'' +
                ", simCountryIso='" + simCountryIso + '\'' +
                ", simPhoneNumber='" + simPhoneNumber + '\'' +
                ", simState='" + simState + '\'' +
                '}';
    }
}
