/*
 * Adds a history of the latest orders, read from DatabaseManager, to the order screen of
 * OrderFragment. The history is built as plain child views of a LinearLayout, and OrderListAdapter
 * is used only to create the rows. It is rebuilt whenever the order is set or cleared, when the
 * layout is refreshed, and after each removal. Tapping a row opens OrderStatusActivity for that
 * order. The row's remove button slides the row out, then deletes the order and rebuilds the
 * history.
 */
package com.elvanex.taxi2.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.activity.OrderStatusActivity;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.widget.OrderListAdapter;

import java.util.List;

/**
 * Order layout with history of the latest orders.
 */
public final class OrderWithHistoryFragment extends OrderFragment {
	private OrderListAdapter adapter;
	private LinearLayout layoutOrders;
	/**
	 * The remove button sits two levels inside its row, so the row is the grandparent of the
	 * clicked view.
	 */
	private final View.OnClickListener onOrderRemoveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Order) {
				v.setOnClickListener(null);
				View view = (View)(v.getParent().getParent());
				onRemove((Order)tag, view);
			}
		}
	};

	/**
	 * Without an order, no arguments are set at all.
	 */
	public static OrderFragment newInstance(Order order) {
		OrderWithHistoryFragment f = new OrderWithHistoryFragment();
		if (order != null) {
			Bundle args = new Bundle(1);
			args.putParcelable("order", order);
			f.setArguments(args);
		}
		return f;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fr_order_with_history;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adapter = new OrderListAdapter(inflater.getContext());
		// layoutOrders is still null during the super call, so any history update it triggers
		// returns early. The explicit call below builds the first history.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		layoutOrders = (LinearLayout)rootView.findViewById(R.id.layout_orders);
		updateHistoryLayout();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.setOnRemoveClickListener(onOrderRemoveClickListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		adapter.setOnRemoveClickListener(null);
	}

	@Override
	public void setOrder(Order order) {
		super.setOrder(order);
		updateHistoryLayout();
	}

	@Override
	public void clearOrder() {
		super.clearOrder();
		updateHistoryLayout();
	}

	@Override
	protected void refreshLayout() {
		super.refreshLayout();
		updateHistoryLayout();
	}

	protected void onRemove(final Order order, final View orderView) {
		ViewPropertyAnimator.animate(orderView)
			.translationX(-orderView.getWidth()).alpha(0f)
			.setDuration(orderView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime))
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The order is deleted only after the animation ends. The whole history is
					// then rebuilt, which discards the animated view.
					DatabaseManager.getInstance().deleteOrder(order);
					updateHistoryLayout();
				}
			});
	}

	protected void updateHistoryLayout() {
		// Guards calls that arrive before the view exists.
		if (layoutOrders != null) {
			List<Order> orders = DatabaseManager.getInstance().getLatestOrders();
			// An empty history hides the layout and leaves its old children in place.
			if (orders.isEmpty()) {
				layoutOrders.setVisibility(View.GONE);
			} else {
				adapter.setOnRemoveClickListener(null);
				// clear orders layout
				while (layoutOrders.getChildCount() > 1) {
					// Keeps the first child and removes every other child from the end, both rows
					// and separators.
					layoutOrders.removeViewAt(layoutOrders.getChildCount() - 1);
				}
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the order set on the row in the loop below.
						Order order = (Order)v.getTag();
						Intent intent = new Intent(OrderWithHistoryFragment.this.getActivity(), OrderStatusActivity.class);
						intent.putExtra("order_status", order);
						startActivity(intent);
					}
				};

				// add new adapter items
				adapter.fillAll(orders);
				adapter.setOnRemoveClickListener(onOrderRemoveClickListener);
				LayoutInflater inflater = getLayoutInflater(null);
				for (int i = 0, count = orders.size(); i < count; i++) {
					// Each row is a fresh view, because no convertView is passed. A separator
					// follows every row, so 3 orders give the first child plus 6 more.
					View view = adapter.getView(i, null, layoutOrders);
					view.setTag(orders.get(i));
					view.setOnClickListener(listener);
					layoutOrders.addView(view);
					layoutOrders.addView(inflater.inflate(R.layout.l_separator, layoutOrders, false));
				}
				layoutOrders.setVisibility(View.VISIBLE);
			}
		}
	}
}
