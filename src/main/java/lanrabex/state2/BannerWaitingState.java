/*
 * Waits for a banner message's images. On entry it starts one download batch for the base URLs
 * plus every banner icon URL, and keeps the batch id so the completion event can be matched.
 * onMessage logs a matching download result and returns LANDED for any event.
 */
package lanrabex.state2;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.LinkedList;
import java.util.List;

import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.image.ContentDownloader;
import lanrabex.state.BaseLogicState;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Icon;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class BannerWaitingState extends BaseLogicState {

    public final ContentDownloader downloader;

    /**
     * Id of the batch started in nextState; it stays null when downloadBatch returns no id.
     */
    @Nullable
    public String pendingBatchId = null;
    /**
     * The same logic data cast to the banner type, so construction throws ClassCastException for
     * data of another type.
     */
    public final NotifyBannerLogicData bannerData;

    public BannerWaitingState(final NotifyLogicData data,
                              final Lazy<EventBus> eventBus,
                              final ContentDownloader downloader,
                              final Lazy<NotifyApiSettings> settings,
                              final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, data, eventBus, settings, networkManager);
        this.downloader = downloader;
        this.bannerData = (NotifyBannerLogicData) data;
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum nextState(@Nullable final NotifyLogicStateEnum fromState) throws IllegalContentException {
        DebugLog.debug("NotifyBannerStateWaiting", "Init for message %s", logicData.getKey());
        // A null batch id is logged as all files already downloaded and leaves pendingBatchId
        // unchanged.
        final String batchId = downloader.downloadBatch(collectUrls());
        if (batchId == null) {
            DebugLog.debug("NotifyBannerStateWaiting", "All file already download for %s", logicData.getKey());
        } else {
            pendingBatchId = batchId;
        }

        // The state stays WAITING_FOR_CONTENT_AND_EVENT whether or not a batch was started.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum onMessage(@NonNull EventType type, @NonNull Message msg) throws IllegalContentException {
        switch (type) {
            case NOTIFY_DOWNLOAD_BATCH: {
                final String batchId = EventFactory.getArg(msg, 0);
                final Boolean downloadResult = EventFactory.getArg(msg, 1);
                // TextUtils.equals treats two nulls as equal, so an event with a null batch id
                // matches while no batch is pending.
                if (TextUtils.equals(batchId, pendingBatchId)) {
                    // throws if the result is missing
                    downloadResult.booleanValue();
                    DebugLog.debug("NotifyBannerStateWaiting", "Download content for %s is %s", logicData.getKey(), downloadResult);
                }
                break;
            }

            case NOTIFY_BANNER_REMOVE: {
                final String key = EventFactory.getData(msg);
                if (TextUtils.equals(logicData.getKey(), key)) {
                    bannerData.getClass();
                }
                break;
            }

        }
        // Every event, matched or not, moves the message to LANDED.
        return NotifyLogicStateEnum.LANDED;
    }

    @Override
    public List<String> collectUrls() throws IllegalContentException {
        // Icon URLs are appended after the base URLs in icon order; with two base URLs and three
        // icons the list has five entries.
        final Icon[] bannerIcons = logicData.getMessage().requireBanner().requireIcons();
        final LinkedList<String> result = new LinkedList<>(super.collectUrls());
        for (final Icon icon : bannerIcons) {
            result.add(icon.getIconUrl());
        }

        return result;
    }
}
