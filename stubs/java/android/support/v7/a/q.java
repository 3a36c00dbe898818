// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.a;

import android.content.Context;
import android.view.Window;

class q extends t {

   q(Context context, Window window, n callback) {
      super(context, window, callback);
   }
}
