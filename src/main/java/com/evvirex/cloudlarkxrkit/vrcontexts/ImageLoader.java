/*
 * Downloads one image from the configured server and decodes it into a Bitmap on a background
 * thread, reporting the outcome through a Callback. The path given to the constructor is appended
 * to the server address; START_LOGO_PATH and FOOTER_PATH are two such paths. Every instance
 * submits to the one shared single-thread EXECUTOR, so downloads run one at a time in the order
 * they were requested. Callbacks are invoked on that executor thread, not on the caller's thread.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.XrSystem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Shared by all instances, so one slow download delays every request queued after it.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static String START_LOGO_PATH = "/images/start_logo.png";
    public static String FOOTER_PATH = "/images/footer.png";

    public String path="";
    public interface Callback{
        void onSuccess(Bitmap startBitmap);
        void onError(String cause);
    }
    public Callback listener = null;
    public ImageLoader(String path){
        this.path = path;
    }
    public void load(Callback callback){
        // Only one listener is stored per instance; each request still answers the callback it
        // was given.
        this.listener = callback;
        // load returns at once; the callback fires later from this task.
        EXECUTOR.execute(()->{
            HttpURLConnection conn = null;
            try{
                Config config = XrSystem.getConfig();
                // Built from the configured server address over plain HTTP. The stored paths
                // already begin with '/'.
                URL url = new URL("http://"+config.serverIp+":"+config.serverPort+this.path);
                conn = (HttpURLConnection) url.openConnection();
                // Any status other than 200 goes to onError with the code appended, e.g. "Request
                // Failed.404".
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // decodeStream gives null when the body is not a decodable image, which is the
                    // branch below.
                    Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                    if (bitmap != null) {
                       if(callback != null){
                           callback.onSuccess(bitmap);
                       }
                    }else{
                        if(callback != null){
                            callback.onError("decode stream failed.");
                        }
                    }
                }else{
                    if(callback != null){
                        callback.onError("Request Failed."+conn.getResponseCode());
                    }
                }
            } catch (IOException e) {
                if(callback != null){
                    callback.onError(e.getLocalizedMessage());
                }
            }finally {
                // Runs on success, on error and after an exception.
                if(conn!= null)conn.disconnect();
            }

        });
    }
}
