/* Stand-in for the HTTP client library the app imports (no registry serves it): only the members
 * RequestTask calls, doing real HTTP over java.net.HttpURLConnection. */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {
    InputStream getContent () throws IOException;

    void writeTo (OutputStream out) throws IOException;

    /** The Content-Type header value sent with the entity, or null. */
    String getContentType ();
}
