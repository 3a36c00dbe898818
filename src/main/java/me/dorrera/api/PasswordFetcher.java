/*
 * Fetches the link list from the fetch/all endpoint, choosing between an incremental and a full
 * fetch from timestamps in the "SDK" preferences. start() posts the request, FetchCallback reads
 * the reply and calls downloadLinks, and its LinkCallback stores the results. A postponed request
 * returns through relaunch(), which repeats start() with the saved context and listener.
 */
package me.dorrera.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.dorrera.sdk.autoconnect.AutoConnectAgent;
import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.util.UpdateChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordFetcher extends RetryableRequest {

   private static final long ALL_TTL_MILLIS;
   private static final long PWD_TTL_MILLIS;
   public static String apiPattern;
   public static boolean fetching;
   Context context;
   private FetchListener listener;
   private boolean relaunching;
   /**
    * Lets FetchCallback queue this instance in RelaunchQueue.
    */
   final PasswordFetcher self;
   /**
    * Set by start() and handed to LinkCallback as forceUpdate.
    */
   boolean needsRefresh;


   static {
      ALL_TTL_MILLIS = TimeUnit.DAYS.toMillis(60L);
      PWD_TTL_MILLIS = TimeUnit.DAYS.toMillis(30L);
      fetching = false;
      apiPattern = null;
   }

   public PasswordFetcher() {
      this.self = this;
      this.needsRefresh = false;
   }

   static void downloadLinks(PasswordFetcher fetcher, JSONArray array, String pattern, boolean refreshAll) {
      List<String> links = parseLinks(array);
      UpdateChecker.DownloadTask task = UpdateChecker.getInstance(fetcher.context).new DownloadTask(new LinkCallback(fetcher, pattern, refreshAll));
      // With no parsable links the task never runs, so LinkCallback writes nothing.
      if(links.size() != 0) {
         task.execute(new List[]{links});
      }
   }

   @Override
   public final void relaunch() {
      // Needs an earlier start(), because context and listener come from it.
      this.relaunching = true;
      this.start(this.context, this.listener);
   }

   public final void start(Context context, FetchListener listener) {
      // fetching is true only while start() itself runs; the finally block clears it once the
      // request is queued, not when the reply arrives.
      fetching = true;
      this.context = context;
      this.listener = listener;
      SharedPreferences preferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      long lastFetch = preferences.getLong("TIMESTAMP_PWD", 0L);
      long lastFullFetch = preferences.getLong("TIMESTAMP_PWD_ALL", 0L);
      long lastFailure = preferences.getLong("TIMESTAMP_PWD_FAILURE", 0L);
      int failureCount = preferences.getInt("NUMBER_PWD_FAILURE", 0);
      long now = System.currentTimeMillis();
      boolean refresh;
      // The fetch is incremental only when the last fetch is under 30 days old, the last full
      // fetch is under 60 days old and no failure is marked. On a first run all timestamps are 0,
      // so now exceeds both limits and a full fetch follows.
      if(now <= PWD_TTL_MILLIS + lastFetch && now <= ALL_TTL_MILLIS + lastFullFetch && lastFailure == 0L) {
         refresh = false;
      } else {
         refresh = true;
      }

      this.needsRefresh = refresh;
      // A full refresh asks for everything since the epoch
      long since;
      if(lastFetch != 0L && !this.needsRefresh) {
         since = lastFetch;
      } else {
         since = 0L;
      }

      DateFormat format = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSZZZZZ");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      String datetime = format.format(since);

      try {
         JSONObject body = new JSONObject();
         body.put("sdkkey", SdkController.getSdkKey());
         body.put("datetime", datetime);
         // Recorded as a failure until the fetched links are stored
         editor.putLong("TIMESTAMP_PWD_FAILURE", System.currentTimeMillis());
         // Relaunched attempts are not counted again, so one start() adds one failure however
         // often it is retried.
         if(!this.relaunching) {
            editor.putInt("NUMBER_PWD_FAILURE", failureCount + 1);
         }

         editor.apply();
         super.enqueue(RequestFactory.post("fetch/all", body.toString(), "1.1"), new FetchCallback(this, listener));
      } catch (JSONException e) {
         // This path never calls the listener, and the finally block still runs after the return.
         AutoConnectAgent.autoConnecting = false;
         editor.putLong("TIMESTAMP_PWD_FAILURE", System.currentTimeMillis());
         editor.apply();
         return;
      } finally {
         fetching = false;
         this.relaunching = false;
      }
   }

   private static List<String> parseLinks(JSONArray array) {
      List<String> links = new ArrayList<>();
      // A null array gives an empty list, and entries for which getString throws are skipped.
      if(array != null) {
         for(int index = 0; index < array.length(); ++index) {
            try {
               links.add(array.getString(index));
            } catch (JSONException e) {
            }
         }
      }

      return links;
   }

   public interface FetchListener {

      void onDone();
   }
}
