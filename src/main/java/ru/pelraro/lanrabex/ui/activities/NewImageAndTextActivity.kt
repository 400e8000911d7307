/*
 * Shows a full-screen landing with an image, a title, rich text and up to three buttons for a push
 * notification or an in-app message, and reports which image or button was tapped. onCreate builds
 * the lazy binding, sets window flags and calls handleIntent, inherited from LandingActivity,
 * before it wires the close button. renderMessage overrides LandingActivity and picks the landing
 * for activityId. It fills the views and then calls applyColorScheme to colour them for light or
 * dark mode. A tap marks the message closed, posts an event built from buildResultBundle through
 * NotifyFacade, and finishes the activity. buttonViews reads through binding, so the first access
 * to either inflates the layout.
 */
package ru.pelraro.lanrabex.ui.activities

import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.viewbinding.ViewBindings
import kotlin.math.min
import lanrabex.databinding.ActivityImageAndTextBinding
import lanrabex.events.EventFactory
import lanrabex.events.EventType
import lanrabex.landing.LandingActivity
import lanrabex.support.ColorResolver
import lanrabex.support.DebugLog
import ru.pelraro.lanrabex.R
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.MessageType.INAPP
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.MessageType.NOTIFICATION
import ru.pelraro.lanrabex.ui.views.FrameLayoutWithSizeLimit
import ru.pelraro.lanrabex.ui.views.NotifyImageView
import ru.pelraro.notify.core.api.NotifyFacade

class NewImageAndTextActivity : LandingActivity() {

    /**
     * Inflates new_activity_image_and_text and passes its children to the
     * ActivityImageAndTextBinding constructor. The layout root must be a RelativeLayout and every
     * id below must exist, or the first access to binding throws.
     */
    val binding by lazy {
        val view = layoutInflater.inflate(R.layout.new_activity_image_and_text, null, false)

        // Looks up a required child view, failing with its resource name if it is absent
        fun <T : View> requireView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val button0 = requireView<Button>(R.id.button0)
        val button1 = requireView<Button>(R.id.button1)
        val button2 = requireView<Button>(R.id.button2)
        val closeButton = requireView<AppCompatImageButton>(R.id.closeButton)
        val contentFrameLayout = requireView<FrameLayoutWithSizeLimit>(R.id.content_frame_layout)
        val imageView = requireView<NotifyImageView>(R.id.imageView)
        val richTextView = requireView<TextView>(R.id.richTextView)
        val titleTextView = requireView<TextView>(R.id.titleTextView)
        // The cast throws ClassCastException if the layout root is any other view type.
        ActivityImageAndTextBinding(
            view as RelativeLayout,
            button0,
            button1,
            button2,
            closeButton,
            contentFrameLayout,
            imageView,
            richTextView,
            titleTextView
        )
    }

    /**
     * Three button slots in a fixed order. Slot i shows the message's button i and reports i as
     * button_index when tapped.
     */
    private val buttonViews by lazy {
        listOf(
            binding.button0,
            binding.button1,
            binding.button2
        )
    }

    override fun renderMessage(message: NotifyGcmMessage) {
        // Only NOTIFICATION and INAPP are handled. Any other type throws instead of closing the
        // screen.
        val landing = when (message.requireType()) {
            NOTIFICATION -> {
                val notification = message.requireNotification()
                // Notifications find their landing for activityId through findLanding, while
                // in-app messages index their landing map directly.
                NotifyGcmMessage.Notification.findLanding(activityId, notification.getLandingMap())
            }
            INAPP -> {
                val inApp = message.requireInApp()
                // The nullable cast turns a missing entry into null, which is handled below. A
                // value of another type throws ClassCastException.
                inApp.requireLandingMap()[activityId] as NotifyGcmMessage.Notification.Landing?
            }
            else -> throw IllegalArgumentException("Not support type ${message.requireType()}")
        }
        if (landing == null) {
            DebugLog.log(TAG, "No landing for message: %s", message)
            finish()
            return
        }

        // Night mode is read from the current configuration, so the image and colours follow the
        // system setting at the time of rendering.
        val isDarkTheme = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val activity = landing.getActivity()
        val template = activity.getTemplate()

        // The dark-mode image is used only when its URL is non-empty. Otherwise the regular URL is
        // used, even in dark mode. A blank URL hides the image view, and a non-blank one is loaded
        // with the message's trackingId as key.
        if (isDarkTheme && !TextUtils.isEmpty(template.getDmImageUrl())) {
            val imageUrl = template.getDmImageUrl()
            val key = message.trackingId
            if (imageUrl.isNullOrBlank()) {
                binding.imageView.visibility = View.GONE
            } else {
                binding.imageView.setImageUrl(imageUrl, key)
            }
        } else {
            val imageUrl = template.getImageUrl()
            val key = message.trackingId
            if (imageUrl.isNullOrBlank()) {
                binding.imageView.visibility = View.GONE
            } else {
                binding.imageView.setImageUrl(imageUrl, key)
            }
        }

        // The image reacts to taps only when the activity has at least one image action.
        if (!activity.getImgActions().isNullOrEmpty()) {
            binding.imageView.setOnClickListener {
                onImageClicked(it)
            }
        }

        // Each font string is an asset path. An empty string keeps the default typeface for that
        // view.
        val textFont = getString(R.string.lanrabex_custom_font_desc)
        val titleFont = getString(R.string.lanrabex_custom_font_title)
        if (!TextUtils.isEmpty(titleFont)) {
            val typeface = Typeface.createFromAsset(assets, titleFont)
            binding.titleTextView.typeface = typeface
        }

        // An empty title leaves the title view as the layout defines it. The content is set with
        // no emptiness check.
        if (!TextUtils.isEmpty(template.getTitle())) {
            setHtmlText(binding.titleTextView, template.getTitle())
        }

        setHtmlText(binding.richTextView, template.getContent())

        if (!TextUtils.isEmpty(textFont)) {
            val typeface = Typeface.createFromAsset(assets, textFont)
            binding.richTextView.typeface = typeface
        }

        val buttons = activity.getButtons()
        // Buttons beyond three are dropped, and unused slots keep their layout visibility. For
        // example, two buttons fill slots 0 and 1, and slot 2 stays as the layout defines it.
        val buttonsLength = min(buttonViews.size, buttons.size)
        val buttonFont = getString(R.string.lanrabex_custom_font_button)

        for (i in 0 until buttonsLength) {
            val buttonView = buttonViews[i]
            buttonView.text = buttons[i].getText()
            buttonView.visibility = View.VISIBLE

            if (!TextUtils.isEmpty(buttonFont)) {
                val typeface = Typeface.createFromAsset(assets, buttonFont)
                buttonView.typeface = typeface
            }

            // The listener captures i, so each slot reports its own index.
            buttonView.setOnClickListener {
                onButtonClicked(i, it)
            }
        }

        // Dark mode uses getDmColors and light mode uses getColors. Either may be null, and then
        // every colour falls back to its resource default.
        if (isDarkTheme) {
            applyColorScheme(activity.getTemplate().getDmColors(), isDarkTheme)
        } else {
            applyColorScheme(activity.getTemplate().getColors(), isDarkTheme)
        }
    }

    /**
     * Each colour is resolved by ColorResolver from the message value and a string resource id as
     * its default. The message value is null when colors is null. A colour that resolves to null
     * leaves that part of the screen as laid out.
     */
    fun applyColorScheme(colors: NotifyGcmMessage.Notification.Landing.ColorScheme?, isDarkTheme: Boolean) {
        // The defaults are string resource ids, and each pair differs only in its light or dark
        // variant.
        val defaultAccentColor = if (isDarkTheme) {
            R.string.lanrabex_resource_dark_color_id
        } else {
            R.string.lanrabex_resource_color_id
        }
        val defaultClosebtnColor = if (isDarkTheme) {
            R.string.lanrabex_resource_dark_close_color_id
        } else {
            R.string.lanrabex_resource_close_color_id
        }
        val defaultBgColor = if (isDarkTheme) {
            R.string.lanrabex_resource_dark_bg_color_id
        } else {
            R.string.lanrabex_resource_bg_color_id
        }
        val defaultTextColor = if (isDarkTheme) {
            R.string.lanrabex_resource_dark_text_color_id
        } else {
            R.string.lanrabex_resource_text_color_id
        }
        val defaultButtonColor = if (isDarkTheme) {
            R.string.lanrabex_resource_dark_button_color_id
        } else {
            R.string.lanrabex_resource_button_color_id
        }

        val accentColor = ColorResolver.resolveColor(this, colors?.getAccent(), defaultAccentColor)
        val closebtnColor = ColorResolver.resolveColor(this, colors?.getCloseBtn(), defaultClosebtnColor)
        val bgColor = ColorResolver.resolveColor(this, colors?.getBg(), defaultBgColor)
        val textColor = ColorResolver.resolveColor(this, colors?.getText(), defaultTextColor)
        val buttonColor = ColorResolver.resolveColor(this, colors?.getBtnText(), defaultButtonColor)
        if (closebtnColor != null) {
            // The close icon is loaded fresh and tinted with SRC_ATOP, replacing the button's
            // current image. If the drawable cannot be loaded, the button is left with no image.
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.lanrabex_close_button, theme)
            drawable?.colorFilter = PorterDuffColorFilter(closebtnColor, PorterDuff.Mode.SRC_ATOP)
            binding.closeButton.setImageDrawable(drawable)
        }

        if (accentColor != null) {
            binding.titleTextView.setLinkTextColor(accentColor)
            binding.richTextView.setLinkTextColor(accentColor)
        }

        if (bgColor != null) {
            binding.contentFrameLayout.setBackgroundColor(bgColor)
        }

        if (textColor != null) {
            binding.titleTextView.setTextColor(textColor)
            binding.richTextView.setTextColor(textColor)
        }

        for (buttonView in buttonViews) {
            if (accentColor != null) {
                // The accent colour also fills each button background, which must be a
                // GradientDrawable or the cast throws. The colours apply to all three slots,
                // hidden ones included.
                val background = buttonView.background as GradientDrawable
                background.setColor(accentColor)
            }

            if (buttonColor != null) {
                buttonView.setTextColor(buttonColor)
            }
        }
    }
    /**
     * Marks the message closed and posts NOTIFY_MANAGER_IMAGE_ACTION with the result bundle
     * through NotifyFacade, then closes the screen.
     */
    fun onImageClicked(view: View) {
        markClosed()
        val event = EventFactory.createMessage(EventType.NOTIFY_MANAGER_IMAGE_ACTION, buildResultBundle())
        NotifyFacade.initialize(this).post(event)
        finish()
    }

    /**
     * Follows the same steps as an image tap, but adds button_index, the 0-based slot in
     * buttonViews, and posts NOTIFY_MANAGER_BUTTON_ACTION.
     */
    fun onButtonClicked(buttonIndex: Int, view: View) {
        markClosed()
        val bundle = buildResultBundle()
        bundle.putInt("button_index", buttonIndex)
        val event = EventFactory.createMessage(EventType.NOTIFY_MANAGER_BUTTON_ACTION, bundle)
        NotifyFacade.initialize(this).post(event)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access to binding inflates the layout here, so a missing view fails during
        // onCreate.
        setContentView(binding.rootView)

        // A translucent status bar, and on Android P and later drawing into the short-edge display
        // cutout, let the content reach the screen edges.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // When handleIntent returns false, the close listener and its touch feedback are not set
        // up.
        if (!handleIntent()) {
            return
        }

        binding.closeButton.setOnClickListener(createDismissListener())

        // On Android M and later, the close button takes the theme's borderless selectable
        // background as its touch feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val outValue = TypedValue()
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
            binding.closeButton.setBackgroundResource(outValue.resourceId)
        }
    }

    companion object {
        private const val TAG = "NewImageAndTextActivity"

        /**
         * A mutable static field that Java sees directly through JvmField, starting at 0.
         */
        @JvmField
        var requestCode = 0
    }
}
