/*
 * Shows a notification's landing content and reports its lifecycle as posted messages.
 * handleIntent reads the notification and activity ids from the launching intent and renders an
 * embedded JSON message if one is present. Otherwise it submits a data request, and the result
 * arrives through the content receiver into onReceive. Both paths share the rendered flag, so
 * failIfNotRendered reports a failure only when neither path has rendered. markClosed stamps a
 * flag into the intent so a recreated screen finishes at once. It also sets the closed field,
 * which stops onDestroy from posting a second close event after a dismiss, back press or link
 * click.
 */
package lanrabex.landing;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.support.ErrorLog;
import lanrabex.support.DebugLog;
import lanrabex.support.ColorResolver;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.annotation.JsonParser;
import lanrabex.provider.MessageListener;
import lanrabex.receiver.ContentReceiver;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NotifyFacade;

public abstract class LandingActivity extends AppCompatActivity implements MessageListener {
    private static final String TAG = "BaseLandingActivity";
    private static final String NOTIFY_ACTIVITY_CLOSED = "landing_already_close";

    public String notificationId;
    public String activityId;
    /**
     * Set by markClosed; when true, onDestroy skips the LANDING_CLOSED event, so an explicit
     * dismiss is not followed by a second close report.
     */
    public boolean closed = false;
    public final ContentReceiver contentReceiver;
    /**
     * Handle of the data request submitted by handleIntent; onDestroy cancels it with interruption
     * if it has not finished.
     */
    public Future<?> dataFuture = null;
    /**
     * Written by either render path and read by failIfNotRendered once the request callback has
     * been posted to the UI thread.
     */
    public final AtomicBoolean rendered = new AtomicBoolean(false);

    public LandingActivity() {
        // The receiver is given this activity, which implements MessageListener, so onReceive is
        // where requested content is handled.
        this.contentReceiver = new ContentReceiver(this);
    }

    /**
     * Must run before createDismissListener, which reports missing ids. Returns false only after
     * calling finish, for a missing intent, an already-closed landing, or an empty id.
     */
    public final boolean handleIntent() {
        final Intent intent = getIntent();
        if (intent == null) {
            DebugLog.error(TAG, new RuntimeException(), "Null intent is not allowed");
            finish();
            return false;
        }
        DebugLog.verbose(TAG, "create with %s", ColorResolver.bundleToString(intent.getExtras()));
        notificationId = intent.getStringExtra("notification_id");
        activityId = intent.getStringExtra("activity_id");
        // markClosed sets this flag, so an intent carrying it belongs to a landing that was
        // already dismissed, and the recreated activity finishes instead of showing it again.
        if (intent.getBooleanExtra(NOTIFY_ACTIVITY_CLOSED, false)) {
            DebugLog.warn(TAG, "Landing %s for notification %s already closed", activityId, notificationId);
            finish();
            return false;
        }
        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
            DebugLog.error(TAG, new RuntimeException(), "Empty notificationId or activityId are not allowed");
            finish();
            return false;
        }

        // A parse failure only logs and leaves message null, so execution falls through to
        // requesting the data.
        String jsonMessage = intent.getStringExtra("message_json");
        if (jsonMessage != null) {
            NotifyGcmMessage message = null;
            try {
                message = JsonParser.fromJson(jsonMessage, NotifyGcmMessage.class);
            } catch (Exception ex) {
                DebugLog.error(TAG, "Can not parse message", ex);
            }
            if (message != null) {
                DebugLog.debug(TAG, "Rendering from json");
                try {
                    renderMessage(message);
                    rendered.set(true);
                } catch (Throwable ex) {
                    DebugLog.error(TAG, ex, "Failed to process notification message: %s", message);
                    // A render failure finishes the screen and posts RENDER_FAILED with the
                    // notification id; rendered stays false, so the data request below is still
                    // submitted.
                    finish();
                    Message renderFailedMessage = EventFactory.createMessage(EventType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId);
                    NotifyFacade.initialize(this).post(renderFailedMessage);
                }
            }
        }
        // Reached when no JSON was given, it did not parse, or rendering threw. The callback
        // re-checks rendered on the UI thread and reports failure if content still has not
        // arrived.
        if (!rendered.get()) {
            final Runnable callback = () -> runOnUiThread(LandingActivity.this::failIfNotRendered);
            this.dataFuture = NotifyFacade.submitRequest((NewImageAndTextActivity) this, notificationId, contentReceiver, callback);
        }
        return true;
    }

    public abstract void renderMessage(@NonNull NotifyGcmMessage message) throws Throwable;

    /**
     * Does nothing once either render path has set rendered; otherwise it finishes and posts the
     * same RENDER_FAILED event as a thrown render.
     */
    public final void failIfNotRendered() {
        if (!rendered.get()) {
            DebugLog.warn(TAG, "Failed request inapp data");
            finish();
            Message message = EventFactory.createMessage(EventType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId);
            NotifyFacade.initialize(this).post(message);
        }
    }

    /**
     * Empty ids here mean handleIntent was not run or rejected the intent; the problem is
     * reported, but the listener is still returned.
     */
    public final View.OnClickListener createDismissListener() {
        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
            ErrorLog.report(TAG, new RuntimeException(), "Call and check result onCreateInternal before call base method ");
        }
        return this::onDismissClicked;
    }

    /**
     * Marks the landing closed before posting DISMISS, so the onDestroy that follows finish does
     * not also post LANDING_CLOSED.
     */
    private void onDismissClicked(View view) {
        markClosed();
        final Message message = EventFactory.createMessage(EventType.NOTIFY_MANAGER_DISMISS_ACTION, buildResultBundle());
        NotifyFacade.initialize(this).post(message);
        finish();
    }

    public final void markClosed() {
        closed = true;
        Intent intent = getIntent();
        if(intent == null) {
            // This fallback lets the closed flag still be stored when the activity has no intent.
            intent = new Intent(getBaseContext(), LandingActivity.class);
        }
        intent.putExtra(NOTIFY_ACTIVITY_CLOSED, true);
        setIntent(intent);
    }

    public final void setHtmlText(@NonNull TextView view, @NonNull String html) {
        final CharSequence spannedText;
        // API 24 and later use compact mode and honour CSS colours; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannedText = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        } else {
            //noinspection deprecation
            spannedText = Html.fromHtml(html);
        }
        // Each URLSpan is swapped for a UrlClickSpan over the same range with the same flags, so a
        // tapped link goes through the landing's click reporting instead of the plain URL span.
        // For example, "<a href=x>Go</a>" yields one span over "Go", which is replaced by one
        // UrlClickSpan over "Go".
        final SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedText);
        final URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedText.length(), URLSpan.class);
        for (final URLSpan urlSpan : urls) {
            final int start = clickableHtmlBuilder.getSpanStart(urlSpan);
            final int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
            final int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
            final ClickableSpan urlClickSpan = new UrlClickSpan(this, urlSpan);
            clickableHtmlBuilder.setSpan(urlClickSpan, start, end, flags);
            clickableHtmlBuilder.removeSpan(urlSpan);
        }
        view.setText(clickableHtmlBuilder);
        // Without LinkMovementMethod the TextView does not dispatch taps to the clickable spans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public final void onBackPressed() {
        // onDestroy runs after this handler returns, so calling markClosed here makes the back
        // press report DISMISS rather than LANDING_CLOSED.
        super.onBackPressed();
        markClosed();
        final Message message = EventFactory.createMessage(EventType.NOTIFY_MANAGER_DISMISS_ACTION, buildResultBundle());
        NotifyFacade.initialize(this).post(message);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Posted on every start, including a return from the background, not only on first
        // creation.
        final Message message = EventFactory.createMessage(EventType.NOTIFY_MANAGER_OPEN_ACTION, buildResultBundle());
        NotifyFacade.initialize(this).post(message);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // closed is still false here only when the screen closed without a dismiss, back press or
        // link click.
        if(!closed) {
            final Message message = EventFactory.createMessage(EventType.NOTIFY_MANAGER_LANDING_CLOSED, buildResultBundle());
            NotifyFacade.initialize(this).post(message);
        }
        markClosed();

        if(dataFuture != null && !dataFuture.isDone()) {
            DebugLog.debug("BaseLandingActivity", "Interrupt data request");
            // Interrupts a request that is still running so it does not keep working for a
            // destroyed screen.
            dataFuture.cancel(true);
        }
    }

    @NonNull
    public final Bundle buildResultBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("activity_id", activityId);
        return bundle;
    }

    @Override
    public final void onReceive(@Nullable NotifyGcmMessage message) {
        DebugLog.debug(TAG, "Receive message " + message.toString());
        // Delivered content must carry a tracking id equal to this landing's notification id. A
        // mismatch finishes the screen without rendering and without posting a failure event.
        if (!TextUtils.equals(message.getTrackingId(), notificationId)) {
            DebugLog.warn(TAG, "Unexpected message id: %s (expected: %s)", message.getTrackingId(), notificationId);
            finish();
            return;
        }
        DebugLog.debug(TAG, "Rendering from content receiver");
        try {
            // Uses the same render-or-fail handling as the JSON path in handleIntent.
            renderMessage(message);
            rendered.set(true);
        } catch (Throwable ex) {
            DebugLog.error(TAG, ex, "Failed to process notification message: %s", message);
            finish();
            Message renderFailedMessage = EventFactory.createMessage(EventType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId);
            NotifyFacade.initialize(this).post(renderFailedMessage);
        }
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks for the content again with the same receiver, so after a configuration change the
        // result can come back through onReceive.
        final Message requestDataMessage = EventFactory.createMessage(EventType.NOTIFY_MANAGER_REQUEST_DATA, notificationId, contentReceiver);
        NotifyFacade.initialize(this).post(requestDataMessage);
    }
}
