/*
 * LandingActivity.setHtmlText puts this link span in place of each URLSpan. A tap closes the
 * landing, posts a URL-click event carrying the landing's ids and the link address, then finishes
 * the landing.
 */
package lanrabex.landing;

import android.os.Message;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import lanrabex.events.EventFactory;
import lanrabex.events.EventType;

import ru.pelraro.notify.core.api.NotifyFacade;

public final class UrlClickSpan extends ClickableSpan {
    @NonNull
    public final URLSpan urlSpan;
    @NonNull
    public final LandingActivity landing;

    public UrlClickSpan(@NonNull LandingActivity landing, @NonNull URLSpan span) {
        this.landing = landing;
        this.urlSpan = span;
    }

    @Override
    public final void onClick(@NonNull View view) {
        // Closing first stops onDestroy from also posting LANDING_CLOSED after finish.
        landing.markClosed();
        Message message = EventFactory.createMessage(EventType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                landing.buildResultBundle(), urlSpan.getURL());
        NotifyFacade.initialize(landing)
                .post(message);
        landing.finish();
    }
}
