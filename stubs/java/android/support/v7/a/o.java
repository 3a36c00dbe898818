// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.a;

import android.os.Bundle;
import android.view.MenuInflater;

/** Window delegate: the members that its subclasses override or call. */
public abstract class o {

   public abstract a_2 a();

   public abstract void a(CharSequence title);

   public abstract MenuInflater b();

   public abstract void f();

   public abstract boolean h();

   public abstract void a(Bundle bundle);

   public abstract void c(Bundle bundle);

   /** The default night mode: -1, follow the system. */
   int i() {
      return -1;
   }
}
