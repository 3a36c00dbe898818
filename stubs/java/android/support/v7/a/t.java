// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.a;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

/** Delegate without an action bar: action modes are shown in a popup over the view n. */
class t extends p {

   PopupWindow o;
   View n;
   android.support.v4.g.bd q_2;

   t(Context context, Window window, n callback) {
      super(context, window, callback);
   }

   @Override
   public void a(Bundle bundle) {}

   @Override
   android.support.v7.view.b a(android.support.v7.view.b.a_2 callback) {
      return this.b(callback);
   }

   /** Starts a support action mode, or returns null when the callback refuses it. */
   android.support.v7.view.b b(android.support.v7.view.b.a_2 callback) {
      android.support.v7.view.b mode = new android.support.v7.view.b(callback);
      return callback.a(mode, null) ? mode : null;
   }

   @Override
   void a(int featureId, Menu menu) {}

   @Override
   boolean a(int keyCode, KeyEvent event) {
      return false;
   }

   @Override
   boolean a(KeyEvent event) {
      return false;
   }

   @Override
   void b(CharSequence title) {
      this.b.setTitle(title);
   }

   @Override
   boolean b(int featureId, Menu menu) {
      return false;
   }

   @Override
   void j() {}

   /** The top inset left to the content: none while the action mode view covers the top. */
   int g(int top) {
      return this.n != null && this.n.getVisibility() == View.VISIBLE ? 0 : top;
   }

   /** Ends a running fade of the action mode view. */
   void u() {
      if(this.q_2 != null) {
         this.q_2.b();
      }
   }
}
