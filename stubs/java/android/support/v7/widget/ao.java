// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.widget;

import android.graphics.Rect;

public interface ao {

   /** Listener for the insets that fit the system windows. */
   interface a_2 {
      void a(Rect rect);
   }
}
