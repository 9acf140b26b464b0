package br.com.calrezo.coletor.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole app, made from the application context so it outlives
 * the activity that asked for it first.
 */
public class FcmVolley {

    private static FcmVolley mInstance;
    private final RequestQueue mRequestQueue;

    private FcmVolley(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized FcmVolley getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FcmVolley(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
