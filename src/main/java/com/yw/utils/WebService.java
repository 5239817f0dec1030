/*
 * Posts form-encoded parameters to a named server method on a background thread and hands the text
 * reply to one listener on the main thread. SyncGet, despite its name, returns at once. It may
 * show a progress dialog, encodes the map, and starts a thread that calls post. The result is then
 * posted to the main looper, where the dialog is closed and the listener is called with the method
 * name and the caller's id.
 */
package com.yw.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebService {
    public interface WebServiceListener {
        void onWebServiceReceive(String method, int id, String result);
    }

    private Context mContext;
    /**
     * The caller's tag, returned untouched so one listener can tell several requests apart.
     */
    private int id;
    private String methodName;
    private boolean showLoading;
    /**
     * Stays null with the boolean constructor, so that dialog shows no message.
     */
    private String loadingText;
    private WebServiceListener mListener;
    private ProgressDialog mProgressDialog;

    public WebService(Context ctx, int id, boolean showLoading, String methodName) {
        this.mContext = ctx;
        this.id = id;
        this.showLoading = showLoading;
        this.methodName = methodName;
    }

    public WebService(Context ctx, int id, String loadingText, String methodName) {
        this(ctx, id, true, methodName);
        this.loadingText = loadingText;
    }

    public void addWebServiceListener(WebServiceListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.mListener = listener;
    }

    public void SyncGet(Map<String, Object> property) {
        // The dialog needs an Activity, so other contexts get no dialog even when showLoading is
        // true.
        if (showLoading && mContext instanceof Activity) {
            mProgressDialog = ProgressDialog.show(mContext, null, loadingText);
        }
        final String body = encode(property);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // A null result means post saw a non-200 status or an exception. The
                        // dialog still closes, but the listener gets no call, so callers hear
                        // nothing on failure.
                        if (result != null && mListener != null) {
                            mListener.onWebServiceReceive(methodName, id, result);
                        }
                    }
                });
            }
        }).start();
    }

    private static String encode(Map<String, Object> property) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : property.entrySet()) {
                // Joins pairs as key=value with &, each side URL-encoded as UTF-8: {"editType": 0}
                // gives editType=0, and a null value becomes the text null. HashMap order is not
                // fixed, so parameter order may vary.
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    private String post(String body) {
        HttpURLConnection conn = null;
        try {
            // The endpoint is Contents.Ip with the method name appended.
            conn = (HttpURLConnection) new URL(Contents.Ip + methodName).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            // Any status other than 200 yields null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            is.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (conn != null) conn.disconnect();
        }
    }
}
