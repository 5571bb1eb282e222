/* Stand-in for the HTTP client library the app imports (no registry serves it): only the members
 * RequestTask calls, doing real HTTP over java.net.HttpURLConnection. */
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.NameValuePair;

public class BasicNameValuePair implements NameValuePair {
    public BasicNameValuePair (String name, String value) {
    }
}
