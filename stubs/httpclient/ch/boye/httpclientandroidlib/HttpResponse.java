/* Stand-in for the HTTP client library the app imports (no registry serves it): only the members
 * RequestTask calls, doing real HTTP over java.net.HttpURLConnection. */
package ch.boye.httpclientandroidlib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpResponse {
    private final StatusLine statusLine;
    private final byte [] body;

    public HttpResponse (StatusLine statusLine, byte [] body) {
        this.statusLine = statusLine;
        this.body = body;
    }

    public StatusLine getStatusLine () {
        return statusLine;
    }

    public HttpEntity getEntity () {
        return new HttpEntity () {
            public InputStream getContent () {
                return new ByteArrayInputStream (body);
            }

            public void writeTo (OutputStream out) throws java.io.IOException {
                out.write (body);
            }

            public String getContentType () {
                return null;
            }
        };
    }
}
