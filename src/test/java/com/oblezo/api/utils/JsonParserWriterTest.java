/*
 * Checks JsonParser and JsonWriter through small anonymous subclasses. The parser returns only
 * array items that are JSON objects and whose parseObject result is not null. A null array gives
 * an empty list, and a null object gives null. The writer skips items whose writeObject throws. An
 * empty list gives "" from writeString and null from write, and a single failing or null item
 * gives "".
 */
package com.oblezo.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class JsonParserWriterTest {
	/** Parses "name", and gives null for an object without one. */
	private final JsonParser<String> mParser = new JsonParser<String>() {
		@Override
		protected String parseObject(JSONObject jObject) {
			// optString with a null fallback makes {} parse to null, which the parser then drops.
			return jObject.optString("name", null);
		}
	};

	/** Writes "name", and throws for the name "bad". */
	private final JsonWriter<String> mWriter = new JsonWriter<String>() {
		@Override
		protected JSONObject writeObject(String object) throws JSONException {
			if ("bad".equals(object))
				throw new JSONException("bad");
			return new JSONObject().put("name", object);
		}
	};

	@Test
	public void parserSkipsWhatIsNoObjectOrParsesToNull() throws JSONException {
		JSONArray array = new JSONArray("[{\"name\":\"a\"}, 5, \"text\", {}, {\"name\":\"b\"}]");
		// Here 5 and "text" are skipped as non-objects, and {} is dropped because it parses to
		// null.
		assertEquals(Arrays.asList("a", "b"), mParser.parse(array));
		assertEquals(0, mParser.parse((JSONArray) null).size());
		assertNull(mParser.parse((JSONObject) null));
	}

	@Test
	public void writerSkipsFailingItemsAndGivesEmptyForNothing() {
		// "bad" throws in writeObject, so only a and c are written.
		assertEquals("[{\"name\":\"a\"},{\"name\":\"c\"}]", mWriter.writeString(new ArrayList<String>(Arrays.asList("a", "bad", "c"))));
		assertEquals("", mWriter.writeString(new ArrayList<String>()));
		assertNull(mWriter.write(new ArrayList<String>()));
		assertEquals("", mWriter.writeString("bad"));
		assertEquals("", mWriter.writeString((String) null));
	}
}
