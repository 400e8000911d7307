/*
 * Translates a legacy event key and value into a replacement key-value pair, and holds a fixed
 * table that flags each event key true or false. mapLegacyKey checks three cases in order. First
 * it looks for key-only replacements in ttlReplacements, then it handles NotifyMessageErrorType,
 * and last it looks for exact key-value matches in dismissReplacements. A pair that matches none
 * of these comes back unchanged. All three tables are read-only maps built when the object is
 * constructed, so the object holds no changing state.
 */
package lanrabex.notifyapi

/**
 * Утилитный класс для маппинга старых ключей ивентов из библиотеки LanraBex в новые.
 * Так же является удобным источником для проверки используется ли в либе параметр
 */
class NotifyKeyMapper {

    /**
     * Флаги ивентов: true - параметр используется, false - параметр не используется
     */
    val eventFlags: Map<String, Boolean> = mapOf(
        "AppFirstLaunch" to true,
        "AppOpen" to true,
        "PushReceivedType" to false,
        "PushReceivedLandingType" to false,
        "PushStatus" to true,
        "PushTokenChanged" to true,
        "PushReceivedUnknown" to false,
        "AppVersionChanged" to false,
        "ForegroundTimePerSession" to false,
        "BackgroundTimePerSession" to false,
        "NotifyActivityStarted" to true,
        "NotifyActivityStopped" to true,
        "NotifyFragmentAttached" to false,
        "NotifyFragmentDetached" to false,
        "OnLowMemory" to false,
        "OnLowStorage" to false,
        "NotifyInstanceSecretGenerate" to false,
        "InAppStatus" to true,
        "BannerStatus" to true,
        "NotifyMessageStateChanged" to false,
        "NotifyMessageErrorType" to true,
        "NotifyMessageExpiredTtl" to true,
        "NotifyMessageRejected" to false,
        "NotifyMessageContentUrlClicked" to true,
        "NotifyMessageContentUrlError" to true,
        "NotifyMessageLandingOpened" to true,
        "NotifyMessageActivityLinkOpened" to true,
        "NotifyMessageDismissed" to true,
        "NotifyMessageContentDownloadTimeoutExpired" to false,
        "NotifyMessageRestoreStarted" to false,
        "ResponseError" to false,
        "ResponseFailure" to false,
        "ResponseHttpError" to false,
        "GcmTokenFailure" to true,
        "GcmTokenFailureMaxAttempt" to false,
        "GpServicesNotAvailable" to true,
        "UnhandledException" to false,
        "SilentException" to false,
        "DeviceTracking" to false,
        "InstallReferrer" to false
    )

    /**
     * список замен ключа ивента независимо от его значения
     */
    val ttlReplacements: Map<String, Pair<String, Any?>> = mapOf(
        "NotifyMessageExpiredTtl" to Pair("PushStatus", "TtlExpired")
    )

    /**
     * список замен по паре ключ-значение ивента
     */
    val dismissReplacements: Map<Pair<String, Any?>, Pair<String, Any?>> = mapOf(
        Pair("NotifyMessageDismissed", "Toast") to Pair("PushStatus", "Dismissed"),
        Pair("NotifyMessageDismissed", "ActivityHide") to Pair("InAppStatus", "Removed"),
        Pair("NotifyMessageDismissed", "ActivityClose") to Pair("InAppStatus", "Removed")
    )

    /**
     * Маппинг ключа ивента
     */
    fun mapLegacyKey(oldKey: String, oldValue: Any?): Pair<String, Any?> {
        // Order matters here. A key found in ttlReplacements wins whatever its value, and the
        // error and dismiss cases are checked only after that.
        return when {
            oldKey in ttlReplacements -> {
                // The key was just found, so getValue cannot throw. For example,
                // NotifyMessageExpiredTtl with any value, null included, becomes PushStatus to
                // TtlExpired.
                ttlReplacements.getValue(oldKey)
            }
            oldKey == "NotifyMessageErrorType" -> {
                // Only the exact value BlockedByUser is kept. Any other value, including null or a
                // non-string, becomes GeneralError.
                val newEventValue = when (oldValue) {
                    "BlockedByUser" -> "BlockedByUser"
                    else -> "GeneralError"
                }
                Pair("PushStatus", newEventValue)
            }
            else -> {
                // Dismiss replacements match on the whole pair, so the value must equal one of the
                // listed strings. NotifyMessageDismissed with ActivityHide becomes InAppStatus to
                // Removed, while NotifyMessageDismissed with an unlisted value falls through
                // unchanged.
                val oldEvent = Pair(oldKey, oldValue)
                when (oldEvent) {
                    in dismissReplacements -> {
                        dismissReplacements.getValue(oldEvent)
                    }
                    else -> Pair(oldKey, oldValue)
                }
            }
        }
    }
}
