// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v4.g;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Animator of a view, on the platform's ViewPropertyAnimator. */
public class bd {

   final View a;

   bd(View view) {
      this.a = view;
   }

   /** Fades the view to the given alpha. */
   public bd a(float alpha) {
      this.a.animate().alpha(alpha);
      return this;
   }

   public bd a(final bg listener) {
      this.a.animate().setListener(listener == null ? null : new AnimatorListenerAdapter() {
         @Override
         public void onAnimationStart(Animator animator) {
            listener.a(bd.this.a);
         }

         @Override
         public void onAnimationEnd(Animator animator) {
            listener.b(bd.this.a);
         }
      });
      return this;
   }

   /** Cancels the running animation. */
   public void b() {
      this.a.animate().cancel();
   }
}
