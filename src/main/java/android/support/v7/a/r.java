package android.support.v7.a;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Window;

class r extends q {

   private static ak twilight = null;
   private int localNightMode = -100;
   private boolean applyDayNightCalled;
   private boolean handleNativeActionModes = true;


   r(Context context, Window window, n callback) {
      super(context, window, callback);
   }

   @Override
   public void a(Bundle bundle) {
      super.a(bundle);
      if(bundle != null && this.localNightMode == -100) {
         this.localNightMode = bundle.getInt("appcompat:local_night_mode", -100);
      }

   }

   @Override
   Window.Callback a(Window.Callback callback) {
      return new r.a_2(callback);
   }

   @Override
   public void c(Bundle bundle) {
      super.c(bundle);
      if(this.localNightMode != -100) {
         bundle.putInt("appcompat:local_night_mode", this.localNightMode);
      }

   }

   @Override
   public boolean m() {
      return this.handleNativeActionModes;
   }

   @Override
   public boolean h() {
      this.applyDayNightCalled = true;
      int mode = this.localNightMode;
      if(this.localNightMode == -100) {
         mode = this.i();
      }

      int nightMode = this.d(mode);
      boolean applied;
      if(nightMode != -1) {
         applied = this.e(nightMode);
      } else {
         applied = false;
      }

      return applied;
   }

   int d(int mode) {
      switch(mode) {
      case -100:
         mode = -1;
         break;
      case UiModeManager.MODE_NIGHT_AUTO:
         int resolved;
         if(this.getTwilight().a()) {
            resolved = UiModeManager.MODE_NIGHT_YES;
         } else {
            resolved = UiModeManager.MODE_NIGHT_NO;
         }

         mode = resolved;
         break;
      default:
         break;
      }

      return mode;
   }

   private boolean e(int mode) {
      Resources resources = this.a.getResources();
      Configuration configuration = resources.getConfiguration();
      int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
      int newNightMode;
      if(mode == UiModeManager.MODE_NIGHT_YES) {
         newNightMode = Configuration.UI_MODE_NIGHT_YES;
      } else {
         newNightMode = Configuration.UI_MODE_NIGHT_NO;
      }

      boolean changed;
      if(currentNightMode != newNightMode) {
         configuration.uiMode = newNightMode | configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
         resources.updateConfiguration(configuration, null);
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   private ak getTwilight() {
      if(twilight == null) {
         twilight = new ak(this.a.getApplicationContext());
      }

      return twilight;
   }

   class a_2 extends p.a_2 {

      a_2(Window.Callback callback) {
         super(callback);
      }

      @Override
      public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
         ActionMode actionMode;
         if(r.this.m()) {
            actionMode = this.a(callback);
         } else {
            actionMode = super.onWindowStartingActionMode(callback);
         }

         return actionMode;
      }

      final ActionMode a(ActionMode.Callback callback) {
         android.support.v7.view.f.a_2 wrapper = new android.support.v7.view.f.a_2(r.this.a, callback);
         android.support.v7.view.b supportMode = r.this.b(wrapper);
         ActionMode actionMode;
         if(supportMode != null) {
            actionMode = wrapper.b(supportMode);
         } else {
            actionMode = null;
         }

         return actionMode;
      }
   }
}
