/*
 * Robolectric tests of the request rules: which HTTP codes count as failed, how many relaunches
 * RelaunchQueue takes for one request, and when PasswordFetcher decides the table needs a refresh,
 * based on the timestamps in the "SDK" preferences.
 */
package me.dorrera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import me.dorrera.listener.DorreraSDK;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetryRulesTest {

    /**
     * Builds an in-memory OkHttp response with the given code and a small JSON body, so
     * ApiResponse.parse runs without any network.
     */
    private static ApiResponse respond(int code) {
        return ApiResponse.parse(new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{\"_status\":\"x\"}")).build());
    }

    @Test
    public void statusCodesAndBackOff() {
        assertFalse(respond(200).failed);
        // A 409 must not count as failed, unlike a 500.
        assertFalse(respond(409).failed);
        assertTrue(respond(500).failed);

        // Retries wait 1, 2 then 4 seconds; after the third the request is dropped.
        ConnectionStartRequest request = new ConnectionStartRequest(0);
        // The queue is static and shared with other tests, so its size is taken first. Four
        // enqueues must add exactly three entries, and postponesLeft must still read 4.
        int queued = RelaunchQueue.pending.size();
        for (int i = 0; i < 4; i++)
            RelaunchQueue.enqueue(request);
        assertEquals(queued + 3, RelaunchQueue.pending.size());
        assertEquals(4, request.postponesLeft);
    }

    @Test
    public void fetchRefreshesAfterThirtyDaysOrSixtyForTheWholeTable() {
        Context context = RuntimeEnvironment.getApplication();
        DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.PROD);
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        PasswordFetcher fetcher = new PasswordFetcher();
        // 29 days since the last fetch and 59 days since the full fetch are both within limits, so
        // no refresh is needed.
        context.getSharedPreferences("SDK", 0).edit().putLong("TIMESTAMP_PWD", now - 29 * day).putLong("TIMESTAMP_PWD_ALL", now - 59 * day).commit();
        fetcher.start(context, () -> { });
        assertFalse(fetcher.needsRefresh);
        // 31 days passes the 30-day limit. The failure timestamp is zeroed on every step, so only
        // the two fetch timestamps decide.
        context.getSharedPreferences("SDK", 0).edit().putLong("TIMESTAMP_PWD", now - 31 * day).putLong("TIMESTAMP_PWD_FAILURE", 0).commit();
        fetcher.start(context, () -> { });
        assertTrue(fetcher.needsRefresh);
        // A fresh partial fetch still needs a refresh when the full table is 61 days old.
        context.getSharedPreferences("SDK", 0).edit().putLong("TIMESTAMP_PWD", now).putLong("TIMESTAMP_PWD_ALL", now - 61 * day).putLong("TIMESTAMP_PWD_FAILURE", 0).commit();
        fetcher.start(context, () -> { });
        assertTrue(fetcher.needsRefresh);
    }
}
