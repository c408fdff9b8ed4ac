/*
 * Points the SDK's consent server URL at a local HTTP server on a free port and checks
 * ConsentPoster end to end. On a 200, the posted history carries the Basic credentials and the
 * latest entry, and is then cleared. On a 500, the history stays. The handler records each
 * Authorization header and "consents" array in thread-safe lists, because requests arrive on
 * server threads while the test thread reads them. The status field chooses each answer.
 */
package com.solvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solvirel.consent.SolviRelConsent;
import com.solvirel.consent.core.ConsentStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConsentPosterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private final List<JSONArray> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * HTTP code the handler answers with; each test sets it as its first step.
     */
    private int status;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Port 0 lets the system pick a free port, read back below through getAddress for the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads until -1 so the whole JSON body is in hand before it is parsed.
            for (int b = in.read(); b != -1; b = in.read()) {
                body.write(b);
            }
            logins.add(exchange.getRequestHeaders().getFirst("Authorization"));
            try {
                received.add(new JSONObject(body.toString("UTF-8")).getJSONArray("consents"));
            } catch (JSONException e) {
                // Wrapped in IOException because that is the only checked exception the handler
                // may throw.
                throw new IOException(e);
            }
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        SolviRel.initializeWithConfiguration(app, new SolviRel.Configuration().setApiKey("key").setSecretKey("secret")
                .setConsentServerUrl("http://localhost:" + server.getAddress().getPort() + "/consents"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void historyIsPostedWithKeysAndCleared() throws Exception {
        status = 200;
        // The first-launch entry written by the start in setUp is uploaded and cleared before the
        // test's own change.
        assertTrue(TestSupport.await(historySize(0)));
        SolviRelConsent.setConsents(app, true, false);

        // setConsents adds an entry that is uploaded again; reaching size 0 means the poster saw a
        // 2xx answer and cleared it.
        assertTrue(TestSupport.await(historySize(0)));
        // The last request is the one that carried the setConsents entry.
        int last = received.size() - 1;
        // key:secret in Base64
        assertEquals("Basic a2V5OnNlY3JldA==", logins.get(last));
        JSONObject consents = received.get(last).getJSONObject(0).getJSONObject("consents");
        // Purposes travel as the strings "1" and "0", not as JSON booleans.
        assertEquals("1", consents.getString("advertising"));
        assertEquals("0", consents.getString("analytics"));
    }

    @Test
    public void historyStaysWhenServerFails() throws Exception {
        status = 500;
        // Waits for the poster's log line ending in the status code, which is written only on a
        // non-2xx answer.
        assertTrue(TestSupport.await(() -> ShadowLog.getLogsForTag("GS-ConsentPoster").stream()
                .anyMatch(log -> log.msg.endsWith(" 500"))));
        // Only the first-launch entry remains, kept because the server refused it.
        assertEquals(1, ConsentStorage.getConsentList(app).length());
    }

    private Callable<Boolean> historySize(int size) {
        return () -> ConsentStorage.getConsentList(app).length() == size;
    }
}
