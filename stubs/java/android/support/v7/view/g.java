// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.view;

import android.content.Context;
import android.view.MenuInflater;

/** Support menu inflater. */
public class g extends MenuInflater {

   public g(Context context) {
      super(context);
   }
}
