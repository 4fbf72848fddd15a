/*
 * Builds and sends a request that asks the server how to join one application, then turns the
 * reply into a Config for the caller. Settings such as frame rate, bit rate, player mode, user
 * type, nickname, room code and task id are held on the instance, so they must be set before
 * getEnterAppliInfo or an enterApp overload is called. The URL starts from getServerUrl, gets the
 * method segment and query parameters, and is passed to the inherited get method. The reply
 * arrives through the onFailure and onResponse overrides. Every outcome goes to the single stored
 * Callback, which any non-null callback argument replaces.
 */
package com.evvirex.cloudlarkxrkit.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnterAppliInfo extends Base {
    private static String TAG = "RequestEnterAppliInfo";
    private static String METHOD_GET_ENTER_APPLIINFO = "getEnterAppliInfo";

    /**
     * These are the defaults until setCodeRate or setFrameRate accepts a positive value.
     * onResponse copies the current values into Config.bitrateKbps and Config.fps, so the Config
     * defaults of 5000 and 30 are always overwritten on that path.
     */
    public static int DEFAULT_CODERATE = 4000;
    public static int DEFAULT_FRAMERATE = 60;

    private int mCodeRate = DEFAULT_CODERATE;
    private int mFrameRate = DEFAULT_FRAMERATE;
    /**
     * Sent as the clientMac query parameter on every request. It stays empty when the
     * callback-only constructor is used.
     */
    private String mMacAddress = "";
    /**
     * Shared by all requests from this instance. A later non-null callback passed to
     * getEnterAppliInfo replaces it, and while it is null, results are only logged or dropped.
     */
    private Callback mCallback;
    private int mPlayerMode = 0;
    private int mUserType = 1;
    /**
     * These three values are sent only when non-empty, so an empty or null value leaves the
     * parameter out of the URL.
     */
    private String mRoomCode = "";
    private String mTaskId = "";
    private String mNickName = "";

    private EnterAppliInfo() {

    }

    public EnterAppliInfo(Callback callback) {
        mCallback = callback;
    }

    /**
     * Leaves mCallback null, so a callback must be given through enterApp(item, callback) or
     * getEnterAppliInfo before any result can be delivered.
     */
    public EnterAppliInfo(String macAddress) {
        mMacAddress = macAddress;
    }

    public EnterAppliInfo(Callback callback, String macAddress) {
        mCallback = callback;
        mMacAddress = macAddress;
    }

    /**
     * A zero or negative value is ignored with a warning and the previous rate stays; for example,
     * setCodeRate(0) right after construction keeps 4000.
     */
    public void setCodeRate(int codeRate) {
        if (codeRate > 0) {
            mCodeRate = codeRate;
        } else {
            Log.w(TAG, "coderate must positive");
        }
    }

    /**
     * Same rule as setCodeRate: setFrameRate(-1) keeps the current value, which is 60 by default.
     */
    public void setFrameRate(int frameRate) {
        if (frameRate > 0) {
            mFrameRate = frameRate;
        } else {
            Log.w(TAG, "frame rate must positve");
        }
    }

    public void setPlayerMode(int playerMode) {
        mPlayerMode = playerMode;
    }

    public void setUserType(int userType) {
        mUserType = userType;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setRoomCode(String roomCode) {
        mRoomCode = roomCode;
    }

    public void setTaskId(String taskId) {
        mTaskId = taskId;
    }

    /**
     * Passes a null callback, which keeps whatever callback is already stored.
     */
    public void enterApp(AppListItem item) {
        getEnterAppliInfo(item.getAppliId(), null);
    }

    public void enterApp(AppListItem item, Callback callback) {
        getEnterAppliInfo(item.getAppliId(), callback);
    }

    /**
     * The rates are applied before the request so that they reach the Config built from the reply.
     * Invalid rates are skipped and the stored ones are used instead.
     */
    public void enterApp(AppListItem item, int codeRate, int frameRate) {
        setCodeRate(codeRate);
        setFrameRate(frameRate);
        enterApp(item);
    }

    /**
     * The URL ends with getEnterAppliInfo and carries appliId, clientMac, playerMode and userType,
     * then the optional nickname, roomCode and taskId, and is then handed to Utils.useAppKey
     * before being sent.
     */
    public void getEnterAppliInfo(String appliId, Callback callback) {
        if (callback != null) {
            mCallback = callback;
        }
        final HttpUrl.Builder builder = getServerUrl().getBuilder();
        // A null builder means no request is sent and the callback is never called.
        if (builder != null) {
            builder.addPathSegment(METHOD_GET_ENTER_APPLIINFO)
                    .addQueryParameter("appliId", appliId)
                    .addQueryParameter("clientMac", mMacAddress)
                    .addQueryParameter("playerMode", String.valueOf(mPlayerMode))
                    .addQueryParameter("userType", String.valueOf(mUserType));
            if (mNickName != null && !mNickName.isEmpty()) {
                builder.addQueryParameter("nickname", mNickName);
            }
            if (mRoomCode != null && !mRoomCode.isEmpty()) {
                builder.addQueryParameter("roomCode", mRoomCode);
            }
            if (mTaskId != null && !mTaskId.isEmpty()) {
                builder.addQueryParameter("taskId", mTaskId);
            }
            // Runs after all query parameters are added and before both build calls, so the logged
            // URL matches the one that is sent.
            Utils.useAppKey(builder);
            Log.d(TAG, "enter appli url" + builder.build());
            get(builder.build(), METHOD_GET_ENTER_APPLIINFO, null, false);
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
        // A status outside 2xx reports, for example, "getEnterAppliInfo http request failed 404"
        // and closes the response before returning.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(METHOD_GET_ENTER_APPLIINFO + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        // With no body, the method returns without calling the callback.
        if (body == null) {
            return;
        }
        // The body is read once into this string, and both the log line and the parsing use this
        // copy.
        final String responseString = body.string();
        Log.d(TAG, "enter appli info " + responseString);
        try {
            // The outer envelope is parsed first. A JSON error here goes to the outer catch, and a
            // non-OK code sends result.getMessage to onFail.
            Result result = Result.fromJsonString(responseString);
            if (result.getCode() == Result.RESPONSE_OK) {
                String ret = result.getResult();
                try {
                    // The result string is a second JSON object. appServer, appPort, appliId,
                    // taskId and initWinSize are required: if any is missing, getString or getInt
                    // throws a JSONException and onFail gets its message. The remaining keys use
                    // opt reads with defaults.
                    JSONObject jsonObject = new JSONObject(ret);
                    String appServer = jsonObject.getString("appServer");
                    String appPort = jsonObject.getString("appPort");
                    // required fields, read only to validate the response
                    jsonObject.getString("appliId");
                    String taskId = jsonObject.getString("taskId");
                    jsonObject.getInt("initWinSize");
                    String preferPubOutIp = jsonObject.optString("preferPubOutIp");
                    int noOperationTimeout = jsonObject.optInt("noOperationTimeout");
                    int wsProxy = jsonObject.optInt("wsProxy");
                    // appPort arrives as a string and is converted here; for example, "10002"
                    // becomes 10002.
                    int port = Integer.parseInt(appPort);
                    int wmValue = jsonObject.optInt("wm", 0);
                    int playerModeV = jsonObject.optInt("playerMode", 0);
                    int userTypeV = jsonObject.optInt("userType", 0);
                    String roomCodeV = jsonObject.optString("roomCode", "");
                    String bgColor = jsonObject.optString("bgColor", "000");
                    int useGamepadV = jsonObject.optInt("useGamepad", 0);
                    // Only the value 1 turns the gamepad on; 0, 2 or a missing key all give false.
                    boolean useGamepad = useGamepadV == 1;
                    EnterAppliInfo.Config config = new EnterAppliInfo.Config();
                    config.appServer = appServer;
                    config.appPort = port;
                    config.taskId = taskId;
                    config.preferPubOutIp = preferPubOutIp;
                    // The rates come from this instance's settings, not from the reply.
                    config.fps = mFrameRate;
                    config.bitrateKbps = mCodeRate;
                    config.noOperationTimeout = noOperationTimeout;
                    config.wsProxy = wsProxy;
                    config.wm = wmValue;
                    config.playerMode = playerModeV;
                    config.userType = userTypeV;
                    config.nickname = mNickName;
                    // A room code sent as the literal text null becomes an empty string; any other
                    // value is kept as it is.
                    config.roomCode = "null".equals(roomCodeV) ? "" : roomCodeV;
                    // The color is stored with a leading hash: ffffff becomes #ffffff, and the
                    // default 000 becomes #000. Only an empty value stays empty.
                    config.bgColor = bgColor.isEmpty() ? "" : "#" + bgColor;
                    // Web server host, port and security flag come from the configured server URL
                    // rather than from the reply.
                    HttpUrl httpUrl = getServerUrl().getUrl();
                    config.webServerIp = httpUrl.host();
                    config.webServerPort = httpUrl.port();
                    config.useSecurityProtocol = getServerUrl().useSecurityProtocol();
                    config.useGamepad = useGamepad;
                    if (mCallback != null) {
                        mCallback.onSuccess(config);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mCallback != null) {
                        mCallback.onFail(e.getMessage());
                    }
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

    /**
     * At most one of these is called per request. Neither is called when no builder is available,
     * when the reply has no body, or when no callback is stored.
     */
    public interface Callback {
        void onFail(String msg);

        void onSuccess(Config config);
    }

    /**
     * A holder for connection settings, filled by onResponse and handed to Callback.onSuccess. Its
     * fields are public and mutable, and it can be written to and rebuilt from an Android Parcel.
     */
    public static class Config implements android.os.Parcelable {
        public String taskId = "";
        public String appServer = "";
        public int appPort = 0;
        public String preferPubOutIp = "";
        /**
         * These defaults apply only to a Config built directly; onResponse replaces both with the
         * request's rates.
         */
        public int bitrateKbps = 5000;
        public int fps = 30;
        public int noOperationTimeout = 0;
        public int wsProxy = 0;
        public boolean useSecurityProtocol = false;
        public String webServerIp = "";
        public int webServerPort = 0;
        public int wm = 0;
        public int playerMode = 0;
        public int userType = 1;
        public String nickname = "";
        public String roomCode = "";
        public String bgColor = "";
        public boolean useGamepad = false;

        /**
         * Static and never written to the Parcel, so it is shared by all instances and is not part
         * of clone or toString.
         */
        public static String name = "rtcparams";

        @Override
        public EnterAppliInfo.Config clone() {
            EnterAppliInfo.Config ret = new EnterAppliInfo.Config();
            ret.taskId = taskId;
            ret.appServer = appServer;
            ret.appPort = appPort;
            ret.preferPubOutIp = preferPubOutIp;
            ret.bitrateKbps = bitrateKbps;
            ret.fps = fps;
            ret.noOperationTimeout = noOperationTimeout;
            ret.wsProxy = wsProxy;
            ret.useSecurityProtocol = useSecurityProtocol;
            ret.webServerIp = webServerIp;
            ret.webServerPort = webServerPort;
            ret.wm = wm;
            ret.playerMode = playerMode;
            ret.userType = userType;
            ret.nickname = nickname;
            ret.roomCode = roomCode;
            ret.bgColor = bgColor;
            ret.useGamepad = useGamepad;
            return ret;
        }

        @Override
        public String toString() {
            return "Config{" +
                    "taskId='" + taskId + '\'' +
                    ", appServer='" + appServer + '\'' +
                    ", appPort=" + appPort +
                    ", preferPubOutIp='" + preferPubOutIp + '\'' +
                    ", bitrateKbps=" + bitrateKbps +
                    ", fps=" + fps +
                    ", noOperationTimeout=" + noOperationTimeout +
                    ", wsProxy=" + wsProxy +
                    ", webServerIp='" + webServerIp + '\'' +
                    ", webServerPort=" + webServerPort +
                    ", wm=" + wm +
                    ", playerMode=" + playerMode +
                    ", userType=" + userType +
                    ", nickname='" + nickname + '\'' +
                    ", roomCode='" + roomCode + '\'' +
                    ", bgColor='" + bgColor + '\'' +
                    ", useGamepad='" + useGamepad + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(taskId);
            dest.writeString(appServer);
            dest.writeInt(appPort);
            dest.writeInt(fps);
            dest.writeInt(bitrateKbps);
            dest.writeString(preferPubOutIp);
            dest.writeInt(noOperationTimeout);
            dest.writeInt(wsProxy);
            // Booleans are written as ints, 1 for true and 0 for false. The reader treats any
            // non-zero int as true.
            dest.writeInt(useSecurityProtocol ? 1 : 0);
            dest.writeString(webServerIp);
            dest.writeInt(webServerPort);
            dest.writeInt(wm);
            dest.writeInt(playerMode);
            dest.writeInt(userType);
            dest.writeString(nickname);
            dest.writeString(roomCode);
            dest.writeString(bgColor);
            dest.writeInt(useGamepad ? 1: 0);
        }

        /**
         * Rebuilds a Config by reading values in exactly the order writeToParcel wrote them.
         */
        public static final android.os.Parcelable.Creator<EnterAppliInfo.Config> CREATOR = new android.os.Parcelable.Creator<EnterAppliInfo.Config>() {
            @Override
            public EnterAppliInfo.Config createFromParcel(Parcel in) {
                EnterAppliInfo.Config ret = new EnterAppliInfo.Config();
                ret.taskId = in.readString();
                ret.appServer = in.readString();
                ret.appPort = in.readInt();
                ret.fps = in.readInt();
                ret.bitrateKbps = in.readInt();
                ret.preferPubOutIp = in.readString();
                ret.noOperationTimeout = in.readInt();
                ret.wsProxy = in.readInt();
                ret.useSecurityProtocol = in.readInt() != 0;
                ret.webServerIp = in.readString();
                ret.webServerPort = in.readInt();
                ret.wm = in.readInt();
                ret.playerMode = in.readInt();
                ret.userType = in.readInt();
                ret.nickname = in.readString();
                ret.roomCode = in.readString();
                ret.bgColor = in.readString();
                ret.useGamepad = in.readInt() != 0;
                return ret;
            }

            @Override
            public EnterAppliInfo.Config[] newArray(int i) {
                return new EnterAppliInfo.Config[i];
            }
        };
    }

}
