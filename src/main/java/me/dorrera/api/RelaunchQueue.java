/*
 * Holds postponed requests. The first accepted request creates a main-looper Handler that runs
 * RelaunchTask every second from then on, while requests that cannot be postponed are dropped.
 */
package me.dorrera.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class RelaunchQueue {

   static final List<RetryableRequest> pending = new ArrayList<>();
   static Handler handler;
   private static final Runnable tickTask = new RelaunchTask();


   public static void enqueue(RetryableRequest request) {
      if(request.isPostponable()) {
         request.postpone();
         pending.add(request);
         if(handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(tickTask, 1000L);
         }
      }
   }
}
