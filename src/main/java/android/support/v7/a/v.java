/*
 * Implements ae.a by passing insets.b() through the delegate's g. When g changes that value, a
 * copy with only that value replaced is built before aj.a receives it.
 */
package android.support.v7.a;

import android.support.v4.g.bj;
import android.view.View;

class v implements android.support.v4.g.ae {

   final t a;


   v(t delegate) {
      this.a = delegate;
   }

   @Override
   public bj a(View view, bj insets) {
      int top = insets.b();
      int adjustedTop = this.a.g(top);
      if(top != adjustedTop) {
         insets = insets.a(insets.a(), adjustedTop, insets.c(), insets.d());
      }

      return android.support.v4.g.aj.a(view, insets);
   }
}
