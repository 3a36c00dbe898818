// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.view.menu;

/** Support menu: c(boolean) marks a prepare in progress. */
public class f {

   boolean a;

   public void c(boolean preparing) {
      this.a = preparing;
   }
}
