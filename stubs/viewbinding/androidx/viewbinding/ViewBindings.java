/*
 * Stand-in for androidx.viewbinding.ViewBindings of the artifact androidx.databinding:viewbinding, which Maven
 * Central does not serve. It holds only the one call the SDK makes (NewImageAndTextActivity), with the library's
 * behaviour.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/**
 * Lookup of the views of an inflated layout, used by hand-written view bindings.
 */
public final class ViewBindings {

    private ViewBindings() {
    }

    /**
     * Finds the first view with the given id under the children of {@code rootView} (the root itself is not
     * matched).
     *
     * @param rootView the inflated root view
     * @param id       the id to look for
     * @param <T>      the expected view type
     * @return the view, or null when the root is not a {@link ViewGroup} or no child holds the id
     */
    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        final ViewGroup rootViewGroup = (ViewGroup) rootView;
        final int childCount = rootViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
