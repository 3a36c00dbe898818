/*
 * Each second, counts down every pending request, then relaunches and removes those that reach
 * zero.
 */
package me.dorrera.api;

final class RelaunchTask implements Runnable {

   @Override
   public final void run() {
      for(int index = 0; index < RelaunchQueue.pending.size(); ++index) {
         if(RelaunchQueue.pending.get(index).countDown()) {
            RelaunchQueue.pending.get(index).relaunch();
            RelaunchQueue.pending.remove(index);
            // Steps back so the entry shifted into this slot is not skipped.
            --index;
         }
      }

      RelaunchQueue.handler.postDelayed(this, 1000L);
   }
}
