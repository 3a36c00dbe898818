/*
 * Calls showAtLocation on the delegate's o at top, full width, then calls u() and aj.b(n, 0). It
 * stores aj.i(n).a(1.0F) in q_2 and attaches a z listener to it.
 */
package android.support.v7.a;

import android.view.Gravity;

class y implements Runnable {

   final t a;


   y(t delegate) {
      this.a = delegate;
   }

   @Override
   public void run() {
      this.a.o.showAtLocation(this.a.n, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
      this.a.u();
      android.support.v4.g.aj.b(this.a.n, 0.0F);
      this.a.q_2 = android.support.v4.g.aj.i(this.a.n).a(1.0F);
      this.a.q_2.a(new z(this));
   }
}
