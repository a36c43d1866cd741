/*
 * Performs a blocking HTTP GET: the given parameters are URL-encoded into a query string, the
 * status must be 200, and the body comes back as one string. Any other status raises an
 * IOException carrying the code and URL. Once a connection is open, the finally block disconnects
 * it whether reading succeeds or throws.
 */
package tw.com.beltetia.paymentsdk.https;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CustomHttpURLConnection {
    /** GETs url, with params (may be null) as its query string, and returns the body; throws on a failure. */
    public static String getByHttpURLConnection(String url, ContentValues params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                // The first pair gets '?' and each later one '&'. For example, params a=1 and b="x
                // y" give ?a=1&b=x+y, because URLEncoder encodes a space as '+'.
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(params.getAsString(key), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request. Any code other than 200 throws, including other
            // 2xx codes such as 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            // readLine strips line terminators, so a multi-line body comes back joined with no
            // newlines.
            for (String line; (line = reader.readLine()) != null; )
                body.append(line);
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
