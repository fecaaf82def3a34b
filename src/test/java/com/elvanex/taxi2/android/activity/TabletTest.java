/*
 * Runs with xlarge-land qualifiers, so launch() inherited from OrderFormCase gives
 * MainTabletActivity, where the place picker is a pane beside the order form. One test picks a
 * place in that pane, then rotates to portrait and back, checking that the order travels in the
 * intents between the tablet and phone activities. The other opens preferences, delivers an order
 * status as a new intent and checks that both side frames close. The fields main, form and
 * controller and the helpers row, house, idle and waitCost are inherited.
 */
package com.elvanex.taxi2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.fragment.OrderFormCase;
import com.elvanex.taxi2.android.fragment.OrderHistoryTest;
import com.elvanex.taxi2.android.fragment.OrderFragment;
import com.elvanex.taxi2.android.fragment.PlacesListFragment;
import com.elvanex.taxi2.android.fragment.PlacesListWithMapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tablet: the order form with the places list and its map beside it, kept across rotation. */
@Config(qualifiers = "xlarge-land")
public class TabletTest extends OrderFormCase {

	@Test
	public void aPlaceChosenBesideTheFormFillsItAndRotationKeepsTheOrder() throws Exception {
		launch();
		assertTrue(main instanceof MainTabletActivity);
		final PlacesListWithMapFragment pane = (PlacesListWithMapFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.fr_place_select);
		// The pane stays hidden until the place button of the first row is tapped.
		assertTrue(pane.isHidden());

		row(0).findViewById(R.id.btn_place).performClick();
		idle();
		assertFalse(pane.isHidden());
		final PlacesListFragment list = (PlacesListFragment) pane.getChildFragmentManager().findFragmentById(R.id.fr_places);
		final Place house = house("ул. Крещатик", "12", 50.4501f, 30.5234f);
		// The house is set on the list fragment directly as searched and selected, and
		// showPlaceOnMap adds the marker read below.
		list.onSearchedPlace(house);
		list.setSelectedPlace(house);
		((MainTabletActivity) main).showPlaceOnMap(house);
		final SupportMapFragment map = (SupportMapFragment) pane.getChildFragmentManager().findFragmentById(R.id.fr_map);
		// The LatLng is built from the same floats as the house, so exact equality holds.
		assertEquals(new LatLng(50.4501f, 30.5234f), map.getMap().getMarkers().get(0).getPosition());
		list.getView().findViewById(R.id.btn_ok).performClick();
		waitCost();
		// After OK the pane hides again and the house is the order's first place.
		assertTrue(pane.isHidden());
		assertEquals(house, form.getOrder().getPlaces().get(0));

		// "+port" replaces the landscape qualifier; on the configuration change the tablet
		// activity starts MainActivity and finishes.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		final Intent toPhone = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toPhone.getComponent().getClassName());
		assertTrue(main.isFinishing());
		final MainActivity phone = Robolectric.buildActivity(MainActivity.class, toPhone).setup().get();
		// The phone's order fragment holds the same first place, carried over in the intent.
		final Order order = ((OrderFragment) phone.getSupportFragmentManager().findFragmentById(R.id.fr_order)).getOrder();
		assertEquals(house, order.getPlaces().get(0));
		assertEquals(View.VISIBLE, phone.findViewById(R.id.btn_order).getVisibility());

		// Back in landscape, onConfigurationChanged is called on the phone activity directly; it
		// starts MainTabletActivity with the order in EXTRA_ORDER.
		RuntimeEnvironment.setQualifiers("+land");
		phone.onConfigurationChanged(phone.getResources().getConfiguration());
		final Intent toTablet = shadowOf(phone).getNextStartedActivity();
		assertEquals(MainTabletActivity.class.getName(), toTablet.getComponent().getClassName());
		assertEquals(house, ((Order) toTablet.getParcelableExtra(MainActivity.EXTRA_ORDER)).getPlaces().get(0));
	}

	/** An order's status that comes while preferences are open closes them and frees the side panes. */
	@Test
	public void anOrderStatusOverPreferencesFreesTheSidePanes() throws Exception {
		launch();
		// Tapping settings_off opens the preferences in the left frame, visible after idling.
		main.findViewById(R.id.settings_off).performClick();
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.frame_left_above).getVisibility());
		final Order order = OrderHistoryTest.saveOrder("ул. Крещатик", true);
		// The new intent carries the order under "order_status"; after idling, both side frames
		// are gone.
		controller.newIntent(new Intent().putExtra("order_status", order));
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.frame_left_above).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.frame_right_above).getVisibility());
	}
}
