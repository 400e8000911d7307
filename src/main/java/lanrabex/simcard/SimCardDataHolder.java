/*
 * Contract for a source that returns SIM card data as a SimCardDataList.
 */
package lanrabex.simcard;

public interface SimCardDataHolder {
    SimCardDataList getSimCardData();
}
