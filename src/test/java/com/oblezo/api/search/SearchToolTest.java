/*
 * Checks SearchTool.search, which filters a list in place down to the Searchable items that accept
 * the line and drops every other object. A null line leaves the list untouched.
 * SearchTool.contains ignores case, as "ЩАТ" matches "Хрещатик", and gives false for a null text.
 */
package com.oblezo.api.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchToolTest {
	static class Name implements Searchable {
		final String name;

		Name(String name) {
			this.name = name;
		}

		@Override
		public boolean isSatisfactory(String line) {
			return SearchTool.contains(name, line);
		}
	}

	@Test
	public void searchKeepsOnlySearchablesThatMatch() {
		Name kreshchatyk = new Name("Хрещатик");
		// The plain string is dropped because it is not Searchable, and Name(null) is dropped
		// because contains(null, ...) is false.
		ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(kreshchatyk, new Name("Саксаганского"), "Хрещатик", new Name(null)));
		SearchTool.search(list, "ЩАТ");
		assertEquals(Arrays.<Object>asList(kreshchatyk), list);
	}

	@Test
	public void nullLineLeavesTheListAlone() {
		ArrayList<Object> list = new ArrayList<Object>(Arrays.<Object>asList("not searchable"));
		SearchTool.search(list, null);
		assertEquals(1, list.size());
		assertFalse(SearchTool.contains(null, "a"));
		assertTrue(SearchTool.contains("Airport", "port"));
	}
}
