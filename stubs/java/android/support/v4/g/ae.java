// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v4.g;

import android.view.View;

/** Listener for the window insets applied to a view. */
public interface ae {
   bj a(View view, bj insets);
}
