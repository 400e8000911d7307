package lanrabex.logic2;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

/**
 * Holds the show limits and timeouts of an in-app message.
 */
public final class InAppFireHandler {
    public final NotifyFireHandlerData fireHandlerData;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Long minShowTimeout;
    public final Long showCountPeriod;
    /**
     * Always the system clock; the constructor offers no way to set another provider.
     */
    public final TimeProvider timeProvider = TimeProvider.SystemTimeProvider.INSTANCE;

    public InAppFireHandler(NotifyInAppLogicData logicData,
                            NotifyGcmMessage message,
                            Lazy<NotifyApiSettings> apiSettings) throws NotifyGcmMessage.IllegalContentException {

        NotifyGcmMessage.InApp inAppData = message.requireInApp();
        // Either value may be null. showCountPeriod is passed to getNextAllowedTime as is.
        showCountPeriod = inAppData.getShowCountPeriod();
        minShowTimeout = inAppData.getMinShowTimeout();
        this.apiSettings = apiSettings;
        // A missing show count limit becomes Integer.MAX_VALUE, so the count never limits showing.
        int showCountLimit = inAppData.getShowCountLimit() == null
                ? Integer.MAX_VALUE
                : inAppData.getShowCountLimit();
        fireHandlerData = logicData.getOrCreateFireHandlerData(showCountLimit);
    }

    /**
     * Records a show of the message: its time joins this message's show history, which the show
     * count limit and minimum show timeout are checked against, and it becomes the last in-app
     * show, which the global show timeout is checked against.
     */
    public final void handle() {
        fireHandlerData.addTimestamp(timeProvider.currentTimeMillis());
        apiSettings.get().markLastShowInApp();
    }
}
