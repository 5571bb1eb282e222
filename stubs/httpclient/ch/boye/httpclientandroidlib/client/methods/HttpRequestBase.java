/* Stand-in for the HTTP client library the app imports (no registry serves it): only the members
 * RequestTask calls, doing real HTTP over java.net.HttpURLConnection. */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpRequestBase {
    public final String method;
    public final String url;
    public final Map<String, String> headers = new LinkedHashMap<String, String> ();
    protected HttpEntity entity = null;

    protected HttpRequestBase (String method, String url) {
        this.method = method;
        this.url = url;
    }

    public void setHeader (String name, String value) {
        headers.put (name, value);
    }

    public HttpEntity getEntity () {
        return entity;
    }
}
