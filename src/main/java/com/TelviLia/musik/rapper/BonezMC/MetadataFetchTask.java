package com.TelviLia.musik.rapper.BonezMC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 server's status page, scheme://host:port/7.html, for the stream URL given.
 * Its body holds seven comma-separated figures: current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title (which may itself hold commas). A server
 * that does not answer, or answers anything else, gives StreamMetadata.empty().
 */
public class MetadataFetchTask extends InfoTask<String> {
    public MetadataFetchTask(InfoHandler handler) { super(handler); }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        StreamMetadata result = StreamMetadata.empty();
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The page is a few hundred bytes; stop early if this is a stream after all.
                while ((body.size() < 65536) && ((count = in.read(buffer)) != -1)) {
                    body.write(buffer, 0, count);
                }
                in.close();
                result = parse(body.toString("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /** "<html><body>3,1,10,100,2,128,Artist - Song</body></html>" into its figures; anything else gives empty(). */
    private static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
