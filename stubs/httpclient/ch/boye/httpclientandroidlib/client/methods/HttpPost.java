/* Stand-in for the HTTP client library the app imports (no registry serves it): only the members
 * RequestTask calls, doing real HTTP over java.net.HttpURLConnection. */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

public class HttpPost extends HttpRequestBase {
    public HttpPost (String url) {
        super ("POST", url);
    }

    public void setEntity (HttpEntity entity) {
        this.entity = entity;
    }
}
