/*
 * Asks the server for a room code and hands the result string to a callback. A callback given at
 * construction or to getRoomCode is stored and reused. Without one, each response is closed
 * unread.
 */
package com.evvirex.cloudlarkxrkit.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class RoomCode extends Base {

    private static String TAG = "RoomCode";
    private static String METHOD = "getRoomCode";

    public interface Callback {
        void onFail(String msg);
        void onSuccess(String code);
    }

    private Callback mCallback;

    public RoomCode(Callback callback) {
        mCallback = callback;
    }

    public RoomCode() {

    }

    /**
     * A null argument keeps the stored callback. No query parameters are added, and a null builder
     * means nothing is sent.
     */
    public void getRoomCode(Callback callback) {
        if (callback != null) {
            mCallback = callback;
        }
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder != null) {
            builder.addEncodedPathSegments(METHOD);
            get(builder.build(), METHOD, null, false);
        }
    }

    @Override
    public void onFailure(Call call, IOException ioException) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + ioException.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(ioException.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // With no callback, the response is closed before its status or body is looked at.
        if (mCallback == null) {
            Log.d(TAG, "start logo with out callback.");
            response.close();
            return;
        }
        // A status outside 2xx reports "http request failed" with the code, for example 503, and
        // closes the response.
        if (!response.isSuccessful()) {
            mCallback.onFail("http request failed " + response.code());
            response.close();
            return;
        }

            final ResponseBody body = response.body();
            if (body == null) {
                return;
            }

            final String responseString = body.string();
            try {
                Result result = Result.fromJsonString(responseString);
                // On success, the result string itself is the room code passed to onSuccess. A
                // non-OK code passes result.getMessage to onFail.
                if (result.getCode() == Result.RESPONSE_OK) {
                    if (mCallback != null) {
                        mCallback.onSuccess(result.getResult());
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onFail(result.getMessage());
                    }
                    return;
                }
            } catch (JSONException e) {
                Log.w(TAG, "parse response body failed." + responseString);
                if (mCallback != null) {
                    mCallback.onFail(e.getLocalizedMessage());
                }
                e.printStackTrace();
            }

    }
}
