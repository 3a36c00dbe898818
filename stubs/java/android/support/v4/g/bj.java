// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v4.g;

/** Window insets: left, top, right and bottom. */
public class bj {

   private final int a;
   private final int b;
   private final int c;
   private final int d;

   public bj(int left, int top, int right, int bottom) {
      this.a = left;
      this.b = top;
      this.c = right;
      this.d = bottom;
   }

   public int a() {
      return this.a;
   }

   public int b() {
      return this.b;
   }

   public int c() {
      return this.c;
   }

   public int d() {
      return this.d;
   }

   public bj a(int left, int top, int right, int bottom) {
      return new bj(left, top, right, bottom);
   }
}
