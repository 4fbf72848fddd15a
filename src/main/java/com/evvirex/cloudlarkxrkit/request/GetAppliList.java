/*
 * Requests one page of the application list and delivers it as AppListItem objects. The page
 * number and page size held on the instance go into the query, together with the product type from
 * CloudlarkManager. getAppliList and getAppliListSync differ only in the last flag passed to the
 * inherited get. onResponse parses the envelope, reports changed paging data through
 * onPageInfoChange, then delivers the list through onSuccess. It keeps the last PageInfo to detect
 * changes.
 */
package com.evvirex.cloudlarkxrkit.request;

import android.util.Log;

import com.evvirex.cloudlarkxrkit.CloudlarkManager;
import com.evvirex.cloudlarkxrkit.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetAppliList extends Base {
    public static int DEFAULT_PAGE_SIZE = 20;

    private static String TAG = "GetAppliList";
    private static String METHOD_GET_APPLIST =  "getAppliList";

    /**
     * Paging starts at page 1. Neither setter checks its value, which is sent exactly as given.
     */
    private int mPage = 1;
    private int mPageSize = DEFAULT_PAGE_SIZE;
    private Callback mCallback;

    /**
     * The last paging data reported to the callback. It starts as null, so the first PageInfo that
     * parses always triggers onPageInfoChange.
     */
    private PageInfo mPageInfo;

    public GetAppliList(Callback callback) {
        mCallback = callback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public int getPage() {
        return  mPage;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * If no builder is available, nothing is sent and no callback fires.
     */
    public void getAppliList() {
        final HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder != null) {
            builder.addPathSegment(METHOD_GET_APPLIST)
                    .addQueryParameter("prodType", CloudlarkManager.get().getAppType())
                    .addQueryParameter("page", String.valueOf(mPage))
                    .addQueryParameter("pageSize", String.valueOf(mPageSize));
            Utils.useAppKey(builder);

            get(builder.build(), METHOD_GET_APPLIST, null, false);
        }
    }

    /**
     * Builds the same URL as getAppliList; only the last argument to get is true instead of false.
     */
    public void getAppliListSync() {
        final HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder != null) {
            builder.addPathSegment(METHOD_GET_APPLIST)
                    .addQueryParameter("prodType", CloudlarkManager.get().getAppType())
                    .addQueryParameter("page", String.valueOf(mPage))
                    .addQueryParameter("pageSize", String.valueOf(mPageSize));
            Utils.useAppKey(builder);

            get(builder.build(), METHOD_GET_APPLIST, null, true);
        }
    }


    @Override
    public void onFailure(Call call, IOException exception) {
        Log.d(TAG, "call start appinfo failed." + exception.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(exception.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(TAG, "call start appinfo success." + call.request().url());
        // A failing status goes to onFail with text such as "getAppliList http request failed
        // 500". A successful reply with no body produces no callback.
        if (response.isSuccessful()) {
            final ResponseBody body = response.body();
            if (body != null) {
                onGetStartAppInfo(body.string());
            }
        } else {
            if (mCallback != null) {
                mCallback.onFail(METHOD_GET_APPLIST + " http request failed " + response.code());
            }
        }

    }


    private void onGetStartAppInfo(String responseString) {
        try {
            Result result = Result.fromJsonString(responseString);
            if (result.getCode() == Result.RESPONSE_OK) {
                // The paging fields and the list are read from the same result string. A PageInfo
                // that failed to parse, or that equals the stored one, is not reported. Because
                // equals skips total and navigatepageNums, a change in only those never fires
                // onPageInfoChange.
                PageInfo pageInfo = PageInfo.parseFromJsonString(result.getResult());
                if (pageInfo != null && !pageInfo.equals(mPageInfo)) {
                    mPageInfo = pageInfo;
                    if (mCallback != null) {
                        mCallback.onPageInfoChange(pageInfo);
                    }
                }
                // A missing or malformed list gives null here, and getListData turns that into an
                // empty list, so onSuccess still fires.
                JSONArray jsonArray = parseResult(result.getResult());
                if (mCallback != null) {
                    mCallback.onSuccess(getListData(jsonArray));
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(result.getMessage());
                }
            }
        } catch (org.json.JSONException e) {
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }


    /**
     * Entries that fail to parse are logged and skipped, so the list can be shorter than the
     * array; for example, an array of 3 with one bad entry gives 2 items.
     */
    private List<AppListItem> getListData(JSONArray jsonArray) {
        List<AppListItem> res = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    res.add(AppListItem.fromJson(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w(TAG, "parse list data failed: " + e);
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    private JSONArray parseResult(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getJSONArray("list");
        } catch (JSONException e) {
            Log.w(TAG, "CourseListItem parse from json failed:" + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When onPageInfoChange fires, it comes before onSuccess for the same reply.
     */
    public interface Callback {
        void onFail(String msg);

        void onSuccess(List<AppListItem> list);

        void onPageInfoChange(PageInfo pageInfo);
    }

}
