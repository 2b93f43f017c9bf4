/*
 * Shows a splash layout for a fixed delay, then opens MainActivity and finishes, while separately
 * fetching a device id and a push token and posting them to a registration endpoint. The AsyncTask
 * reads ANDROID_ID and an InstanceID token on a worker thread and stores them in its own fields.
 * onPostExecute then runs on the UI thread and queues a Volley POST whose form parameters read
 * those fields. The navigation timer and the registration do not wait on each other, so the splash
 * can finish before the POST is answered.
 */
package com.velrano.wmapp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.iid.InstanceID;
import com.velrano.wmapp.R;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Constant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SplashScreen extends FragmentActivity {

    /**
     * TAG labels the Volley request in the shared queue, while LOG_TAG names this class in log
     * output.
     */
    private final String TAG = Constant.TAG;
    private final String LOG_TAG = SplashScreen.class.getSimpleName();
    /**
     * Delay in milliseconds before MainActivity starts: 5000 ms is five seconds.
     */
    private static final int SCREEN_TIME = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Registers the device while the splash shows.
        new RegisterGCMService().execute();

        // The Handler is created on the main thread, so the runnable runs there after SCREEN_TIME;
        // finish() removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, MainActivity.class));
                finish();
            }
        }, SCREEN_TIME);
    }

    private class RegisterGCMService extends AsyncTask<String, String, String> {
        /**
         * Both values start as empty strings and are filled by doInBackground; if getToken throws,
         * token keeps its initial value and is still sent.
         */
        String token = "";
        String deviceID = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                // getToken blocks on network I/O, which is why it runs in doInBackground and not
                // in onCreate.
                token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, e.getLocalizedMessage());
                Toast.makeText(getApplicationContext(), "Can not registration GCM ID", Toast.LENGTH_SHORT).show();
            }

            // The return value is unused; token and deviceID reach onPostExecute through the
            // task's fields.
            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e(LOG_TAG, deviceID);
            // send GCM
            sendRegistrationToServer();
        }

        private void sendRegistrationToServer() {

            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://wmapp.example/WMApp/gcm_server/registration_user.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.d(LOG_TAG, response + " >>>>>>>>>>");

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(LOG_TAG, error.getLocalizedMessage() + "");
                }
            }) {
                // Volley calls getParams when it encodes the request body, so token and deviceID
                // are read at send time; the other six keys are always sent as the fixed string
                // "0".
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("regId", token);
                    params.put("deviceID", deviceID);
                    params.put("status", "0");
                    params.put("magnitudeMin", "0");
                    params.put("magnitudeMax", "0");
                    params.put("distance", "0");
                    params.put("latitude", "0");
                    params.put("longitude", "0");

                    return params;
                }
            };

            // Queued under TAG on the shared queue held by VolleySingleton; the response and error
            // listeners only log.
            VolleySingleton.getInstance().addToRequestQueue(stringRequest, TAG);
        }
    }
}
