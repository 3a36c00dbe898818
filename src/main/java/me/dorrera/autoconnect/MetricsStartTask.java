/*
 * Runs one connection-start report. It loads the user profile from the SDK preferences and, for a
 * fresh start, stores a local record. It then posts a ConnectionStartRequest with the start time.
 * On a success status it writes the server id into id[0] and links it to the local record through
 * updateMetricsId. When sendEnd is set, it also delivers the end report for that record at once.
 * It frees the collector's start-thread slot in every case.
 */
package me.dorrera.autoconnect;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import me.dorrera.api.ApiResponse;
import me.dorrera.api.ConnectionStartRequest;
import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.storage.MetricsData;
import me.dorrera.storage.MetricsDao;

final class MetricsStartTask implements Runnable {

    final MetricsCollector collector;

    final String bssid;

    final long startConnectionTime;

    final long endConnectionTime;

    final long duration;

    final long bytes;

    /**
     * Marks a run that only refreshes an existing start; together with sendEnd it stops a new
     * local record from being stored.
     */
    final boolean onlyUpdate;

    final boolean sendEnd;

    final String ssid;

    /**
     * Out-parameter: its first slot receives the server id, so the code that passed the array can
     * read it after the run.
     */
    final String[] id;

    MetricsStartTask(MetricsCollector collector, String bssid, long startConnectionTime, long endConnectionTime, long duration, long bytes, boolean onlyUpdate, boolean send, String ssid, String[] id) {
        this.collector = collector;
        this.bssid = bssid;
        this.startConnectionTime = startConnectionTime;
        this.endConnectionTime = endConnectionTime;
        this.duration = duration;
        this.bytes = bytes;
        this.onlyUpdate = onlyUpdate;
        this.sendEnd = send;
        this.ssid = ssid;
        this.id = id;
    }

    @Override
    public final void run() {
        SdkController instance = SdkController.getInstance(this.collector.context);
        Context context = this.collector.context;
        // UserProfile is an inner class, so it is created through the controller instance.
        SdkController.UserProfile profile = instance.new UserProfile();
        SharedPreferences prefs = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Missing keys leave age at 0 and the text fields null.
            profile.age = prefs.getInt("SDK_USER_AGE", 0);
            profile.gender = prefs.getString("SDK_USER_GENDER", null);
            profile.country = prefs.getString("SDK_USER_COUNTRY", null);
            profile.language = prefs.getString("SDK_USER_LANGUAGE", null);
            profile.mail = prefs.getString("SDK_USER_MAIL", null);
        }
        // Only a fresh start creates a local record: no end time, duration or bytes, and neither
        // update-only nor send-end. Its identifier is bssid followed by start time, so bssid "x"
        // with start 42 gives "x42". updateMetricsId below looks it up by that same identifier.
        if (this.endConnectionTime == 0 && this.duration == 0 && this.bytes == 0 && !this.onlyUpdate && !this.sendEnd) {
            MetricsData metricsData = new MetricsData(this.bssid, this.ssid, this.duration, this.startConnectionTime, this.bytes, this.endConnectionTime, null, false, profile.age, profile.gender, profile.country, profile.language, profile.mail);
            MetricsDao.addMetricsData(this.collector.context, metricsData);
        }
        // The request is sent whether or not a local record was just stored.
        ApiResponse send = new ConnectionStartRequest(this.startConnectionTime).send();
        // Only a non-null, successful response is parsed; otherwise the method goes straight to
        // clearing the thread slot.
        if (!(send == null || !send.isSuccessful())) {
            try {
                // A missing _status or _payload key throws JSONException, which is printed below
                // and leaves id[0] unchanged.
                if (send.json.get("_status").equals("success")) {
                    this.id[0] = (String) send.json.getJSONObject("_payload").get("_id");
                    if (this.id[0] != null) {
                        // sendMetricsEnd receives the record that updateMetricsId returns for this
                        // identifier and server id.
                        MetricsData startMetrics = MetricsCollector.updateMetricsId(this.collector, this.bssid + this.startConnectionTime, this.id[0]);
                        if (this.sendEnd) {
                            // Sends the end report right after registering, for runs created with
                            // sendEnd.
                            MetricsCollector.deliverMetricsEnd(this.collector, startMetrics);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs whatever the outcome of parsing, so the slot is freed even after a JSON
                // error.
                MetricsCollector.clearMetricsStartThread(this.collector);
            }
        }
        // The start thread is cleared even when the response is null or unsuccessful.
        MetricsCollector.clearMetricsStartThread(this.collector);
    }
}
