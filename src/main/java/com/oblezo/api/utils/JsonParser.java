/*
 * Base for turning org.json values into objects of type T. Subclasses supply parseObject, and the
 * two parse methods handle null and array input around it.
 */
package com.oblezo.api.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonParser<T> {
	public final T parse(JSONObject jObject) {
		// Null input gives null without calling parseObject.
		return jObject == null ? null : parseObject(jObject);
	}

	public final ArrayList<T> parse(JSONArray jArray) {
		ArrayList<T> resultArray = null;
		if (jArray == null) {
			// A null array gives an empty list, never null.
			resultArray = new ArrayList<T>(0);
		} else {
			int arrayLength = jArray.length();
			resultArray = new ArrayList<T>(arrayLength);
			for (int i = 0; i < arrayLength; i++) {
				// Non-object entries, and objects that parseObject maps to null, are skipped, so
				// the list can be shorter than the array.
				JSONObject jObject = jArray.optJSONObject(i);
				if (jObject != null) {
					T obj = parseObject(jObject);
					if (obj!=null)
						resultArray.add(obj);
				}
			}
		}
		return resultArray;
	}

	protected abstract T parseObject(JSONObject jObject);
}
