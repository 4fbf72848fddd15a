/*
 * Holds the paging metadata returned with a list reply and compares two such records. An instance
 * can only be created by parseFromJsonString. It reads nineteen keys with strict getters and
 * returns null if any key is missing or cannot be read as the expected type, so a returned
 * PageInfo has every field set. The getters expose the parsed values, and equals and hashCode let
 * a caller tell whether the paging state changed between two replies.
 */
package com.evvirex.cloudlarkxrkit.request;

import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {
    private static String TAG = "PageInfo";

    private int mPageNum;
    private int mPageSize;
    private int mSize;
    private int mStartRow;
    private int mEndRow;
    /**
     * Kept as a string. getString coerces a numeric total to its text, so 42 becomes "42".
     */
    private String mTotal;
    private int mPages;
    private int mPrePage;
    private int mNextPage;
    private boolean mIsFirstPage;
    private boolean mIsLastPage;
    private boolean mHasPreviousPage;
    private boolean mHasNextPage;
    private int mNavigatePages;
    /**
     * The JSONArray from the reply, held as is; getNavigatepageNums returns this same object.
     */
    private JSONArray mNavigatepageNums;
    private int mNavigateFirstPage;
    private int mNavigateLastPage;
    private int mFirstPage;
    private int mLastPage;

    /**
     * Any JSONException, including one from text that is not valid JSON, is logged and turned into
     * a null result instead of being thrown, so callers must handle null.
     */
    public static PageInfo parseFromJsonString(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            PageInfo pageInfo = new PageInfo();
            pageInfo.mPageNum = jsonObject.getInt("pageNum");
            pageInfo.mPageSize = jsonObject.getInt("pageSize");
            pageInfo.mSize = jsonObject.getInt("size");
            pageInfo.mStartRow = jsonObject.getInt("startRow");
            pageInfo.mEndRow = jsonObject.getInt("endRow");
            pageInfo.mTotal = jsonObject.getString("total");
            pageInfo.mPages = jsonObject.getInt("pages");
            pageInfo.mPrePage = jsonObject.getInt("prePage");
            pageInfo.mNextPage = jsonObject.getInt("nextPage");
            pageInfo.mIsFirstPage = jsonObject.getBoolean("isFirstPage");
            pageInfo.mIsLastPage = jsonObject.getBoolean("isLastPage");
            pageInfo.mHasPreviousPage = jsonObject.getBoolean("hasPreviousPage");
            pageInfo.mHasNextPage = jsonObject.getBoolean("hasNextPage");
            pageInfo.mNavigatePages = jsonObject.getInt("navigatePages");
            pageInfo.mNavigatepageNums = jsonObject.getJSONArray("navigatepageNums");
            pageInfo.mNavigateFirstPage = jsonObject.getInt("navigateFirstPage");
            pageInfo.mNavigateLastPage = jsonObject.getInt("navigateLastPage");
            pageInfo.mLastPage = jsonObject.getInt("lastPage");
            pageInfo.mFirstPage = jsonObject.getInt("firstPage");
            return pageInfo;
        } catch (JSONException e) {
            Log.w(TAG, "page info parse failed." + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Private, so instances exist only through parseFromJsonString.
     */
    private PageInfo() {

    }

    public int getPageNum() {
        return mPageNum;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public int getSize() {
        return mSize;
    }

    public int getStartRow() {
        return mStartRow;
    }

    public int getEndRow() {
        return mEndRow;
    }

    public String getTotal() {
        return mTotal;
    }

    public int getPages() {
        return mPages;
    }

    public int getPrePage() {
        return mPrePage;
    }

    public int getNextPage() {
        return mNextPage;
    }

    public boolean isFirstPage() {
        return mIsFirstPage;
    }

    public boolean isLastPage() {
        return mIsLastPage;
    }

    public boolean hasPreviousPage() {
        return mHasPreviousPage;
    }

    public boolean hasNextPage() {
        return mHasNextPage;
    }

    public int getNavigatePages() {
        return mNavigatePages;
    }

    /**
     * Returns the internal array itself, so changes the caller makes to it appear in this
     * PageInfo.
     */
    public JSONArray getNavigatepageNums() {
        return mNavigatepageNums;
    }

    public int getNavigateFirstPage() {
        return mNavigateFirstPage;
    }

    public int getNavigateLastPage() {
        return mNavigateLastPage;
    }

    public int getFirstPage() {
        return mFirstPage;
    }

    public int getLastPage() {
        return mLastPage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageInfo pageInfo = (PageInfo) o;
        return mPageNum == pageInfo.mPageNum &&
                mPageSize == pageInfo.mPageSize &&
                mSize == pageInfo.mSize &&
                mStartRow == pageInfo.mStartRow &&
                mEndRow == pageInfo.mEndRow &&
                mPages == pageInfo.mPages &&
                mPrePage == pageInfo.mPrePage &&
                mNextPage == pageInfo.mNextPage &&
                mIsFirstPage == pageInfo.mIsFirstPage &&
                mIsLastPage == pageInfo.mIsLastPage &&
                mHasPreviousPage == pageInfo.mHasPreviousPage &&
                mHasNextPage == pageInfo.mHasNextPage &&
                mNavigatePages == pageInfo.mNavigatePages &&
                mNavigateFirstPage == pageInfo.mNavigateFirstPage &&
                mNavigateLastPage == pageInfo.mNavigateLastPage &&
                mFirstPage == pageInfo.mFirstPage &&
                mLastPage == pageInfo.mLastPage;
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields that equals compares, so equal objects have equal hash
        // codes.
        return Objects.hash(mPageNum, mPageSize, mSize, mStartRow, mEndRow, mPages, mPrePage, mNextPage, mIsFirstPage, mIsLastPage, mHasPreviousPage, mHasNextPage, mNavigatePages, mNavigateFirstPage, mNavigateLastPage, mFirstPage, mLastPage);
    }
}
