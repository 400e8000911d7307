/*
 * Keeps the views of one inflated layout as final fields filled by the constructor, so callers
 * reach each view by field instead of looking it up again. The class does no work of its own.
 */
package lanrabex.databinding;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import ru.pelraro.lanrabex.ui.views.FrameLayoutWithSizeLimit;
import ru.pelraro.lanrabex.ui.views.NotifyImageView;

/**
 * Views of the layout new_activity_image_and_text, looked up once by NewImageAndTextActivity.
 */
public final class ActivityImageAndTextBinding {
    /**
     * Root of the layout, set as the activity's content view.
     */
    @NonNull
    public final RelativeLayout rootView;
    /**
     * button0, button1 and button2 are separate fields, so code that picks a button by index must
     * map that index to the right field itself.
     */
    @NonNull
    public final Button button0;
    @NonNull
    public final Button button1;
    @NonNull
    public final Button button2;
    @NonNull
    public final AppCompatImageButton closeButton;
    /**
     * The card that holds the landing's content.
     */
    @NonNull
    public final FrameLayoutWithSizeLimit contentFrameLayout;
    /**
     * Typed as the library's NotifyImageView, so callers can use its own methods without a cast.
     */
    @NonNull
    public final NotifyImageView imageView;
    /**
     * Body text (HTML).
     */
    @NonNull
    public final TextView richTextView;
    /**
     * Title text (HTML).
     */
    @NonNull
    public final TextView titleTextView;

    public ActivityImageAndTextBinding(@NonNull RelativeLayout rootView, @NonNull Button button0,
                                       @NonNull Button button1, @NonNull Button button2,
                                       @NonNull AppCompatImageButton closeButton,
                                       @NonNull FrameLayoutWithSizeLimit contentFrameLayout,
                                       @NonNull NotifyImageView imageView, @NonNull TextView richTextView,
                                       @NonNull TextView titleTextView) {
        // Each argument goes to the field of the same name; the three Buttons share one type, so
        // passing them in the wrong order would not be caught.
        this.rootView = rootView;
        this.button0 = button0;
        this.button1 = button1;
        this.button2 = button2;
        this.closeButton = closeButton;
        this.contentFrameLayout = contentFrameLayout;
        this.imageView = imageView;
        this.richTextView = richTextView;
        this.titleTextView = titleTextView;
    }
}
