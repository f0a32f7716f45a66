/*
 * Downloads a URL's body as a UTF-8 string. A non-200 status and every other failure become
 * NetworkNotAvailableException, and the connection is disconnected on every path through the
 * finally block.
 */
package com.ixsaro.java.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.ixsaro.android.coreweatheralert.NetworkNotAvailableException;

/**
 * Fetches the body of a URL over HTTP.
 */
public class NetworkDataUtilities {

    /**
     * GETs the url, sending the Accept header when acceptHeader is not null, and returns the body.
     * @throws NetworkNotAvailableException on any failure to fetch it.
     */
    public static String getDataFromUrl(String url, String acceptHeader) throws NetworkNotAvailableException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 30 seconds, so a stalled connect or read ends in an exception
            // instead of blocking the caller without limit.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 counts as failure, including other 2xx codes. For example,
            // a 503 gives the message "HTTP 503 from " followed by the url.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new NetworkNotAvailableException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (NetworkNotAvailableException e) {
            throw e;
        } catch (Exception e) {
            // Other errors, such as a malformed URL, an I/O error or a timeout, become the same
            // exception type with the cause's toString as the message.
            throw new NetworkNotAvailableException(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
