/*
 * Shows ShareModel entries as list rows built from list_item_share, each with an icon and a title.
 * The constructor gives EntityListAdapter a factory that wraps a row view in a Holder. The Holder
 * finds the icon and title views once, and update writes the model's resource ids into them.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.util.ShareUtil.ShareModel;

import java.util.List;

public final class ShareListAdapter extends EntityListAdapter<ShareModel> {

	public ShareListAdapter(Context pContext) {
		super(pContext, R.layout.list_item_share, new EntityListAdapter.EntityHolderCreator<ShareModel>() {
			@Override
			public EntityListAdapter.EntityHolder<ShareModel> createHolder(View convertView) {
				return new Holder(convertView);
			}
		});
	}
	
	/**
	 * Sets up the layout and holder factory first, so fillAll adds the entities to a fully built
	 * adapter.
	 */
	public ShareListAdapter(Context pContext, List<ShareModel> entities) {
		this(pContext);
		fillAll(entities);
	}
	
	private static final class Holder implements EntityListAdapter.EntityHolder<ShareModel> {
		
		private final ImageView icon;
		private final TextView title;
		
		public Holder(View convertView) {
			this.icon = (ImageView) convertView.findViewById(R.id.icon);
			this.title = (TextView) convertView.findViewById(R.id.title);
		}

		@Override
		public void update(ShareModel object) {
			this.icon.setImageResource(object.getIconResId());
			// Passes an int, so it is read as a string resource id, not as literal text.
			this.title.setText(object.getTitleResId());
		}
		
	}

}
