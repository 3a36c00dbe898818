/*
 * Downloads a list of URLs with one shared OkHttpClient and merges their trimmed, non-blank lines
 * into a single list. A DownloadTask, an inner class of the singleton, runs the download on a new
 * thread. It calls its listener on that same thread, not on the main thread.
 */
package me.dorrera.util;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the table links that fetch/all returns.
 */
public final class UpdateChecker
{
    private static UpdateChecker instance;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * synchronized stops concurrent first calls from creating two instances, and with them two
     * clients.
     */
    public static synchronized UpdateChecker getInstance(Context context)
    {
        if (instance == null)
            instance = new UpdateChecker();
        return instance;
    }

    public interface UpdateListener
    {
        /** The lines of all downloaded bodies, each a table entry, or null when a download failed. */
        void onUpdatesReceived(List<String> entries);
    }

    public final class DownloadTask
    {
        private final UpdateListener listener;

        public DownloadTask(UpdateListener listener)
        {
            this.listener = listener;
        }

        /** Downloads every link on a background thread, then hands the listener the lines. */
        public void execute(final List<String>... links)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the first list passed as varargs is downloaded, and the listener is
                    // called even when the result is null.
                    listener.onUpdatesReceived(download(links[0]));
                }
            }).start();
        }

        private List<String> download(List<String> links)
        {
            List<String> lines = new ArrayList<>();
            for (String link : links)
            {
                try (Response response = client.newCall(new Request.Builder().url(link).build()).execute())
                {
                    // Any non-2xx status ends the whole batch with null and drops the lines
                    // already gathered from earlier links.
                    if (!response.isSuccessful())
                        return null;
                    // Splitting on \n and then trimming also removes \r and skips blank lines; for
                    // example "a\r\n\r\nb" gives [a, b].
                    for (String line : response.body().string().split("\n"))
                        if (!line.trim().isEmpty())
                            lines.add(line.trim());
                }
                catch (IOException | IllegalArgumentException e)
                {
                    // The request builder throws IllegalArgumentException for a malformed URL;
                    // that and I/O errors both end the batch as null.
                    e.printStackTrace();
                    return null;
                }
            }
            return lines;
        }
    }
}
