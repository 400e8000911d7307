/*
 * Checks that the resources and manifest entries the SDK ships resolve under Robolectric: string
 * defaults, the view ids of the landing layout, two attributes of the landing theme, and the
 * provider and activity declarations. No test here starts the SDK; they read only the
 * application's resources and package manager.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's manifest and resources (with the merged AndroidX resources) load under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * getAttributeResourceValue looks attributes up by namespace and name, so the android:
     * namespace URI is needed to find android:id.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @Test
    public void channelIdsAndDefaultsAreRead() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("lanrabex_high", app.getString(R.string.lanrabex_high_notification_id));
        assertEquals("lanrabex_low", app.getString(R.string.lanrabex_low_notification_id));
        // The custom font title and resource icon id default to empty strings, so an app that does
        // not override them reads "".
        assertEquals("", app.getString(R.string.lanrabex_custom_font_title));
        assertEquals("", app.getString(R.string.lanrabex_resource_icon_id));
    }

    @Test
    public void landingLayoutHoldsEveryBoundViewBelowTheRoot() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Set<String> ids = new HashSet<>();
        // root stays null until the first start tag; that tag is recorded as the root and skipped
        // for ids, so the set holds only ids of views below it.
        String root = null;
        try (XmlResourceParser parser = resources.getLayout(R.layout.new_activity_image_and_text)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Text, end tags and other parse events carry no element attributes and are passed
                // over.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (root == null) {
                    root = parser.getName();
                    continue;
                }
                // The default 0 comes back when the element has no android:id, so 0 means no id
                // and the tag adds nothing.
                int id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
                if (id != 0) {
                    // Entry names such as "imageView" are collected instead of R.id ints, so the
                    // expectation does not depend on generated id values.
                    ids.add(resources.getResourceEntryName(id));
                }
            }
        }
        assertEquals("RelativeLayout", root);
        // Set equality fails on an extra id as well as on a missing one.
        assertEquals(Set.of("button0", "button1", "button2", "closeButton", "content_frame_layout", "imageView",
                "richTextView", "titleTextView"), ids);
    }

    @Test
    public void landingThemeIsAppCompat() {
        Application app = RuntimeEnvironment.getApplication();
        Resources.Theme theme = app.getResources().newTheme();
        // force=true makes the style's values override anything the fresh theme already holds.
        theme.applyStyle(R.style.Lanrabex_Landing, true);
        TypedArray a = theme.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.windowActionBar,
                android.R.attr.windowIsTranslucent});
        try {
            // Index 0 is only checked to be defined, since windowActionBar comes from AppCompat
            // themes; index 1 must read true, with false used if the attribute is absent.
            assertTrue(a.hasValue(0));
            assertTrue(a.getBoolean(1, false));
        } finally {
            // The TypedArray is recycled in finally so it is released even when an assertion
            // throws.
            a.recycle();
        }
    }

    @Test
    public void manifestDeclaresTheStartProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getProviderInfo throws NameNotFoundException when the manifest lacks the provider, so
        // the lookup checks the declaration and the assert checks its authority.
        assertEquals("ru.pelraro.lanrabex.notifyinitprovider", app.getPackageManager().getProviderInfo(
                new ComponentName(app, "ru.pelraro.lanrabex.utils.NotifyInitProvider"), 0).authority);
        // getActivityInfo likewise throws when the activity is undeclared; assertNotNull also
        // covers a null return.
        assertNotNull(app.getPackageManager().getActivityInfo(
                new ComponentName(app, "ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity"),
                PackageManager.GET_META_DATA));
    }
}
