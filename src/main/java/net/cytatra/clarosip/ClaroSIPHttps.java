/*
 * Makes one blocking HTTP exchange. It builds a URL-encoded form from the credentials, posts it,
 * and parses a 200 body into a ResponseClaroSIP. The finally block disconnects the connection on
 * every exit path.
 */
package net.cytatra.clarosip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.global.GlobalApp;

/**
 * Asks the operator's provisioning service for an account's SIP settings.
 */
public class ClaroSIPHttps {

    /**
     * Posts username and password as a form to GlobalApp.PROVISIONING_URL. A refused login is an
     * HTTP error, thrown as an IOException.
     */
    public static ResponseClaroSIP getResponseClaroSIP(String username, String password) throws Exception {
        // The URL is read on each call, so a changed PROVISIONING_URL takes effect on the next
        // request.
        HttpURLConnection connection = (HttpURLConnection) new URL(GlobalApp.PROVISIONING_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Ten seconds each for connecting and for reading; a timeout throws out of this
            // method.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Encoding keeps "&" and "=" inside a password from splitting the form; for example,
            // a&b is sent as a%26b.
            String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // getResponseCode completes the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; until then the loop copies chunks of up to
            // 4096 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object makes the constructor throw JSONException.
            return new ResponseClaroSIP(body.toString("UTF-8"));
        } finally {
            // Runs after success and after every exception.
            connection.disconnect();
        }
    }
}
