package com.solroRix.wandrabywg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's server. A Shoutcast server answers GET /7.html with one line
 * of seven comma-separated values, usually inside an html body: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title (which may itself hold
 * commas). Executed with the stream's URL; the status page is asked on the same host and port.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackData> {
    /** The status page could not be reached or read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered the status page with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not a line of seven values, or a count is not a number. */
    static final int ERROR_BAD_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is a few hundred characters; more than this is not one. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final MetadataCallback callback;

    StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                fail(url, ERROR_HTTP);
                return null;
            }
            TrackData data = parse(readPage(connection));
            if (data == null) {
                fail(url, ERROR_BAD_STATUS);
            }
            return data;
        }
        catch (IOException e) {
            fail(url, ERROR_UNREACHABLE);
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        callback.onTrackData(data);
    }

    private void fail(String url, int errNum) {
        // A lookup the user cancelled is no verdict on the stream.
        if (!isCancelled()) {
            callback.onError(url, errNum);
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        }
        finally {
            reader.close();
        }
    }

    /**
     * The status line with the html tags removed, split into its seven values; null when it does not
     * have seven values or one of the six counts is not a number.
     */
    private static TrackData parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(values[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        return new TrackData(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], values[6].trim());
    }
}
