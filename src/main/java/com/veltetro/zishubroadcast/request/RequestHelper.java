/*
 * Posts form parameters to the app server through Volley and turns the JSON reply into the class
 * the caller names. The public constructor prefixes Conf.URL to the given path, adds a
 * verifysignature parameter, and supplies an error listener that shows a toast when the caller
 * passes null. parseNetworkResponse decodes the body with the charset from the headers, starts a
 * delayed action log after a status 2 reply to login or thirdLogin, and maps the body with Gson;
 * deliverResponse then passes the object to the caller's listener.
 */
package com.veltetro.zishubroadcast.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.veltetro.zishubroadcast.App;
import com.veltetro.zishubroadcast.business.common.ActionLog;
import com.veltetro.zishubroadcast.entity.Base;
import com.veltetro.zishubroadcast.entity.Conf;
import com.veltetro.zishubroadcast.util.AlertHelper;
import com.veltetro.zishubroadcast.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class RequestHelper<T> extends Request<T> {
    private Gson mGson;
    private Class<T> mClass;
    private final Response.Listener<T> mListener;
    private Map<String, String> mMap;
    /**
     * Holds the endpoint path, not the HTTP verb, which is always POST; parseNetworkResponse
     * compares it with Conf.login and Conf.thirdLogin.
     */
    String method;
    private RetryPolicy retryPolicy;

    private RequestHelper(int method, String url, Class<T> mClass, Response.Listener<T> mListener
            , Response.ErrorListener listener) {
        super(method, url, listener);
        this.mListener = mListener;
        mGson = new Gson();
        this.mClass = mClass;
        setRetryPolicy(getRetryPolicy());
        setShouldCache(false);
    }

    public RequestHelper(String method, Map<String, String> params, Class<T> mClass,
                         Response.Listener<T> mListener, Response.ErrorListener errorListener) {
        this(Method.POST, Conf.URL + method, mClass, mListener, errorListener == null ? (new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AlertHelper.showToast("请求失败,请检网络");
            }
        }) : errorListener);
        // Writes into the caller's map, so that map must be mutable and keeps the added key
        // afterwards.
        params.put("verifysignature", Utils.getSignature());
        mMap = params;
        this.method = method;
        // Only parameter names are logged; values may hold passwords or the signature
        Utils.log("url==" + method + "  params==" + mMap.keySet());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mMap;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Utils.log("method==" + method + " result==" + jsonString);

            // Parses the body once more as a raw Base just to read status; the log thread starts
            // only for status 2 on these two paths.
            if ((method.equals(Conf.login) || method.equals(Conf.thirdLogin))
                    && mGson.fromJson(jsonString, Base.class).status == 2) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The pause runs on a new thread so parsing is not held up; an
                            // interrupt skips the log call.
                            Thread.sleep(1000);
                            new ActionLog(App.appContext).actionLog(1010);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(runnable).start();
            }

            result = Response.success(
                    mGson.fromJson(jsonString, mClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    /**
     * 15000 ms timeout with one retry; DefaultRetryPolicy grows the timeout by the default
     * multiplier of 1, so the retry may wait 30000 ms and a silent server fails after about 45
     * seconds.
     */
    @Override
    public RetryPolicy getRetryPolicy() {
        // One policy a request, so that its retry count runs out.
        if (retryPolicy == null) retryPolicy = new DefaultRetryPolicy(15 * 1000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        return retryPolicy;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
