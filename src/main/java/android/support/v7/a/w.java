/*
 * Implements the ao.a_2 callback by replacing rect.top, in place, with the delegate's g of that
 * value.
 */
package android.support.v7.a;

import android.graphics.Rect;

class w implements android.support.v7.widget.ao.a_2 {

   final t a;


   w(t delegate) {
      this.a = delegate;
   }

   @Override
   public void a(Rect rect) {
      rect.top = this.a.g(rect.top);
   }
}
