/*
 * Fetches a URL over HttpURLConnection, either reading the whole body into a string or handing
 * back the raw stream, and offers a SHA-1 hex helper. fetch keeps the body for getResponse and
 * returns the status code. It returns 0 whenever opening or reading the input stream throws, which
 * HttpURLConnection does for statuses of 400 and above. openStream leaves its connection open so
 * the caller can read and then call disconnect. setTimeout affects only fetch.
 */
package app.ui;

import de.pelnevan.comuniodroid.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpFetcher {
    /**
     * Maps each 4-bit value from 0 to 15 to its lowercase hex digit.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static String toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255 before indexing the table; byte -1
            // becomes 255, giving "ff".
            int value = bytes[i] & 0xFF;
            result[i * 2] = HEX_DIGITS[value >>> 4];
            result[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(result);
    }

    /** Transform string to sha1 representation
     *
     * @param input any string
     * @return the SHA1 string in lowercase hex, or null on error
     */
    public static String sha1(String input) {
        String url = null;
        try {
            MessageDigest messageDigest = null;

            messageDigest = MessageDigest.getInstance("SHA-1");
            // The string is hashed as UTF-8 bytes; a null input throws NullPointerException, which
            // is not caught here.
            byte[] bytes = input.getBytes("UTF-8");
            messageDigest.update(bytes, 0, bytes.length);
            url = toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logging.Write("httpget", "exception");
        } catch (UnsupportedEncodingException e) {
            Logging.Write("httpget", "exception");
        }
        // Null when either checked exception was caught, because url is then never assigned.
        return url;
    }

    private HttpURLConnection connection;
    private final String charset;
    private final String url;
    private int timeoutSeconds;
    private StringBuilder responseBuilder;

    public HttpFetcher(String url) {
        connection = null;
        timeoutSeconds = 0;
        responseBuilder = null;

        this.url = url;
        // An empty charset makes fetch decode with the platform default.
        this.charset = "";
    }

    public HttpFetcher(String url, String charset) {
        connection = null;
        timeoutSeconds = 0;
        responseBuilder = null;

        this.url = url;
        this.charset = charset;
    }

    public void disconnect() {
        if (connection != null)
            connection.disconnect();
    }

    public String getResponse() {
        if(responseBuilder == null)
            return "";
        else
            return responseBuilder.toString();
    }

    public int fetch()
    {
        int result = 0;

        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            if (timeoutSeconds > 0) {
                // Timeouts are in milliseconds, so 10 seconds becomes 10000; 0 or less keeps the
                // connection's defaults.
                connection.setConnectTimeout(1000*timeoutSeconds);
                connection.setReadTimeout(1000*timeoutSeconds);
            }
            BufferedReader in;
            if(charset.length() > 0)
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            else
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            // Replaced only once the input stream has opened, so a fetch that fails earlier does
            // not reset it.
            responseBuilder = new StringBuilder();
            result = connection.getResponseCode();
            // A failed read is logged and reading stops
            while (true) {
                try {
                    if ((inputLine = in.readLine()) == null)
                        break;
                    // readLine removes line endings, so the lines are joined with no newlines
                    // between them.
                    responseBuilder.append(inputLine);
                } catch (IOException e) {
                    Logging.Write("httpget", e.getMessage());
                    break;
                }
            }
        } catch (MalformedURLException e) {
            Logging.Write("httpget", "MalformedURLException error");
        } catch (IOException e) {
            Logging.Write("httpget", "IOException error");
        } finally {
            if (connection != null)
               connection.disconnect();
        }
        return result;
    }

    public InputStream openStream() {
        InputStream result = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection)u.openConnection();      // throws IOException
            // Only a 200 status returns a stream; any other status returns null and leaves the
            // connection for disconnect to close.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = connection.getInputStream();
            }
        } catch (MalformedURLException e) {
            Logging.Write("httpget", "MalformedURLException error");
            if (connection != null)
                connection.disconnect();
            connection = null;
        } catch (IOException e) {
            Logging.Write("httpget", "IOException error");
            if (connection != null)
                connection.disconnect();
            connection = null;
        }

        return result;
    }

    public void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }
}
