/*
 * Runs the tablet main screen. The orders list sits on the left, the order form in the center and
 * a place picker on the right, and status, preferences and favorites panes are swapped in over
 * them with fragment transactions while action-bar titles fade to match. Fragment fields double as
 * screen state: a non-null preferences or favorites field means that pane is open, and back
 * handling, rotation and the close helpers all read it. Order taps from fragments are posted to a
 * Handler as messages 100 and 101, so the status pane changes after the current callback returns.
 * animationDuration must be set before any title animation runs.
 */
package com.elvanex.taxi2.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvanex.taxi2.android.BackupHelper;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.AddFavoriteFragment;
import com.elvanex.taxi2.android.fragment.FavoritesListFragment;
import com.elvanex.taxi2.android.fragment.OrderFragment;
import com.elvanex.taxi2.android.fragment.OrderStatusFragment;
import com.elvanex.taxi2.android.fragment.OrdersListFragment;
import com.elvanex.taxi2.android.fragment.PlacesListFragment;
import com.elvanex.taxi2.android.fragment.PlacesListWithMapFragment;
import com.elvanex.taxi2.android.fragment.PreferencesFragment;
import com.elvanex.taxi2.android.fragment.SelectServicesDialogFragment;
import com.elvanex.taxi2.android.fragment.ServicesListFragment;

import java.util.ArrayList;

/**
 * Implements every fragment listener itself, so each pane reports to this activity and the
 * activity decides which panes to show, hide or replace.
 */
public final class MainTabletActivity extends MainActivity implements
        OrderStatusFragment.OrderStatusActionListener,
        FavoritesListFragment.OnFavoritesListActionListener,
        AddFavoriteFragment.AddFavoriteListener,
        PreferencesFragment.OnPreferencesListener,
        OrdersListFragment.OnOrderSelectedListener,
        PlacesListFragment.OnPlaceSelectedListener,
		ServicesListFragment.OnServicesUpdatedListener {
	/**
	 * Intent extra key holding a fragment's simple class name to reopen at start; onCreate acts
	 * only on PreferencesFragment's name, which onLocaleChanged puts here.
	 */
	private static final String EXTRA_FRAGMENT_TO_SHOW = "showFrag";

    /**
     * orderFragment, ordersListFragment and placesListFragment come from the layout in onCreate
     * and are only shown or hidden, never removed; the others are created on demand and set back
     * to null when removed, and null means that pane is closed.
     */
    private OrderFragment orderFragment;
	private OrderStatusFragment orderStatusFragment;
	private OrdersListFragment ordersListFragment;
	private PlacesListWithMapFragment placesListFragment;
    private PreferencesFragment preferencesFragment;
    private AddFavoriteFragment addFavoriteFragment;
    private FavoritesListFragment favoritesFragment;

    /**
     * Exactly one of the pair is visible: "on" while preferences are open (a tap closes them),
     * "off" otherwise (a tap opens them).
     */
    private View buttonSettingsOn;
    private View buttonSettingsOff;

    /**
     * Map/list toggle for the places pane; one is visible and the other GONE, and the visible one
     * offers the mode not currently shown.
     */
    private View buttonMap;
    private View buttonList;

    private View buttonFavoritesOn;
    private View buttonFavoritesOff;
    private View titleCenter;
    private View titleRight;
    private View titleLeft;
    /**
     * Overlays laid over the side panes while preferences are open; the empty click listener set
     * in onCreate takes their taps so the panes beneath cannot be used.
     */
    private View frameLeftAbove;
    private View frameRightAbove;

	/**
	 * Index of the place slot being picked, stored by onPlaceSelectRequested and used later by
	 * onPlaceSelected to update that slot.
	 */
	private int placeIndex = 0;
    /**
     * Length in milliseconds of the title fades, taken from the platform's medium animation time.
     */
    private int animationDuration;

	// what 100: show the order status, 101: hide it if it shows that order
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==100) {
				// The instanceof test also drops messages whose obj is null.
				if(msg.obj instanceof Order) {
					showOrderStatus((Order)msg.obj);
				}
			}
			else if(msg.what==101) {
				if(msg.obj instanceof Order) {
					checkAndHideOrderStatus((Order) msg.obj);
				}
			}
		}
	};

    /**
     * Shared by all action-bar buttons and dispatches on view id; title methods detach it from the
     * settings or places buttons to disable them and attach it again to re-enable them.
     */
    private final View.OnClickListener actionbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.settings_on:
                    hidePreferences();
                    break;

                case R.id.settings_off:
                    showPreferences();
                    break;


                case R.id.favs_off:
                    showFavorites();
                    break;

                case R.id.favs_on:
                    hideFavorites();
                    break;

                case R.id.places_map:
                    if(placesListFragment!=null){
                        // Switching to map mode shows the list button so the user can switch back,
                        // and the reverse happens in the places_list case.
                        buttonMap.setVisibility(View.GONE);
                        buttonList.setVisibility(View.VISIBLE);

                        placesListFragment.hideList();
                    }
                    break;


                case R.id.places_list:
                    if(placesListFragment!=null){
                        buttonMap.setVisibility(View.VISIBLE);
                        buttonList.setVisibility(View.GONE);

                        placesListFragment.showList();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Log.d("MainTabletActivity", "onCreate");
		// Any Throwable from map initialization is only printed, so the activity still starts even
		// if maps cannot be used.
		try {
			MapsInitializer.initialize(getApplicationContext());
		}
		catch (Throwable e){
			e.printStackTrace();
		}

        buttonFavoritesOn   = findViewById(R.id.favs_on);
        buttonFavoritesOn.setOnClickListener(actionbarClickListener);
        buttonFavoritesOff  = findViewById(R.id.favs_off);
        buttonFavoritesOff.setOnClickListener(actionbarClickListener);

        buttonSettingsOn    = findViewById(R.id.settings_on);
        buttonSettingsOn.setOnClickListener(actionbarClickListener);
        buttonSettingsOff   = findViewById(R.id.settings_off);
        buttonSettingsOff.setOnClickListener(actionbarClickListener);

        buttonList          = findViewById(R.id.places_list);
        buttonList.setOnClickListener(actionbarClickListener);

        buttonMap           = findViewById(R.id.places_map);
        buttonMap.setOnClickListener(actionbarClickListener);

        // INVISIBLE rather than GONE keeps each hidden button's space in the layout when the pair
        // swaps.
        buttonSettingsOn.setVisibility(View.INVISIBLE);
        buttonSettingsOff.setVisibility(View.VISIBLE);

        buttonFavoritesOn.setVisibility(View.INVISIBLE);
        buttonFavoritesOff.setVisibility(View.VISIBLE);

        buttonList.setVisibility(View.GONE);
        buttonMap.setVisibility(View.VISIBLE);

        titleLeft   = findViewById(R.id.title_left);
        titleRight  = findViewById(R.id.title_right);

        titleCenter = findViewById(R.id.title_center);
        // The center title text and the places title start fully transparent; changeCenterTitle
        // and showPlacesListTitle fade them in when needed.
        ViewHelper.setAlpha(titleCenter.findViewById(R.id.title_center_txt), 0f);

        ViewHelper.setAlpha(titleRight.findViewById(R.id.title_place_select), 0f);
        ViewHelper.setAlpha(titleRight.findViewById(R.id.title_right_txt), 0f);

        frameLeftAbove  = findViewById(R.id.frame_left_above);
        frameRightAbove = findViewById(R.id.frame_right_above);

        View.OnClickListener emptyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        };

        frameLeftAbove.setOnClickListener(emptyClickListener);
        frameRightAbove.setOnClickListener(emptyClickListener);

		FragmentManager fragmentManager = getSupportFragmentManager();

        // These three fragments are declared in the layout, so they already exist after
        // setContentView in the base class.
        ordersListFragment = (OrdersListFragment)fragmentManager.findFragmentById(R.id.fr_orders_list);
        orderFragment      = (OrderFragment)fragmentManager.findFragmentById(R.id.fr_order);
		placesListFragment = (PlacesListWithMapFragment)fragmentManager.findFragmentById(R.id.fr_place_select);

        // The places picker starts hidden; only onPlaceSelectRequested and onPlacesSelectRequested
        // show it.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(placesListFragment);
        fragmentTransaction.commit();

        // Must be read before showOrderStatus and showPreferences run below, because
        // changeCenterTitle and the places title fades use it as their length.
        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        Intent intent = getIntent();
        if(intent!=null) {
            // An order passed under "order_status" opens the status pane for it at launch;
            // onNewIntent does the same for an instance that is reused.
            Order order = intent.getParcelableExtra("order_status");
            if(order!=null) {
                onOrderFromIntent(order);
            }
        }

        // Set by onLocaleChanged so the restarted activity lands back in preferences.
        if(getIntent().hasExtra(EXTRA_FRAGMENT_TO_SHOW)) {
            String fragmentClassName = getIntent().getStringExtra(EXTRA_FRAGMENT_TO_SHOW);
            if (PreferencesFragment.class.getSimpleName().equals(fragmentClassName)) {
                showPreferences();
            }
        }
	}

	@Override
	protected void onGoogleCheckResult(int checkResult) {
		// On any result other than SUCCESS both map and list toggles are hidden, leaving the
		// places pane without a mode switch.
		if(checkResult!=ConnectionResult.SUCCESS) {
            buttonList.setVisibility(View.GONE);
            buttonMap.setVisibility(View.GONE);
		}
	}

    @Override
    protected void onGoogleSuccessResult() {
        // Shows the list button and hides the map button, the reverse of the initial state set in
        // onCreate.
        buttonList.setVisibility(View.VISIBLE);
        buttonMap.setVisibility(View.GONE);
    }

    @Override
	protected void onSwitchToLandscape() {
		//do nothing
	}

	@Override
	protected void onSwitchToPortrait() {
		// Hands the screen to the phone MainActivity, carrying the open pane through
		// EXTRA_CLASS_TO_START; preferences win if both panes are open, and finish() leaves only
		// the new activity.
		Intent intent = new Intent(this, MainActivity.class);
		prepareNewIntent(intent);

        if(preferencesFragment!=null) {
		    intent.putExtra(EXTRA_CLASS_TO_START, PreferencesActivity.class.getName());
        } else if (favoritesFragment!=null) {
            intent.putExtra(EXTRA_CLASS_TO_START, FavoritesActivity.class.getName());
        }

		startActivity(intent);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Order order = intent.getParcelableExtra("order_status");
		if(order!=null){
			onOrderFromIntent(order);
		}
    }

    @Override
    public void onBackPressed() {
        // Back closes preferences first, then favorites, and only then falls through to the
        // default behaviour.
        if(preferencesFragment !=null) {
            hidePreferences();
        } else if (favoritesFragment!=null) {
            hideFavorites();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs in two steps: the title fades out while both settings buttons fade back in, then the
     * logo fades in. It also reattaches the settings click listener that changeCenterTitle with
     * true removed. Only the title fade has animationDuration; the other animators keep the
     * library's default duration.
     */
    protected void showCenterLogo() {
        final TextView title = (TextView) titleCenter.findViewById(R.id.title_center_txt);
        final View logo = titleCenter.findViewById(R.id.logo);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(title, "alpha", 0f);
        titleAnimator.setDuration(animationDuration);

        ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(logo, "alpha", 1f);

        buttonSettingsOn.setOnClickListener(actionbarClickListener);
        buttonSettingsOff.setOnClickListener(actionbarClickListener);

        AnimatorSet secondSet = new AnimatorSet();
        ObjectAnimator settingsAnimatorOn  = ObjectAnimator.ofFloat(buttonSettingsOn, "alpha", 1f);
        ObjectAnimator settingsAnimatorOff = ObjectAnimator.ofFloat(buttonSettingsOff, "alpha", 1f);
        secondSet.playTogether(titleAnimator, settingsAnimatorOn, settingsAnimatorOff);

        animatorSet.playSequentially(secondSet, logoAnimator);

        animatorSet.start();
    }

    /**
     * Fades the logo and old title out, swaps the text, then fades the title back in. With
     * disableSettingsButton true the settings buttons fade to transparent and lose their click
     * listener, so they cannot be pressed while status or favorites are shown; with false they are
     * restored. For example showOrderStatus calls this with title_status and true.
     */
    protected void changeCenterTitle(int stringResId, boolean disableSettingsButton){
        final TextView title = (TextView) titleCenter.findViewById(R.id.title_center_txt);
        final View logo = titleCenter.findViewById(R.id.logo);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(logo, "alpha", 0f);
        ObjectAnimator outAnimator = ObjectAnimator.ofFloat(title, "alpha", 0f);

        outAnimator.setDuration(animationDuration);
        outAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text is swapped only when the fade-out ends, so the change happens while the
                // title is invisible.
                title.setText(stringResId);
            }
        });

        ObjectAnimator inAnimator = ObjectAnimator.ofFloat(title, "alpha", 1f);

        if(disableSettingsButton){
            buttonSettingsOn.setOnClickListener(null);
            buttonSettingsOff.setOnClickListener(null);

            AnimatorSet secondSet = new AnimatorSet();
            ObjectAnimator settingsAnimatorOn  = ObjectAnimator.ofFloat(buttonSettingsOn, "alpha", 0f);
            ObjectAnimator settingsAnimatorOff = ObjectAnimator.ofFloat(buttonSettingsOff, "alpha", 0f);
            secondSet.playTogether(logoAnimator, outAnimator, settingsAnimatorOn, settingsAnimatorOff);

            animatorSet.playSequentially(secondSet, inAnimator);
        } else {
            buttonSettingsOn.setOnClickListener(actionbarClickListener);
            buttonSettingsOff.setOnClickListener(actionbarClickListener);

            AnimatorSet secondSet = new AnimatorSet();
            ObjectAnimator settingsAnimatorOn  = ObjectAnimator.ofFloat(buttonSettingsOn, "alpha", 1f);
            ObjectAnimator settingsAnimatorOff = ObjectAnimator.ofFloat(buttonSettingsOff, "alpha", 1f);
            secondSet.playTogether(logoAnimator, outAnimator, settingsAnimatorOn, settingsAnimatorOff);

            animatorSet.playSequentially(secondSet, inAnimator);
        }

        animatorSet.start();
    }

    /**
     * Same fade-out, swap text, fade-in sequence as changeCenterTitle, applied to the left title
     * and without logo or settings buttons.
     */
    protected void changeLeftTitle(int stringResId) {
        final TextView title = (TextView) titleLeft.findViewById(R.id.title_orders_list_txt);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator outAnimator = ObjectAnimator.ofFloat(title, "alpha", 0f);

        outAnimator.setDuration(animationDuration);
        outAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                title.setText(stringResId);
            }
        });

        ObjectAnimator inAnimator = ObjectAnimator.ofFloat(title, "alpha", 1f);

        animatorSet.playSequentially(outAnimator, inAnimator);

        animatorSet.start();
    }

    protected void hidePlacesListTitle() {
        View buttons = titleRight.findViewById(R.id.title_place_select);
        // Click listeners are removed before the fade because the views stay VISIBLE at alpha 0
        // and would still take taps.
        buttonMap.setOnClickListener(null);
        buttonList.setOnClickListener(null);

        ViewPropertyAnimator buttonsAnimator = ViewPropertyAnimator.animate(buttons).alpha(0f);
        ViewPropertyAnimator titleAnimator = ViewPropertyAnimator.animate(titleRight.findViewById(R.id.title_right_txt)).alpha(0f);

        buttonsAnimator.setDuration(animationDuration).start();
        titleAnimator.setDuration(animationDuration).start();
    }

    /**
     * Reverses hidePlacesListTitle: the toggles get their click listener back and both title parts
     * fade to full alpha.
     */
    protected void showPlacesListTitle() {
        View buttons = titleRight.findViewById(R.id.title_place_select);
        buttonMap.setOnClickListener(actionbarClickListener);
        buttonList.setOnClickListener(actionbarClickListener);

        ViewPropertyAnimator buttonsAnimator = ViewPropertyAnimator.animate(buttons).alpha(1f);
        ViewPropertyAnimator titleAnimator = ViewPropertyAnimator.animate(titleRight.findViewById(R.id.title_right_txt)).alpha(1f);

        buttonsAnimator
                .setDuration(animationDuration)
                .start();

        titleAnimator.setDuration(animationDuration).start();
    }

	protected void onOrderFromIntent(Order order){
		// Unlike onOrderSelected this calls showOrderStatus directly instead of going through the
		// handler.
		showOrderStatus(order);
	}


	@Override
	protected int getLayoutResId() {
		return R.layout.act_main_tablet;
	}

	@Override
	public void onOrderStatusRequested(Order order) {
		// The list is refreshed before the status request goes through the same path as a tap on
		// an order.
		ordersListFragment.refresh();
		onOrderSelected(order);
	}

	@Override
	public void onOrderRemoved(Order order) {
		// Posting to the handler means the status pane only closes after the calling fragment's
		// callback has returned.
		handler.sendMessage(handler.obtainMessage(101, order));
	}

	@Override
	public void onOrderSelected(Order order) {
		handler.sendMessage(handler.obtainMessage(100, order));
	}

    /**
     * Called from inside another transaction: it only queues the removal and leaves the commit to
     * the caller. The field is cleared at once so later null checks see the pane as closed, and
     * the overlays that preferences put over the side panes are taken away.
     */
    protected void checkOnPreferences(FragmentTransaction fragmentTransaction){
        if(preferencesFragment !=null) {
            fragmentTransaction.remove(preferencesFragment);
            preferencesFragment = null;

            buttonSettingsOn.setVisibility(View.INVISIBLE);
            buttonSettingsOff.setVisibility(View.VISIBLE);

            frameLeftAbove.setVisibility(View.GONE);
            frameRightAbove.setVisibility(View.GONE);
        }
    }

    /**
     * Same contract as checkOnPreferences: the removal is only queued in the caller's transaction
     * and the caller commits it; the favorites buttons are reset and the null field marks the pane
     * closed.
     */
    protected void checkOnFavorites(FragmentTransaction fragmentTransaction) {
        if(favoritesFragment !=null){
            fragmentTransaction.remove(favoritesFragment);
            favoritesFragment = null;

            buttonFavoritesOn.setVisibility(View.INVISIBLE);
            buttonFavoritesOff.setVisibility(View.VISIBLE);
        }
    }

	public void checkAndHideOrderStatus(Order order) {
		// Acts only when the status pane is visible and shows the same uid; TextUtils.equals also
		// counts two null uids as equal. The screen then returns to an empty order form.
		if(orderStatusFragment !=null && orderStatusFragment.isVisible()
				&& TextUtils.equals(order.getUid(), orderStatusFragment.getOrder().getUid())){

            onCreateOrderRequested();
        }
	}

	public void showOrderStatus(final Order order){
		// If the same order is already showing, nothing changes. Otherwise one transaction hides
		// the form and places pane, closes preferences and favorites, and replaces any old status
		// fragment with a new one.
		if(orderStatusFragment !=null && orderStatusFragment.isVisible()
				&& TextUtils.equals(order.getUid(), orderStatusFragment.getOrder().getUid())){
            //do nothing
		} else {
            changeCenterTitle(R.string.title_status, true);
            hidePlacesListTitle();

            FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.hide(orderFragment);
            transaction.hide(placesListFragment);

            checkOnPreferences(transaction);
            checkOnFavorites(transaction);

            if(orderStatusFragment !=null){
                transaction.remove(orderStatusFragment);
            }

            orderStatusFragment = new OrderStatusFragment();
			orderStatusFragment.setOrderArguments(order);

            // Custom animations apply only to operations added after this call, so only the add of
            // the new status pane fades in.
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.add(R.id.frame_center_fragment, orderStatusFragment);

            transaction.commit();
		}
	}

    @Override
    public void onOrderRepeat(Order order) {
        showCenterLogo();
        hidePlacesListTitle();

        orderFragment.setOrder(order);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.show(orderFragment);

        if(placesListFragment.isVisible()) {
            transaction.hide(placesListFragment);
        }

        if(orderStatusFragment !=null){
            transaction.remove(orderStatusFragment);
            orderStatusFragment = null;
        }

        checkOnPreferences(transaction);
        checkOnFavorites(transaction);

        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.commit();
    }

    @Override
	public void onCreateOrderRequested() {
		// Runs only while a status pane exists; the form is cleared before it is shown again in
		// place of the status pane.
		if(orderStatusFragment !=null){
            showCenterLogo();
            hidePlacesListTitle();

            orderFragment.clearOrder();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.show(orderFragment);

            if(placesListFragment.isVisible()) {
                transaction.hide(placesListFragment);
            }

            if(orderStatusFragment !=null){
                transaction.remove(orderStatusFragment);
                orderStatusFragment = null;
            }

            checkOnPreferences(transaction);
            checkOnFavorites(transaction);

			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			transaction.commit();
		}
	}

	@Override
	public void onPlaceSelectRequested(int placeIndex, Place place) {
		// Stored so the later onPlaceSelected callback knows which slot of the order to fill.
		this.placeIndex = placeIndex;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);

		placesListFragment.setArguments(place, placeIndex, true);

        transaction.show(placesListFragment);

		transaction.commit();

        showPlacesListTitle();
	}

	@Override
	public void onPlaceSelected(Place place) {
		// While the add-favorite form is open the picked place goes to that form and placeIndex is
		// not used; otherwise it updates the order slot chosen earlier.
		if(addFavoriteFragment !=null) {
            addFavoriteFragment.setPlace(place);
        } else {
            updatePlace(placeIndex, place);
        }

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		transaction.hide(placesListFragment);

		transaction.commit();

        // The title fade starts after the commit; commit only schedules the transaction, so both
        // changes appear together.
        hidePlacesListTitle();
	}

	@Override
	public void showPlaceOnMap(Place place) {
		if(placesListFragment !=null) {
			placesListFragment.showPlaceOnMap(place);
		}
	}

	@Override
	public void onServicesPreferenceRequested(View anchor) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Any earlier services dialog with the same tag is removed in the same transaction, so at
		// most one is shown.
		Fragment old = fragmentManager.findFragmentByTag("dialog_services");

		if (old != null){
			transaction.remove(old);
		}

		SelectServicesDialogFragment fragment = new SelectServicesDialogFragment();

        Taxi2App app = (Taxi2App) getApplication();

        // The dialog is anchored to the tapped view only when the app reports a tablet; its
        // checked items are the saved favorite services.
        if(app.isTablet()) {
            fragment.setAnchor(anchor);
        }

		fragment.setCheckedArguments(app.getFavoriteServices());

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragment.show(transaction, "dialog_services");
	}

	@Override
	public void onLocaleChanged() {
		// Restarts this activity with no transition, carrying the current order under EXTRA_ORDER
		// and the preferences marker so the user lands back in preferences in the new locale.
		updateLocale();

		finish();

		Intent intent = new Intent(this, MainTabletActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(EXTRA_ORDER, orderFragment.getOrder());
        intent.putExtra(EXTRA_FRAGMENT_TO_SHOW, PreferencesFragment.class.getSimpleName());

		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public void onServicesSelectRequested(ArrayList<Service> servicesList, View anchor) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Fragment old = fragmentManager.findFragmentByTag("dialog_services");

		if(old !=null) {
			transaction.remove(old);
		}

		SelectServicesDialogFragment fragment = new SelectServicesDialogFragment();
		fragment.setCheckedArguments(servicesList);

		fragment.setAnchor(anchor);
		fragment.show(transaction, "dialog_services");
	}

	@Override
	public void onServicesUpdated(ArrayList<Service> servicesList) {
        // When preferences are open the selection is saved as the favorite services and passed to
        // preferences; otherwise it is applied to the current order and the form is told of a zero
        // extra cost.
        if(preferencesFragment !=null) {
            ((Taxi2App) getApplication()).saveFavoriteServices(servicesList);
            preferencesFragment.onServices(servicesList);
        } else {
            updateServices(servicesList);
            orderFragment.onCostAdded(0);
        }
	}

    protected void showPreferences() {
        buttonSettingsOff.setVisibility(View.INVISIBLE);
        buttonSettingsOn.setVisibility(View.VISIBLE);

        // Passing false keeps settings enabled so the "on" button can close preferences.
        changeCenterTitle(R.string.action_preferences, false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The preferences pane is added over the center frame without hiding the order form
        // underneath.
        preferencesFragment = new PreferencesFragment();

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
        fragmentTransaction.add(R.id.frame_center_fragment, preferencesFragment);
        fragmentTransaction.commit();

        // Overlays start transparent and become VISIBLE at once, so they block taps on the side
        // panes even before the fade over tablet_anim_time finishes.
        ViewHelper.setAlpha(frameLeftAbove, 0f);
        ViewHelper.setAlpha(frameRightAbove, 0f);

        frameLeftAbove.setVisibility(View.VISIBLE);
        frameRightAbove.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator leftAnim = ObjectAnimator.ofFloat(frameLeftAbove, "alpha", 1f);
        ObjectAnimator rightAnim = ObjectAnimator.ofFloat(frameRightAbove, "alpha", 1f);

        animatorSet.playTogether(leftAnim, rightAnim);
        animatorSet.setDuration(getResources().getInteger(R.integer.tablet_anim_time));
        animatorSet.start();
    }

    /**
     * Expects preferences to be open; the "on" button is visible only then and onBackPressed
     * checks the field first. Settings are backed up before the pane is removed.
     */
    protected void hidePreferences() {
        BackupHelper.backup(this);

        buttonSettingsOff.setVisibility(View.VISIBLE);
        buttonSettingsOn.setVisibility(View.INVISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        showCenterLogo();
        fragmentTransaction.show(orderFragment);

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
        fragmentTransaction.remove(preferencesFragment);
        preferencesFragment = null;

        fragmentTransaction.commit();

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator leftAnim = ObjectAnimator.ofFloat(frameLeftAbove, "alpha", 0f);
        ObjectAnimator rightAnim = ObjectAnimator.ofFloat(frameRightAbove, "alpha", 0f);

        animatorSet.playTogether(leftAnim, rightAnim);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Overlays become GONE only after the fade-out ends, so they keep blocking taps
                // during the fade.
                frameLeftAbove.setVisibility(View.GONE);
                frameRightAbove.setVisibility(View.GONE);
            }
        });

        animatorSet.setDuration(getResources().getInteger(R.integer.tablet_anim_time));
        animatorSet.start();
    }

    /**
     * Puts the favorites list in the left frame and the add-favorite form in the center in one
     * transaction, and closes the places picker; changeCenterTitle with true disables settings
     * while favorites are open.
     */
    protected void showFavorites(){
        buttonFavoritesOn.setVisibility(View.VISIBLE);
        buttonFavoritesOff.setVisibility(View.INVISIBLE);

        changeLeftTitle(R.string.title_favorites);
        hidePlacesListTitle();

        changeCenterTitle(R.string.title_add_fav, true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.hide(placesListFragment);

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);

        favoritesFragment = new FavoritesListFragment();
        fragmentTransaction.add(R.id.frame_left_fragment, favoritesFragment);

        addFavoriteFragment = new AddFavoriteFragment();
        fragmentTransaction.add(R.id.frame_center_fragment, addFavoriteFragment);

        fragmentTransaction.commit();
    }

    /**
     * Expects favorites to be open, as hideFavorites removes both favorites fragments. The center
     * title returns to the status title if a status pane exists, otherwise to the logo.
     */
    protected void hideFavorites(){
        buttonFavoritesOn.setVisibility(View.INVISIBLE);
        buttonFavoritesOff.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        changeLeftTitle(R.string.title_orders);
        hidePlacesListTitle();
        fragmentTransaction.show(ordersListFragment);

        if(orderStatusFragment !=null) {
            changeCenterTitle(R.string.title_status, true);
        } else {
            showCenterLogo();
        }

        if(placesListFragment.isVisible()) {
            fragmentTransaction.hide(placesListFragment);
        }

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);

        fragmentTransaction.remove(favoritesFragment);
        favoritesFragment = null;

        fragmentTransaction.remove(addFavoriteFragment);
        addFavoriteFragment = null;

        fragmentTransaction.commit();
    }

    @Override
    public void onPlaceAdded(Place place) {
        // A new favorite is flagged, tagged with the current city's port and saved before the
        // favorites list is reloaded.
        place.setFavorite(true);
        place.setCityPort(DatabaseManager.getInstance().getCity().getPort());

        DatabaseManager.getInstance().savePlace(place);

        favoritesFragment.refresh();
    }

    @Override
    public void onPlacesSelectRequested(Place place) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        placesListFragment.setArguments(place, 0, false);

        // The show is added after this second setCustomAnimations call, so it uses the app's own
        // slide animations; index 0 and false are passed because a favorite is being picked rather
        // than an order slot.
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);

        transaction.show(placesListFragment);
        transaction.commit();

        showPlacesListTitle();
    }

    @Override
    public void onAddFavoriteRequested() {
        // Resets the add-favorite form so a new favorite can be entered.
        addFavoriteFragment.clear();
    }

    @Override
    public void onEditFavoriteRequested(Place place) {
        // Loads the chosen favorite into the add-favorite form for editing.
        addFavoriteFragment.setPlace(place);
    }
}
