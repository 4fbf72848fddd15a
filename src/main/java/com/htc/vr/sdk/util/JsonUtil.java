package com.htc.vr.sdk.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * Read JSONObject From String
	 */

	public static JSONObject getJSONObjectFromString(String source) throws JSONException {
		if (null != source) {
			return new JSONObject(source);
		}

		return null;
	}

	/**
	 * Read JSONObject From Asset
	 */
	public static JSONObject getJSONObjectFromAsset(Context context, String path) {
		String content;
		// Returns null on any IO error or unparseable content instead of throwing.
		try (InputStream is = context.getAssets().open(path)) {

			// available() is taken as the full asset size, and a single read() fills the buffer.
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			content = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		try {
			return new JSONObject(content);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getJsonString(JSONObject jObj, String name, String defaultValue) throws JSONException {
		// A null object, an empty name or a missing key yields the default; a value of the wrong
		// type still throws JSONException.
		if ((null == jObj) || name.isEmpty() || !jObj.has(name))
			return defaultValue;

		return jObj.getString(name);
	}

	public static float getJsonFloat(JSONObject jObj, String name, float defaultValue) throws JSONException {
		if ((null == jObj) || name.isEmpty() || !jObj.has(name))
			return defaultValue;

		return (float) jObj.getDouble(name);
	}

	public static boolean getJsonBoolean(JSONObject jObj, String name, boolean defaultValue) throws JSONException {
		if ((null == jObj) || name.isEmpty() || !jObj.has(name))
			return defaultValue;

		return jObj.getBoolean(name);
	}

	public static int getJsonInt(JSONObject jObj, String name, int defaultValue) throws JSONException {
		if ((null == jObj) || name.isEmpty() || !jObj.has(name))
			return defaultValue;

		return jObj.getInt(name);
	}

	public static float getJsonFloatArray(JSONObject jObj, String name, int index, float defaultValue)
			throws JSONException {
		if ((null == jObj) || name.isEmpty() || (index < 0))
			return defaultValue;

		// Throws ClassCastException if the value is not an array.
		JSONArray array = (JSONArray) jObj.get(name);
		return (float) array.getDouble(index);
	}

	/**
	 * Returns null rather than an empty array when the object is null, the name is empty or the key
	 * is missing.
	 */
	public static float[] getJsonFloatArray(JSONObject jObj, String name) throws JSONException {
		if ((null == jObj) || name.isEmpty() || !jObj.has(name)) {
			return null;
		}

		JSONArray array = (JSONArray) jObj.get(name);

		float[] fArray = new float[array.length()];

		for (int i =0; i < array.length(); i++) {
			fArray[i] = (float) array.getDouble(i);
		}

		return fArray;
	}
}
