package android.support.v7.a;

import android.app.UiModeManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Window;

/**
 * Variant that also consults the system UiModeManager when resolving night mode.
 */
class s extends r {

   private final UiModeManager uiModeManager;


   s(Context context, Window window, n callback) {
      super(context, window, callback);
      this.uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
   }

   @Override
   Window.Callback a(Window.Callback callback) {
      return new s.a_2(callback);
   }

   @Override
   int d(int mode) {
      // MODE_NIGHT_AUTO while the system night mode is also MODE_NIGHT_AUTO resolves to -1, so
      // h() applies nothing. Every other case goes to r.d.
      if(mode == UiModeManager.MODE_NIGHT_AUTO && this.uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_AUTO) {
         mode = -1;
      } else {
         mode = super.d(mode);
      }

      return mode;
   }

   class a_2 extends r.a_2 {

      a_2(Window.Callback callback) {
         super(callback);
      }

      @Override
      public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
         // The single-argument overload starts nothing; the typed overload handles it instead.
         return null;
      }

      @Override
      public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
         ActionMode actionMode;
         if(s.this.m()) {
            // Only TYPE_PRIMARY uses the support action mode. Other types go to the platform.
            switch(type) {
            case ActionMode.TYPE_PRIMARY:
               actionMode = this.a(callback);
               return actionMode;
            default:
               actionMode = super.onWindowStartingActionMode(callback, type);
               return actionMode;
            }
         } else {
            actionMode = super.onWindowStartingActionMode(callback, type);
            return actionMode;
         }
      }
   }
}
