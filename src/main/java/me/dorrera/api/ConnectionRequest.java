/*
 * Builds a JSON report of one finished connection from a MetricsData record and sends it
 * synchronously as a PATCH through RetryableRequest.executeAndWait. The report adds the stored
 * user profile when statistics are enabled and the user is not anonymous, plus the last known
 * location.
 */
package me.dorrera.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.util.LocationTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PATCHes the connection record named by metrics.id, using data from that record.
 */
public final class ConnectionRequest extends RetryableRequest {

   private me.dorrera.storage.MetricsData metrics;


   public ConnectionRequest(me.dorrera.storage.MetricsData metrics) {
      this.metrics = metrics;
   }

   /**
    * Does nothing, so this request is never resent when RelaunchTask calls relaunch.
    */
   @Override
   public final void relaunch() {}

   /**
    * Blocks on the network call, so it must not run on the main thread; a transport error yields
    * an ApiResponse whose response is null.
    */
   public final ApiResponse executeConnection() {
      String payload = this.buildPayload();
      return super.executeAndWait(RequestFactory.patch("connection", payload, "1.1", this.metrics.id));
   }

   private String buildPayload() {
      JSONObject payload = new JSONObject();

      try {
         DateFormat format = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSZZZZZ");
         format.setTimeZone(TimeZone.getTimeZone("UTC"));
         String datetime = format.format(this.metrics.endConnectionTime);
         Context context = SdkController.getAppContext();
         Location location;
         if(context != null) {
            int age;
            // Profile fields need a non-null app context, statistics enabled and a non-anonymous
            // user; a stored age of 0 or a missing string is left out.
            if(SdkController.isStatsEnabled(context) && !SdkController.isAnonymous()) {
               SharedPreferences preferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
               age = preferences.getInt("SDK_USER_AGE", 0);
               String gender = preferences.getString("SDK_USER_GENDER", null);
               String country = preferences.getString("SDK_USER_COUNTRY", null);
               String language = preferences.getString("SDK_USER_LANGUAGE", null);
               if(age != 0) {
                  payload.put("age", age);
               }

               if(gender != null) {
                  payload.put("gender", gender);
               }

               if(country != null) {
                  payload.put("country", country);
               }

               if(language != null) {
                  payload.put("language", language);
               }
            }

            location = LocationTracker.getLastLocation();
         } else {
            location = null;
         }

         // metrics.bssid must not be null, since a NullPointerException here is not caught.
         // Letters are upper-cased and every colon becomes a hyphen.
         payload.put("bssid", this.metrics.bssid.toUpperCase().replace(':', '-'));
         JSONObject position = new JSONObject();
         String latitude;
         // Without a location both coordinates are sent as the string "0.00"; real values are sent
         // as strings too.
         if(location != null) {
            latitude = Double.toString(location.getLatitude());
         } else {
            latitude = "0.00";
         }

         position.put("latitude", latitude);
         String longitude;
         if(location != null) {
            longitude = Double.toString(location.getLongitude());
         } else {
            longitude = "0.00";
         }

         position.put("longitude", longitude);
         payload.put("position", position);
         payload.put("datetime", datetime);
         payload.put("bytes", String.valueOf(this.metrics.kiloBytes));
      } catch (JSONException e) {
         // After a JSON error, whatever fields were already put are still returned and sent.
         e.printStackTrace();
      }
      return payload.toString();
   }
}
