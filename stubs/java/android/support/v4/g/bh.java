// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v4.g;

import android.view.View;

/** bg with empty bodies, for listeners that need one of the two. */
public abstract class bh implements bg {

   @Override
   public void a(View view) {}

   @Override
   public void b(View view) {}
}
