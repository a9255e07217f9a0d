/*
 * Sends one POST with an empty body, its parameters all in the URL's query string, and reads the
 * whole reply as UTF-8 text; any failure in connecting, sending or reading is printed and turned
 * into a null result, so callers must check for null.
 */
package com.ixtavan.live.app.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCommon {

    /**
     * POSTs to the URL, whose query string carries the parameters, and returns the response body,
     * or null when the request fails.
     */
    public static String doPost(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            // Opening the output stream and closing it at once sends the POST with an empty body
            // before the reply is read.
            conn.getOutputStream().close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
