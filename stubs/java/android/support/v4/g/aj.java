// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v4.g;

import android.view.View;

/** View helpers. */
public class aj {

   /** Applies the insets to the view; nothing here consumes them. */
   public static bj a(View view, bj insets) {
      return insets;
   }

   public static void b(View view, float alpha) {
      view.setAlpha(alpha);
   }

   public static bd i(View view) {
      return new bd(view);
   }
}
