package app.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET and form POST requests to the game's server; call them off the UI thread. The reply
 * body comes back as one string. When no attempt reaches the server the reply is NO_REPLY, which
 * the callers' "status:rest" parsing reads as a failure with a message.
 */
public final class HttpFetcher
{
    public static final String NO_REPLY = "-1:Could not connect to the server";

    /** the last request has ended */
    public boolean done = false;
    /** the last request got no reply */
    public boolean timedOut = false;

    Context context;

    public HttpFetcher(Context context)
    {
        this.context = context;
    }

    public final String get(String url, int timeoutMs, int retries)
    {
        return request(url, null, timeoutMs, retries);
    }

    /**
     * Posts the body as given (already in form encoding).
     */
    public final String post(String url, String body, int timeoutMs, int retries)
    {
        return request(url, body, timeoutMs, retries);
    }

    /**
     * Posts on a thread of its own; the reply is ignored. For the UI thread.
     */
    public static void fetchInBackground(final Context context, final String url, final String body)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                new HttpFetcher(context).post(url, body, 4500, 3);
            }
        }.start();
    }

    private String request(String url, String body, int timeoutMs, int retries)
    {
        done = false;
        timedOut = false;
        String reply = null;
        for (int attempt = 0; attempt < retries && reply == null; attempt++)
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection)new URL(url).openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                if (body != null)
                {
                    byte[] data = body.getBytes("UTF-8");
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setFixedLengthStreamingMode(data.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(data);
                    out.close();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String text = "";
                String line;
                while ((line = in.readLine()) != null)
                {
                    text += line;
                }
                in.close();
                reply = text;
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }
        timedOut = reply == null;
        done = true;
        return reply == null ? NO_REPLY : reply;
    }
}
