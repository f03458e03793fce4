/*
 * Sends JSON requests over HTTP through one shared Volley queue. get appends a query string to the
 * endpoint. post sends a JSON body through VolleyJsonRequest. Each call returns at once, and
 * results arrive later at the supplied listener or error listener.
 */
package com.dalrelix.wralweather.repository;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class Repo {
    private static Repo instance;
    RequestQueue requestQueue;
    private Repo(Context context){
        // Volley.newRequestQueue creates and starts the queue, so requests run as soon as they are
        // added.
        requestQueue = Volley.newRequestQueue(context);
    }
    /**
     * The first caller's context creates the queue; contexts passed on later calls are ignored.
     */
    public static Repo getInstance(Context context){
        if(instance==null)
            instance = new Repo(context);
        return instance;
    }
    public void get(String API,String params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        if(requestQueue!=null){
            // Params are joined as given, so they must already be URL-encoded. An empty string
            // leaves a trailing "?" on the URL.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(API+"?"+params,listener,errorListener);
            requestQueue.add(jsonObjectRequest);
        }
    }
    public void post(String API,JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        if(requestQueue!=null){
            VolleyJsonRequest jsonObjectRequest = new VolleyJsonRequest(Request.Method.POST,API,jsonObject,listener,errorListener);
            requestQueue.add(jsonObjectRequest);
        }
    }

}
