/*
 * Drives the login screen and checks the text it shows. serve starts a server on the loopback
 * address, records the form fields of each request into form, answers with a fixed status, and
 * points LoginClient's static base URL at that server. login fills in both fields, clicks the
 * button, and polls the main looper until the result view has text. tearDown stops the server and
 * puts the URL back, so each test starts with no server set.
 */
package com.oplus.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.oplus.powermonitor.tools.LoginClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class EmployeeLoginActivityTest {
    private HttpServer server;
    /** The form fields of the last login the server got. */
    private final Map<String, String> form = new ConcurrentHashMap<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The field is static and outlives the test; without this reset, a later test would still
        // post to the stopped server.
        ReflectionHelpers.setStaticField(LoginClient.class, "baseUrl", "");
    }

    /** A login server on the loopback address that answers every login with the given status. */
    private void serve(int status) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                // The body is split on & and = before decoding, so an & or + in the password
                // arrives whole only if the client encoded it. A pair with no = is stored with an
                // empty value.
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        ReflectionHelpers.setStaticField(LoginClient.class, "baseUrl",
                "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/login");
    }

    /** Logs in on the screen and gives what it shows. */
    private static String login(EmployeeLoginActivity activity, String username, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        TextView result = activity.findViewById(R.id.login_result);

        activity.findViewById(R.id.login).performClick();
        // The loop sleeps, then idles the main looper, so that a result posted back to it gets
        // shown. It gives up after 100 rounds of 50 ms, 5 s in all, and returns whatever is shown
        // then, which may be empty.
        for (int i = 0; i < 100 && result.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }

    @Test
    public void loginWithoutAServerShowsTheFailure() throws Exception {
        EmployeeLoginActivity activity = Robolectric.buildActivity(EmployeeLoginActivity.class).setup().get();
        // With no server set, the screen is expected to show the failure text with 404.
        assertEquals(activity.getString(R.string.login_failed, 404), login(activity, "80012345", "secret"));
    }

    @Test
    public void aServerErrorIsShownWithItsOwnCode() throws Exception {
        serve(500);
        EmployeeLoginActivity activity = Robolectric.buildActivity(EmployeeLoginActivity.class).setup().get();
        assertEquals(activity.getString(R.string.login_failed, 500), login(activity, "80012345", "secret"));
    }

    @Test
    public void aPasswordWithFormCharactersReachesTheServerIntact() throws Exception {
        serve(200);
        EmployeeLoginActivity activity = Robolectric.buildActivity(EmployeeLoginActivity.class).setup().get();
        assertEquals(activity.getString(R.string.login_success), login(activity, "80012345", "p&ss+word"));
        // The server decoded the same password it was sent, so & and + were encoded on the way.
        assertEquals("p&ss+word", form.get("password"));
    }
}
