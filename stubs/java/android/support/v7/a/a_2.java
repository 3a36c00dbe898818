// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.a;

import android.content.Context;

/** Action bar: only its themed context is read. */
public abstract class a_2 {

   public abstract Context c();
}
