// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.view;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;

/** Window.Callback that hands every call to the callback it wraps. */
public class j implements Window.Callback {

   final Window.Callback e;

   public j(Window.Callback callback) {
      this.e = callback;
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      return this.e.dispatchKeyEvent(event);
   }

   @Override
   public boolean dispatchKeyShortcutEvent(KeyEvent event) {
      return this.e.dispatchKeyShortcutEvent(event);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      return this.e.dispatchTouchEvent(event);
   }

   @Override
   public boolean dispatchTrackballEvent(MotionEvent event) {
      return this.e.dispatchTrackballEvent(event);
   }

   @Override
   public boolean dispatchGenericMotionEvent(MotionEvent event) {
      return this.e.dispatchGenericMotionEvent(event);
   }

   @Override
   public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
      return this.e.dispatchPopulateAccessibilityEvent(event);
   }

   @Override
   public View onCreatePanelView(int featureId) {
      return this.e.onCreatePanelView(featureId);
   }

   @Override
   public boolean onCreatePanelMenu(int featureId, Menu menu) {
      return this.e.onCreatePanelMenu(featureId, menu);
   }

   @Override
   public boolean onPreparePanel(int featureId, View view, Menu menu) {
      return this.e.onPreparePanel(featureId, view, menu);
   }

   @Override
   public boolean onMenuOpened(int featureId, Menu menu) {
      return this.e.onMenuOpened(featureId, menu);
   }

   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
      return this.e.onMenuItemSelected(featureId, item);
   }

   @Override
   public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
      this.e.onWindowAttributesChanged(attrs);
   }

   @Override
   public void onContentChanged() {
      this.e.onContentChanged();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      this.e.onWindowFocusChanged(hasFocus);
   }

   @Override
   public void onAttachedToWindow() {
      this.e.onAttachedToWindow();
   }

   @Override
   public void onDetachedFromWindow() {
      this.e.onDetachedFromWindow();
   }

   @Override
   public void onPanelClosed(int featureId, Menu menu) {
      this.e.onPanelClosed(featureId, menu);
   }

   @Override
   public boolean onSearchRequested() {
      return this.e.onSearchRequested();
   }

   @Override
   public boolean onSearchRequested(SearchEvent event) {
      return this.e.onSearchRequested(event);
   }

   @Override
   public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
      return this.e.onWindowStartingActionMode(callback);
   }

   @Override
   public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
      return this.e.onWindowStartingActionMode(callback, type);
   }

   @Override
   public void onActionModeStarted(ActionMode mode) {
      this.e.onActionModeStarted(mode);
   }

   @Override
   public void onActionModeFinished(ActionMode mode) {
      this.e.onActionModeFinished(mode);
   }
}
