/*
 * Takes over a Window's callback. The constructor saves the window's current callback in c_2,
 * wraps it with the object returned by the overridable a(Window.Callback), and installs that
 * wrapper as both d and the window's callback. The inner a_2 wrapper sends key events, shortcuts,
 * panel preparation, opening and closing back into p's abstract hooks. a() and b() call the
 * abstract j() before reading f_2, and a title set through a(CharSequence) is stored and also
 * forwarded to b(CharSequence).
 */
package android.support.v7.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;

abstract class p extends o {

   final Context a;
   final Window b;
   final n e;
   final Window.Callback c_2;
   final Window.Callback d;
   android.support.v7.a.a_2 f_2;
   MenuInflater g;
   boolean h_2;
   boolean i;
   boolean j_2;
   boolean k_2;
   boolean l;
   private CharSequence title;
   private boolean destroyed;


   p(Context context, Window window, n callback) {
      this.a = context;
      this.b = window;
      this.e = callback;
      // Read before setCallback below, so c_2 holds the window's previous callback rather than the
      // wrapper.
      this.c_2 = this.b.getCallback();
      // A p.a_2 already installed means a delegate wraps this window, so it throws instead of
      // nesting a second wrapper.
      if(this.c_2 instanceof p.a_2) {
         throw new IllegalStateException("AppCompat has already installed itself into the Window");
      } else {
         // Subclasses override a(Window.Callback) to supply their own wrapper; the override runs
         // from this constructor, before any subclass field initializers.
         this.d = this.a(this.c_2);
         this.b.setCallback(this.d);
      }
   }

   Window.Callback a(Window.Callback callback) {
      return new p.a_2(callback);
   }

   @Override
   public android.support.v7.a.a_2 a() {
      this.j();
      return this.f_2;
   }

   abstract android.support.v7.view.b a(android.support.v7.view.b.a_2 callback);

   abstract void a(int featureId, Menu menu);

   @Override
   public final void a(CharSequence title) {
      this.title = title;
      this.b(title);
   }

   abstract boolean a(int keyCode, KeyEvent event);

   abstract boolean a(KeyEvent event);

   abstract void b(CharSequence title);

   abstract boolean b(int featureId, Menu menu);

   @Override
   public MenuInflater b() {
      // Built once and cached, using f_2's c() when j() left an f_2 and the window context a
      // otherwise; a later change to f_2 does not replace it.
      if(this.g == null) {
         this.j();
         android.support.v7.a.a_2 actionBar = this.f_2;
         Context context;
         if(actionBar != null) {
            context = this.f_2.c();
         } else {
            context = this.a;
         }
         this.g = new android.support.v7.view.g(context);
      }

      return this.g;
   }

   final android.support.v7.a.a_2 k() {
      return this.f_2;
   }

   final Context l() {
      // Unlike b(), this also falls back to a when the action bar exists but its c() returns null.
      android.support.v7.a.a_2 actionBar = this.a();
      Context context;
      if(actionBar != null) {
         context = actionBar.c();
      } else {
         context = null;
      }

      if(context == null) {
         context = this.a;
      }

      return context;
   }

   @Override
   public void f() {
      this.destroyed = true;
   }

   public boolean m() {
      return false;
   }

   @Override
   public boolean h() {
      return false;
   }

   final boolean n() {
      return this.destroyed;
   }

   final Window.Callback o() {
      return this.b.getCallback();
   }

   final CharSequence p() {
      CharSequence title;
      // When the wrapped callback is an Activity, its getTitle() wins, so the stored title is
      // returned only for other callbacks.
      if(this.c_2 instanceof Activity) {
         title = ((Activity)this.c_2).getTitle();
      } else {
         title = this.title;
      }

      return title;
   }

   abstract void j();

   @Override
   public void c(Bundle bundle) {}

   class a_2 extends android.support.v7.view.j {

      a_2(Window.Callback callback) {
         super(callback);
      }

      @Override
      public boolean dispatchKeyEvent(KeyEvent event) {
         boolean handled;
         // p.a(KeyEvent) sees the event first; the superclass dispatch runs only if p did not
         // handle it.
         if(!p.this.a(event) && !super.dispatchKeyEvent(event)) {
            handled = false;
         } else {
            handled = true;
         }

         return handled;
      }

      @Override
      public boolean dispatchKeyShortcutEvent(KeyEvent event) {
         boolean handled;
         // This is the reverse of dispatchKeyEvent: the superclass gets the shortcut first, then
         // p.a(keyCode, event).
         if(!super.dispatchKeyShortcutEvent(event) && !p.this.a(event.getKeyCode(), event)) {
            handled = false;
         } else {
            handled = true;
         }

         return handled;
      }

      @Override
      public boolean onCreatePanelMenu(int featureId, Menu menu) {
         boolean created;
         // The options panel is only created for the support menu type. Any other menu is refused
         // there.
         if(featureId != Window.FEATURE_OPTIONS_PANEL || menu instanceof android.support.v7.view.menu.f) {
            created = super.onCreatePanelMenu(featureId, menu);
         } else {
            created = false;
         }

         return created;
      }

      @Override
      public void onContentChanged() {}

      @Override
      public boolean onPreparePanel(int featureId, View view, Menu menu) {
         android.support.v7.view.menu.f menuBuilder;
         if(menu instanceof android.support.v7.view.menu.f) {
            menuBuilder = (android.support.v7.view.menu.f)menu;
         } else {
            menuBuilder = null;
         }

         boolean prepared;
         // An options panel whose menu is not an f is refused. Any other panel, or an f menu,
         // reaches the superclass, with c(true) called on the f menu before and c(false) after.
         if(featureId == Window.FEATURE_OPTIONS_PANEL && menuBuilder == null) {
            prepared = false;
         } else {
            if(menuBuilder != null) {
               menuBuilder.c(true);
            }

            prepared = super.onPreparePanel(featureId, view, menu);
            if(menuBuilder != null) {
               menuBuilder.c(false);
            }
         }

         return prepared;
      }

      @Override
      public boolean onMenuOpened(int featureId, Menu menu) {
         // The superclass result is ignored, so opening always reports true once b(featureId,
         // menu) has been told.
         super.onMenuOpened(featureId, menu);
         p.this.b(featureId, menu);
         return true;
      }

      @Override
      public void onPanelClosed(int featureId, Menu menu) {
         super.onPanelClosed(featureId, menu);
         p.this.a(featureId, menu);
      }
   }
}
