/*
 * Base for API requests: all of them share one OkHttpClient created by the first constructor, and
 * each keeps its own backoff state for RelaunchQueue.
 */
package me.dorrera.api;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;

abstract class RetryableRequest {

   private static OkHttpClient httpClient = null;
   protected int delaySeconds;
   protected int postponesLeft;


   RetryableRequest() {
      if(httpClient == null) {
         httpClient = new OkHttpClient();
      }

   }

   public abstract void relaunch();

   public boolean isPostponable() {
      boolean postponable;
      // delaySeconds runs 0, 1, 2, 4, so a request can be postponed three times before this turns
      // false.
      if(this.delaySeconds <= 2) {
         postponable = true;
      } else {
         postponable = false;
      }

      return postponable;
   }

   public void postpone() {
      // Exponential backoff: 1, 2, 4... seconds
      if(this.delaySeconds == 0) {
         this.delaySeconds = 1;
      } else {
         this.delaySeconds *= 2;
      }

      this.postponesLeft = this.delaySeconds;
   }

   public boolean countDown() {
      int remaining = this.postponesLeft - 1;
      this.postponesLeft = remaining;
      // Turns true after delaySeconds calls, one per RelaunchTask tick.
      return remaining <= 0;
   }

   public ApiResponse executeAndWait(RequestFactory factory) {
      try {
         ApiResponse response = ApiResponse.parse(httpClient.newCall(factory.request).execute());
         return response;
      } catch (IOException e) {
         // On a transport error the response is null and failed stays false, while isSuccessful()
         // returns false.
         return new ApiResponse(null);
      }
   }

   public void enqueue(RequestFactory factory, Callback callback) {
      httpClient.newCall(factory.request).enqueue(callback);
   }
}
