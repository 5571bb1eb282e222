/*
 * Runs RequestTask against an HTTP server on the loopback address, which records each request body
 * and replies with the status and text a test chooses. A test sets status and answer, then runs a
 * task whose receiver copies the result into fields. It then checks which callback fired, the type
 * picked from the answer and the form fields sent.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RequestTask against a small HTTP endpoint: the multipart POST, the answer's parsing, the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {
    private HttpServer server;
    private int status = 200;
    private String answer = "";
    private String lastBody = "";

    private JSONObject gotObject;
    private String gotType;
    private String failedText;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before replying, so lastBody holds the complete multipart
            // form.
            in.transferTo(body);
            lastBody = body.toString(StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        // Points api.url at this server, and the body checks show the requests arrive here.
        // tearDown clears it again.
        System.setProperty("api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        // The username set here must appear in the posted form under api_username.
        Credentials.username = "user@example.com";
        Credentials.password = "secret";
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("api.url");
    }

    /**
     * Waits at most ten seconds for the task, then idles the main looper so that work posted
     * there, such as the receiver's calls, has run before the checks.
     */
    private void run(RequestTask task) throws Exception {
        task.execute();
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each callback only copies its arguments into fields. gotType stays null when only taskFailed
     * ran, and failedText stays null when only taskSucceeded ran.
     */
    private RequestTask newTask(String method) {
        return new RequestTask(new ResponseReceiver() {
            public void taskSucceeded(JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj) {
                gotObject = returnedObject;
                gotType = returnedType;
            }

            public void taskFailed(RequestTask task, String returnedText, boolean timeout) {
                failedText = returnedText;
            }
        }, method);
    }

    @Test
    public void successReachesTaskSucceededWithTheFirstArrayKey() throws Exception {
        // Only "servers" holds an array: "status" is text, "count" a number and "other" an object.
        // That makes "servers" the first array key and the expected type.
        answer = "{\"status\":\"success\",\"count\":2,\"servers\":[{\"server_name\":\"a\"}],\"other\":{}}";
        RequestTask task = newTask("getServersInfo");
        task.addParam("server_pop", 3);
        run(task);
        assertNull(failedText);
        assertEquals("servers", gotType);
        assertEquals("a", gotObject.getJSONArray("servers").getJSONObject(0).getString("server_name"));
        assertTrue(lastBody.contains("name=\"method\"") && lastBody.contains("getServersInfo"));
        assertTrue(lastBody.contains("name=\"api_username\"") && lastBody.contains("user@example.com"));
        assertTrue(lastBody.contains("name=\"server_pop\""));
    }

    @Test
    public void targetArrayPicksTheNamedKey() throws Exception {
        // "first" is an array that comes first, yet the type must be "rates", the named target.
        answer = "{\"status\":\"success\",\"first\":[1],\"rates\":[{\"a\":1}]}";
        RequestTask task = newTask("getTerminationRates");
        task.setTargetArray("rates");
        run(task);
        assertEquals("rates", gotType);
    }

    @Test
    public void non200ReachesTaskFailedWithTheStatusLine() throws Exception {
        // A 500 reply must send control to taskFailed, whose text has to contain the status code.
        status = 500;
        answer = "oops";
        run(newTask("getBalance"));
        assertNull(gotType);
        assertTrue(failedText, failedText.contains("500"));
    }
}
