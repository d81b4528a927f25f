/*
 * Performs HTTP GET requests for one URL, either reading the whole body into a string or handing
 * out the raw stream. execute fills the buffer that content() reads. openStream leaves the
 * connection open in the shared connection field until closeStream disconnects it. sha1Hash is a
 * separate static helper.
 */
package de.pelnevan.comuniodroid.compat;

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

public class HttpGet {
	private final String url;
	private final String charset;
	private StringBuilder content = null;

	private HttpURLConnection connection = null;
	final private static char[] hexDigits = "0123456789abcdef".toCharArray();

	public HttpGet(String url) {
		this.url = url;
		// An empty charset makes execute decode with the platform default.
		this.charset = "";
	}

	public HttpGet(String url, String charset) {
		this.url = url;
		this.charset = charset;
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first: -1 masks to 255 and gives
	 * "ff", and 10 gives "0a".
	 */
	private static String toHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexDigits[v >>> 4];
			hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String sha1Hash(String _toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = _toHash.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();
			hash = toHex(bytes);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Logging.Write("httpget", "exception");
		}
		// Returns 40 hex characters for the 20-byte SHA-1 digest, or null if the algorithm or
		// encoding is unavailable.
		return hash;
	}

	public void closeStream() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	public int execute() {
		int status = 0;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();

			BufferedReader reader;
			// HttpURLConnection throws from getInputStream for error statuses such as 404, so
			// those responses land in the IOException branch and execute returns 0 rather than the
			// code.
			if (charset.length() > 0) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
			} else {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}

			content = new StringBuilder();

			status = connection.getResponseCode();

			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are appended without separators, so line breaks in the body are lost;
					// a read error keeps the text read so far.
					content.append(line);
				}
			} catch (IOException ex) {
				Logging.Write("httpget", ex.getMessage());
			}
		} catch (MalformedURLException ex) {
			Logging.Write("httpget", "MalformedURLException error");
		} catch (IOException ex) {
			Logging.Write("httpget", "IOException error");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return status;
	}

	public String content() {
		if (content == null) {
			return "";
		}
		return content.toString();
	}

	public InputStream openStream() {
		InputStream stream = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();

			// Only a 200 response yields a stream. Otherwise null is returned while the connection
			// stays stored, so callers should call closeStream in every case.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				stream = connection.getInputStream();
			}
		} catch (MalformedURLException ex) {
			Logging.Write("httpget", "MalformedURLException error");
			if (connection != null) {
				connection.disconnect();
			}
			connection = null;
		} catch (IOException ex) {
			Logging.Write("httpget", "IOException error");
			if (connection != null) {
				connection.disconnect();
			}
			connection = null;
		}
		return stream;
	}
}
