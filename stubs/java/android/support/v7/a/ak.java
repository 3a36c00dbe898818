// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.a;

import android.content.Context;
import java.util.Calendar;

/** Twilight: tells from the clock whether it is night. */
class ak {

   final Context a;

   ak(Context context) {
      this.a = context;
   }

   boolean a() {
      int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
      return hour < 6 || hour >= 22;
   }
}
