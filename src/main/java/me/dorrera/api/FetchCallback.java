/*
 * Handles the asynchronous reply to PasswordFetcher's fetch/all request. A transport failure, or a
 * failed response that cannot be postponed, ends the fetch through onDone. A postponable failure
 * is queued in RelaunchQueue instead, and onDone then waits for the retry. Otherwise the pattern
 * header is saved and, for a "success" status, the payload links are downloaded.
 */
package me.dorrera.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

final class FetchCallback implements Callback {

   final PasswordFetcher owner;
   final PasswordFetcher.FetchListener listener;


   FetchCallback(PasswordFetcher owner, PasswordFetcher.FetchListener listener) {
      this.owner = owner;
      this.listener = listener;
   }

   @Override
   public final void onFailure(Call call, IOException e) {
      this.listener.onDone();
   }

   @Override
   public final void onResponse(Call call, Response response) throws IOException {
      ApiResponse apiResponse = ApiResponse.parse(response);
      if(!apiResponse.failed) {
         try {
            // Overwrites the shared PasswordFetcher.apiPattern only when the header is present.
            if(apiResponse.headers() != null && apiResponse.headers().get("X-Dorrera-Sdk-Pattern") != null) {
               PasswordFetcher.apiPattern = apiResponse.headers().get("X-Dorrera-Sdk-Pattern");
            }

            // Links are downloaded only for a "success" status. Other statuses and JSON errors
            // finish the fetch as well.
            if(apiResponse.json != null && apiResponse.json.get("_status") != null && apiResponse.json.get("_status").equals("success")) {
               // JSONObject.get throws for a missing key, so a reply without _status or _payload
               // reaches the catch below.
               PasswordFetcher.downloadLinks(this.owner, apiResponse.json.getJSONArray("_payload"), PasswordFetcher.apiPattern, this.owner.needsRefresh);
            }
            this.listener.onDone();
         } catch (JSONException e) {
            this.listener.onDone();
         }
      } else if(this.owner.isPostponable()) {
         RelaunchQueue.enqueue(this.owner.self);
      } else {
         this.listener.onDone();
      }
   }
}
