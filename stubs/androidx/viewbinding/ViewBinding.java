/*
 * Stand-in for AndroidX view binding's interface (androidx.databinding:viewbinding is not served by
 * the registries this build reaches): the one member that generated bindings give.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
