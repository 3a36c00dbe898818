package me.dorrera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryRulesTest {

    private static ApiResponse respond(int code) {
        return ApiResponse.parse(new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{\"_status\":\"x\"}")).build());
    }

    @Test
    public void statusCodesAndBackOff() {
        assertFalse(respond(200).failed);
        assertFalse(respond(409).failed);
        assertTrue(respond(500).failed);

        // Retries wait 1, 2 then 4 seconds; after the third the request is dropped.
        ConnectionRequest2 request = new ConnectionRequest2(0);
        int queued = RelaunchQueue.pending.size();
        for (int i = 0; i < 4; i++)
            RelaunchQueue.enqueue(request);
        assertEquals(queued + 3, RelaunchQueue.pending.size());
        assertEquals(4, request.postponesLeft);
    }
}
