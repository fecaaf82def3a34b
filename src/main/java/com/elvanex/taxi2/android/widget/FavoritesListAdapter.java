/*
 * Lists favourite places, each with a title, an address line and a remove button. Its
 * HolderCreator stores one remove listener and, through ConfigurableHolderCreator, hands it to the
 * button of every row. Rows already created and rows created later both receive it.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Place;

public final class FavoritesListAdapter extends EntityListAdapter<Place> {

    public FavoritesListAdapter(Context context) {

        super(context, R.layout.list_item_fav, new HolderCreator());
    }

    /**
     * The cast holds because the constructor passes a HolderCreator. The listener reaches existing
     * rows at once.
     */
    public void setOnRemoveClickListener(final View.OnClickListener onRemoveClickListener) {

        ((HolderCreator) getCreator()).setOnRemoveClickListener(onRemoveClickListener);
    }

    private static final class ChildHolder implements EntityHolder<Place> {

        private final TextView title;
        private final TextView address;
        private final View buttonRemove;

        public ChildHolder(View convertView) {

            title = (TextView) convertView.findViewById(R.id.title);
            address = (TextView) convertView.findViewById(R.id.address);
            buttonRemove = convertView.findViewById(R.id.btn_delete);
        }

        public void setOnRemoveClickListener(View.OnClickListener onRemoveClickListener) {

            buttonRemove.setOnClickListener(onRemoveClickListener);
        }

        @Override
        public void update(Place place) {

            // The bound place is stored in the button's tag, so the one shared listener can read
            // which place to remove from the clicked view.
            buttonRemove.setTag(place);
            title.setText(place.getTitle());

            // A non-empty number is appended after the address with a space. For example, address
            // Main St and number 12 show as Main St 12.
            if (TextUtils.isEmpty(place.getNumber())) {

                address.setText(place.getAddress());

            } else {

                address.setText(String.format("%s %s", place.getAddress(), place.getNumber()));
            }
        }
    }

    private static final class HolderCreator extends EntityListAdapter.ConfigurableHolderCreator<Place> {

        private View.OnClickListener onRemoveClickListener;

        /**
         * update() pushes the new listener to all holders created so far. Holders created later
         * get it inside createHolder.
         */
        public void setOnRemoveClickListener(final View.OnClickListener onRemoveClickListener) {

            this.onRemoveClickListener = onRemoveClickListener;
            update();
        }

        @Override
        protected EntityListAdapter.EntityHolder<Place> createHolderInner(View convertView) {

            return new ChildHolder(convertView);
        }

        @Override
        protected void updateEntity(EntityListAdapter.EntityHolder<Place> holder) {

            ((ChildHolder) holder).setOnRemoveClickListener(onRemoveClickListener);
        }
    }
}
