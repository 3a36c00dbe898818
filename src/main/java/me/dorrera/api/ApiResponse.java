/*
 * Wraps an OkHttp Response, which is null after a transport error, together with its body parsed
 * as JSON and a failed flag set by parse. headers() and isSuccessful() still work when the
 * response is null.
 */
package me.dorrera.api;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse {

   boolean failed;
   public JSONObject json;
   private Response response;


   public ApiResponse(Response response) {
      this.response = response;
   }

   public final Headers headers() {
      Response current = this.response;
      Headers headers;
      if(current != null) {
         headers = current.headers();
      } else {
         Headers.Builder builder = new Headers.Builder();
         headers = builder.build();
      }

      return headers;
   }

   /**
    * This uses OkHttp's 2xx test, not failed, so a 409 is neither failed nor successful.
    */
   public final boolean isSuccessful() {
      boolean successful;
      if(this.response != null && this.response.isSuccessful()) {
         successful = true;
      } else {
         successful = false;
      }

      return successful;
   }

   public static ApiResponse parse(Response response) {
      ApiResponse apiResponse = new ApiResponse(response);

      try {
         // A body can be read only once, so parse consumes it here.
         String body = response.body().string();
         apiResponse.json = new JSONObject(body);
      } catch (IOException e) {
         // A body that could not be read fails the response, whatever its code.
         apiResponse.failed = true;
         e.printStackTrace();
      } catch (JSONException e) {
         // Invalid JSON leaves json null without setting failed, so a 200 with a non-JSON body
         // does not count as failed.
         e.printStackTrace();
      }

      // Any other status code marks the response as failed
      switch(response.code()) {
      case 200:
      case 409:
      case 422:
      case 423:
         break;
      default:
         apiResponse.failed = true;
         break;
      }

      return apiResponse;
   }
}
