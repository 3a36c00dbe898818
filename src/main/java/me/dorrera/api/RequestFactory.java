/*
 * Builds the OkHttp requests the API classes send: a JSON body, a URL made of base URL, version
 * and endpoint, and headers for device id, SDK key, content type, accept and user agent. Both
 * builders throw IllegalArgumentException while the SDK is not initialized.
 */
package me.dorrera.api;

import android.os.Build;

import java.util.Locale;

import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.util.ApiSettings;
import me.dorrera.util.SdkInitializer;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

final class RequestFactory {

   private static final MediaType JSON_MEDIA_TYPE;
   /**
    * The built request, which RetryableRequest sends.
    */
   public Request request;


   static {
      JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
   }

   private RequestFactory(Request request) {
      this.request = request;
   }

   public static RequestFactory post(String endpoint, String json, String version) {
      if(!SdkController.isInitialized()) {
         throw new IllegalArgumentException("Cannot perform API calls without setting an API key");
      } else {
         RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
         // version is appended straight to getBaseUrl() with no separator, so version "1.1" and
         // endpoint "fetch/all" give base + "1.1/fetch/all".
         Request.Builder builder = (new Request.Builder()).url(ApiSettings.getBaseUrl() + version + "/" + endpoint).addHeader("x-dorrera-deviceid", SdkInitializer.getDeviceId()).addHeader("x-dorrera-sdkkey", SdkController.getSdkKey()).addHeader("Content-Type", "application/json").addHeader("Accept", "application/json").addHeader("User-Agent", userAgent());
         return new RequestFactory(builder.post(body).build());
      }
   }

   public static RequestFactory patch(String endpoint, String json, String version, String id) {
      if(!SdkController.isInitialized()) {
         throw new IllegalArgumentException("Cannot perform API calls without setting an API key");
      } else {
         RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
         // Works like post() but appends "/" + id and uses PATCH, so endpoint "connection" becomes
         // base + "1.1/connection/" + id.
         Request.Builder builder = (new Request.Builder()).url(ApiSettings.getBaseUrl() + version + "/" + endpoint + "/" + id).addHeader("x-dorrera-deviceid", SdkInitializer.getDeviceId()).addHeader("x-dorrera-sdkkey", SdkController.getSdkKey()).addHeader("Content-Type", "application/json").addHeader("Accept", "application/json").addHeader("User-Agent", userAgent());
         return new RequestFactory(builder.patch(body).build());
      }
   }

   private static String userAgent() {
      int apiLevel = Build.VERSION.SDK_INT;
      String release = Build.VERSION.RELEASE;
      String language = Locale.getDefault().getLanguage().toLowerCase().split("_")[0];
      String country = Locale.getDefault().getCountry();
      // Requires SdkController.getAppContext() to be non-null.
      String packageName = SdkController.getAppContext().getPackageName();
      String buildSuffix;
      if(SdkController.isProduction()) {
         buildSuffix = "";
      } else {
         buildSuffix = "b";
      }

      // Non-production builds add "b" right after the client version.
      return "acme-sdk-android-" + SdkInitializer.getClientInfo().version + buildSuffix + " OSVersion=" + release + " Country=" + country + " Lang=" + language + " Bundle=" + packageName + " ANDROID_API_VERSION=" + apiLevel;
   }
}
