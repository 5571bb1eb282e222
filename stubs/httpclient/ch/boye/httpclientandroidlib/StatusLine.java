/* Stand-in for the HTTP client library the app imports (no registry serves it): only the members
 * RequestTask calls, doing real HTTP over java.net.HttpURLConnection. */
package ch.boye.httpclientandroidlib;

public class StatusLine {
    private final int code;
    private final String reason;

    public StatusLine (int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getStatusCode () {
        return code;
    }

    @Override
    public String toString () {
        return "HTTP/1.1 " + code + (reason == null ? "" : " " + reason);
    }
}
