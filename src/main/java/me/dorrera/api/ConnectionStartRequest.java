/*
 * Builds and sends the connection-start report for one timestamp. send() builds a JSON payload
 * holding the SDK key, the device id, the timestamp formatted in UTC and an owner address. It
 * posts that payload to the connection endpoint with version 1.1 through the superclass's
 * executeAndWait and returns the response.
 */
package me.dorrera.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import me.dorrera.util.SdkInitializer;
import me.dorrera.sdk.autoconnect.SdkController;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionStartRequest extends RetryableRequest {

    /**
     * Placeholder owner that is kept unless buildPayload finds a stored user mail; a replacement
     * stays on this instance for later sends.
     */
    private String owner = "anonymous@mail.example";
    private long timestamp;

    public ConnectionStartRequest(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Overridden with an empty body, so relaunching this request sends nothing.
     */
    @Override
    public final void relaunch() {
    }

    public final ApiResponse send() {
        return super.executeAndWait(RequestFactory.post("connection", buildPayload(), "1.1"));
    }

    private String buildPayload() {
        JSONObject json = new JSONObject();
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            // Formatting in UTC gives the same string for the same timestamp on every device,
            // whatever its local zone.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDateTimeString = df.format(timestamp);
            Context context = SdkController.getAppContext();
            // The stored mail replaces the owner only when an app context exists and stats are
            // enabled for it; otherwise the current owner is sent.
            if (context != null && SdkController.isStatsEnabled(context)) {
                SharedPreferences prefs = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
                owner = prefs.getString("SDK_USER_MAIL", owner);
            }
            json.put("sdkkey", SdkController.getSdkKey());
            json.put("device_id", SdkInitializer.getDeviceId());
            json.put("datetime", currentDateTimeString);
            json.put("owner", owner);

        } catch (JSONException e) {
            // A JSON error is only printed, and the returned payload then holds just the fields
            // put before it.
            e.printStackTrace();
        }
        return json.toString();
    }

}
