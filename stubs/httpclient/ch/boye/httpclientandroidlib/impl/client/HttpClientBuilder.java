/* Stand-in for the HTTP client library the app imports (no registry serves it): only the members
 * RequestTask calls, doing real HTTP over java.net.HttpURLConnection. */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends each request over its own HttpURLConnection and returns the status with the whole body
 * already read into memory.
 */
public class HttpClientBuilder {
    public static HttpClientBuilder create () {
        return new HttpClientBuilder ();
    }

    public CloseableHttpClient build () {
        return new CloseableHttpClient () {
            public HttpResponse execute (HttpRequestBase request) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL (request.url).openConnection ();
                try {
                    connection.setRequestMethod (request.method);
                    for (Map.Entry<String, String> header : request.headers.entrySet ()) {
                        connection.setRequestProperty (header.getKey (), header.getValue ());
                    }
                    HttpEntity entity = request.getEntity ();
                    if (entity != null) {
                        connection.setDoOutput (true);
                        if (entity.getContentType () != null) {
                            connection.setRequestProperty ("Content-Type", entity.getContentType ());
                        }
                        OutputStream out = connection.getOutputStream ();
                        entity.writeTo (out);
                        out.close ();
                    }
                    int code = connection.getResponseCode ();
                    InputStream in = code >= 400 ? connection.getErrorStream () : connection.getInputStream ();
                    // Unlike the library, which streams the response entity from a pooled
                    // connection, this stub buffers the full body before returning.
                    ByteArrayOutputStream body = new ByteArrayOutputStream ();
                    if (in != null) {
                        byte [] buffer = new byte [8192];
                        for (int n; (n = in.read (buffer)) > 0; ) {
                            body.write (buffer, 0, n);
                        }
                        in.close ();
                    }
                    return new HttpResponse (new StatusLine (code, connection.getResponseMessage ()), body.toByteArray ());
                } finally {
                    connection.disconnect ();
                }
            }

            // Each request's connection is dropped when it ends, so there is nothing left to close.
            public void close () {
            }
        };
    }
}
