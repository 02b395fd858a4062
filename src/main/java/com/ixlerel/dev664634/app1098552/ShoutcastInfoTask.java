package com.ixlerel.dev664634.app1098552;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's station data from its SHOUTcast server: the page 7.html at the stream
 * URL's scheme, host and port, whose body is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE", and the station name from the reply's icy-name header. When
 * the data cannot be read the result is null and error tells why.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * The server could not be reached, or it answered with an HTTP error.
     */
    static final int ERROR_UNREACHABLE = -1;

    /**
     * The reply is not a 7.html page.
     */
    static final int ERROR_UNREADABLE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * 0, or ERROR_UNREACHABLE or ERROR_UNREADABLE when the task gave no station data.
     */
    volatile int error;

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadedItem doInBackground(String... params) {
        String reply;
        String name;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // A SHOUTcast server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            reply = read(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            name = connection.getHeaderField("icy-name");
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        LoadedItem loadedItem = parse(reply, name != null ? name : "");
        if (loadedItem == null)
            error = ERROR_UNREADABLE;
        return loadedItem;
    }

    private static String read(Reader reader) throws IOException {
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The station data of a 7.html page, or null when the page does not hold the seven values.
     */
    private static LoadedItem parse(String page, String name) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find())
            return null;
        // The song title comes last and may itself hold commas.
        String[] values = matcher.group(1).split(",", 7);
        if (values.length < 7)
            return null;
        try {
            return new LoadedItem(name,
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
