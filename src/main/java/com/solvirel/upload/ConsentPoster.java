/*
 * Sends the stored consent history as a JSON object with a "consents" array, in a POST to the
 * configured consent server URL. The request uses Basic auth built from the api key and secret key
 * saved in ConsentStorage. The singleton owns one background thread, so uploads run one at a time
 * in order. Nothing is sent while SolviRel has no configuration or the history is empty. On an I/O
 * or JSON error the history is left in place and the error is only logged.
 */
package com.solvirel.upload;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.solvirel.SolviRel;
import com.solvirel.consent.core.ConsentStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the consent history to the consent server of the current configuration.
 */
public class ConsentPoster {

    private static final String TAG = "GS-ConsentPoster";

    /**
     * Created on first use; there is one instance, and so one upload thread, per process.
     */
    private static ConsentPoster instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so that two threads cannot create two posters, each with its own executor.
     */
    public static synchronized ConsentPoster getInstance() {
        if (instance == null) {
            instance = new ConsentPoster();
        }
        return instance;
    }

    private ConsentPoster() {
    }

    /**
     * The history is cleared on a 2xx answer only, and kept for the next send otherwise.
     */
    public void sendConsentsInBackground(Context ctx) {
        // The application context is taken because the queued task outlives the caller.
        final Context context = ctx.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, not when it is queued, so the latest configuration is
                // used.
                SolviRel.Configuration configuration = SolviRel.getConfiguration();
                JSONArray consents = ConsentStorage.getConsentList(context);
                if (configuration == null || consents.length() == 0) {
                    return;
                }

                try {
                    byte[] body = new JSONObject().put("consents", consents).toString().getBytes("UTF-8");
                    // Keys "key" and "secret" give the login "key:secret", which is then
                    // Base64-encoded after "Basic ".
                    String login = ConsentStorage.getApiKey(context) + ":" + ConsentStorage.getSecretKey(context);

                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            configuration.getConsentServerUrl()).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Authorization",
                            "Basic " + Base64.encodeToString(login.getBytes("UTF-8"), Base64.NO_WRAP));
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();

                    // Blocks until the server answers; the body has already been written and the
                    // stream closed.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Integer division maps 200 to 299 onto 2: 204 clears the history, while 304
                    // or 500 keep it.
                    if (code / 100 == 2) {
                        ConsentStorage.clearConsentList(context);
                    } else {
                        Log.d(TAG, "Consents not sent, the server answered " + code);
                    }
                }
                catch (IOException | JSONException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }
}
