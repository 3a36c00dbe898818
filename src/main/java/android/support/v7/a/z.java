/*
 * Listener attached by y: a(View) makes n visible, while b(View) calls aj.b(n, 1.0F), passes null
 * to q_2.a and then clears q_2.
 */
package android.support.v7.a;

import android.support.v4.g.bg;
import android.support.v4.g.bh;
import android.view.View;

class z extends bh {

   final y a;


   z(y runnable) {
      this.a = runnable;
   }

   @Override
   public void b(View view) {
      android.support.v4.g.aj.b(this.a.a.n, 1.0F);
      this.a.a.q_2.a((bg)null);
      this.a.a.q_2 = null;
   }

   @Override
   public void a(View view) {
      this.a.a.n.setVisibility(View.VISIBLE);
   }
}
