package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.CompressionUtils;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.Map;

/**
 * Posts encoded sensor data to the collector; any request that fails is kept in the local table
 * for a later resend.
 */
class KineticNetworkManager {

    private static final String KINETIC_SDK_URL = System.getProperty("kinetic.collector.url", "https://collector.example/v1/inflate/android");
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String CONTENT_TYPE_PLAIN = "text/plain";
    private static final String CONTENT_ENCODING_GZIP = "gzip";
    private static RequestQueue requestQueue;

    /**
     * Internal method for sending data to Kinetic server
     * This method will make the Kinetic Volley transfer a deflate compressed byte array as a body request
     *
     * @param context    context used for the request queue
     * @param stringData String-ified and CSV encoded sensors data
     */
    static void reportToTransponder(final Context context, final String stringData) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, KINETIC_SDK_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        KineticLogger.info(KineticNetworkManager.class, "OnResponse: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error, including error responses from the server, saves the unsent string
                // locally, subject to the roughly 100-row cap.
                KineticLogger.error(KineticNetworkManager.class, "OnErrorResponse:" + error.getMessage());
                KineticDBOpenHelper db = new KineticDBOpenHelper(context);
                db.saveMotion(stringData);
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // If compression throws, the body is sent empty rather than uncompressed.
                byte[] compressed = new byte[0];

                try {
                    // Body is zlib deflate data of the UTF-8 string, as produced by
                    // CompressionUtils.compress.
                    compressed = CompressionUtils.compress(stringData);
                } catch (IOException e) {
                    // there should be no situation of stringData being anything else than UTF-8 from our side
                }
                return compressed;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new ArrayMap<>();
                headers.put(CONTENT_TYPE, CONTENT_TYPE_PLAIN);
                headers.put(CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
                return headers;
            }
        };
        // One request queue, made on the first call, serves every later one.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }
}
