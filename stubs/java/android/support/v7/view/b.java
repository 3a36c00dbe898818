// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.view;

import android.view.Menu;

/** Support action mode: holds its callback, which finishing tells. */
public class b {

   final a_2 a;

   public b(a_2 callback) {
      this.a = callback;
   }

   public void c() {
      this.a.a(this);
   }

   public interface a_2 {
      boolean a(b mode, Menu menu);

      void a(b mode);
   }
}
