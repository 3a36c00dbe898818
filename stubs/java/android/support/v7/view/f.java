// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.view;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/** Platform ActionMode that wraps a support action mode. */
public class f extends ActionMode {

   final Context a;
   final b b;
   private CharSequence c;
   private CharSequence d;
   private View e;

   public f(Context context, b mode) {
      this.a = context;
      this.b = mode;
   }

   @Override
   public void setTitle(CharSequence title) {
      this.c = title;
   }

   @Override
   public void setTitle(int resId) {
      this.c = this.a.getString(resId);
   }

   @Override
   public void setSubtitle(CharSequence subtitle) {
      this.d = subtitle;
   }

   @Override
   public void setSubtitle(int resId) {
      this.d = this.a.getString(resId);
   }

   @Override
   public void setCustomView(View view) {
      this.e = view;
   }

   @Override
   public void invalidate() {}

   @Override
   public void finish() {
      this.b.c();
   }

   /**
    * Null in this stub; AppCompat returns a menu wrapping the support mode's menu.
    */
   @Override
   public Menu getMenu() {
      return null;
   }

   @Override
   public CharSequence getTitle() {
      return this.c;
   }

   @Override
   public CharSequence getSubtitle() {
      return this.d;
   }

   @Override
   public View getCustomView() {
      return this.e;
   }

   @Override
   public MenuInflater getMenuInflater() {
      return new g(this.a);
   }

   /** Hands a platform ActionMode.Callback the events of a support action mode. */
   public static class a_2 implements b.a_2 {

      final Context a;
      final ActionMode.Callback b;

      public a_2(Context context, ActionMode.Callback callback) {
         this.a = context;
         this.b = callback;
      }

      /**
       * A new wrapper each call, whereas AppCompat reuses the one already made for that mode.
       */
      public ActionMode b(b mode) {
         return new f(this.a, mode);
      }

      @Override
      public boolean a(b mode, Menu menu) {
         return this.b.onCreateActionMode(this.b(mode), menu);
      }

      @Override
      public void a(b mode) {
         this.b.onDestroyActionMode(this.b(mode));
      }
   }
}
