// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v4.g;

import android.view.View;

/** Listener for the start (a) and end (b) of a view animation. */
public interface bg {
   void a(View view);

   void b(View view);
}
