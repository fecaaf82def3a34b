/*
 * Binds place categories to list rows by giving EntityListAdapter a holder creator whose holders
 * put each category's title into the row's title view.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Category;

import java.util.List;

/**
 * List adapter for the place categories; each row shows a category's title.
 */
public final class CategoryAdapter extends EntityListAdapter<Category> {

	public CategoryAdapter(Context pContext, int layoutResId, List<Category> categories) {
		// The base adapter calls this creator for each new row view, and the holder it returns is
		// reused whenever that view is recycled.
		super(pContext, categories, layoutResId, new EntityListAdapter.EntityHolderCreator<Category>() {
			@Override
			public EntityListAdapter.EntityHolder<Category> createHolder(View convertView) {
				return new Holder(convertView);
			}
		});
	}

	/**
	 * Looks up the title view once per row view, so update only has to set the text when a row is
	 * bound to another category.
	 */
	private static final class Holder implements EntityListAdapter.EntityHolder<Category> {

		private final TextView title;

		public Holder(View convertView) {
			this.title = (TextView) convertView.findViewById(R.id.title);
		}

		@Override
		public void update(Category object) {
			this.title.setText(object.getTitle());
		}
	}
}
