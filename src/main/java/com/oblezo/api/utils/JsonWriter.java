/*
 * Base for turning objects of type T into org.json values. Subclasses supply writeObject, and the
 * public methods add null handling and swallow JSONException.
 */
package com.oblezo.api.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonWriter<T> {
	public final String writeString(T object) {
		JSONObject jObject = write(object);
		// A null or failed object becomes an empty string rather than "null".
		return jObject == null ? "" : jObject.toString();
	}

	public final String writeString(ArrayList<T> list) {
		JSONArray jArray = write(list);
		return jArray == null ? "" : jArray.toString();
	}

	public final JSONObject write(T object) {
		JSONObject jObject = null;
		if (object != null) {
			try {
				jObject = writeObject(object);
			} catch (JSONException e) {
			}
		}
		return jObject;
	}
	
	public final JSONArray write(ArrayList<T> list) {
		JSONArray jArray = null;
		// Null and empty lists both give null, so writeString(list) returns "" rather than "[]".
		if (list != null && !list.isEmpty()) {
			jArray = new JSONArray();
			for (T object : list) {
				JSONObject jObject;
				try {
					// An item whose writeObject throws is left out, so the array can be shorter
					// than the list.
					jObject = writeObject(object);
					jArray.put(jObject);
				} catch (JSONException e) {
				}
			}
		}
		return jArray;
	}

	protected abstract JSONObject writeObject(T object) throws JSONException;
}
