/*
 * Builds a taxi order on screen and sends it: the user picks route points, time, services, a
 * comment, an extra amount and an entrance, and the fragment keeps all of it in the single `order`
 * field that every handler reads and changes. Route, service and time changes restart a background
 * cost loader, whose result is written back into the order and the order button label. Pressing
 * the order button first ensures the phone number is verified by PIN, then `onOrder` adjusts time
 * and entrance and starts a second loader that posts the order. A successful post goes to
 * `onOrderPosted`, which stores the order, starts status checking, may show a notification, hands
 * the order to the activity and starts a fresh order through `clearOrder`.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.activity.MainActivity;
import com.elvanex.taxi2.android.activity.MainTabletActivity;
import com.elvanex.taxi2.android.activity.OrderStatusActivity;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.api.model.TempOrder;
import com.elvanex.taxi2.android.api.request.CostResponse;
import com.elvanex.taxi2.android.api.request.GetCostRequest;
import com.elvanex.taxi2.android.api.request.GetOrderStatusRequest;
import com.elvanex.taxi2.android.api.request.OrderResponse;
import com.elvanex.taxi2.android.api.request.PostOrderRequest;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.service.OrderStatusCheckerService;
import com.elvanex.taxi2.android.service.PhoneNumberCheckService;
import com.elvanex.taxi2.android.util.PlaceFactory;
import com.elvanex.taxi2.android.util.SwipeDismissTouchListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Each dialog callback interface is implemented here so child dialogs report back to this
 * fragment. Place picking, service picking and order status display go to the hosting activity,
 * and only when it implements OnOrderActionListener; otherwise those requests are silently
 * skipped.
 */
public class OrderFragment extends Fragment implements View.OnClickListener, PhoneDialogFragment.OnPhoneEnteredListener,
		EditCommentDialogFragment.OnCommentEditedListener, TimePickerDialog.OnTimeSetListener, AddCostDialogFragment.OnCostAddedListener,
		PinEnterDialogFragment.OnPinEnteredListener, EntranceSelectDialogFragment.OnEntranceSelectedListener {

	private static final String TAG = "com.elvanex.taxi2.android.fragment.orderFragment";

	/**
	 * Option flags set from outside through the updateCheck methods and never redrawn on their
	 * own. setOrder reads all six together, and onCommentEdited reads isDriver.
	 */
	private boolean isDriver = false;
	private boolean isJumpStart = false;
	private boolean isGreet = false;
	private boolean isCheque = false;
	private boolean isWoman = false;
	private boolean isSmoking = false;

	/**
	 * Implemented by the hosting activity; every call site checks the activity with instanceof
	 * first.
	 */
	public static interface OnOrderActionListener {
		/**
		 * Position is the route index, and place is null when that index is past the last stored
		 * place, i.e. the empty row used to add a new point.
		 */
		public void onPlaceSelectRequested(int position, Place place);
		public void onServicesSelectRequested(ArrayList<Service> services, View anchor);
        public void onOrderStatusRequested(Order order);
	}

	/**
	 * Key for the Order parcel in fragment arguments, saved state and both loader argument
	 * bundles.
	 */
	protected static final String EXTRA_ORDER = "order";
	/**
	 * Keeps the chosen entrance across recreation; it reaches the first place only when onOrder
	 * runs.
	 */
	private static final String EXTRA_ENTRANCE = "entrance";

    /**
     * Registered in onResume and unregistered in onPause, so the broadcast hides the PIN dialog
     * only while the fragment is resumed.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PhoneNumberCheckService.ACTION_HIDE_PIN_DIALOG.equals(intent.getAction())) {
                hidePinEnterDialog();
            }
        }
    };	

    /**
     * With a null order no arguments are set, and onCreateView then starts from a new Order.
     */
    public static OrderFragment newInstance(Order order) {

        OrderFragment orderFragment = new OrderFragment();

        if (order != null) {

            Bundle bundle = new Bundle(1);
            bundle.putParcelable(EXTRA_ORDER, order);
            orderFragment.setArguments(bundle);

        }

        return orderFragment;

    }

    /**
     * Subclasses may swap the layout, but it must still hold every view id looked up in
     * onCreateView.
     */
    protected int getLayoutResourceId() {
        return R.layout.fr_order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutResourceId(), container, false);
        // A static reference lets GetOrderStatusRequest reach this fragment. It is reassigned on
        // every view creation and cleared when the view is destroyed.
        GetOrderStatusRequest.orderFragment = this;

        layoutPlaces = (LinearLayout) view.findViewById(R.id.layout_places);
        textServices = (TextView) view.findViewById(R.id.title_services);
        textTime = (TextView) view.findViewById(R.id.title_time);
        textComment = (TextView) view.findViewById(R.id.title_comment);
        textAddCost = (TextView) view.findViewById(R.id.title_add_cost);
        textEntrance = (TextView) view.findViewById(R.id.title_entrance);

        layoutServiceIcons = (LinearLayout) view.findViewById(R.id.icons);

        view.findViewById(R.id.pref_time).setOnClickListener(this);
        view.findViewById(R.id.pref_services).setOnClickListener(this);
        view.findViewById(R.id.pref_comment).setOnClickListener(this);
        view.findViewById(R.id.pref_add_cost).setOnClickListener(this);

        buttonOrder = view.findViewById(R.id.btn_order);
        buttonOrder.setOnClickListener(this);
        progressOrder = buttonOrder.findViewById(R.id.btn_order_progress);
        textOrder = (TextView) buttonOrder.findViewById(R.id.btn_order_title);

        // Saved state wins over the arguments; the arguments are read only on first creation.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        Order order;
        if (savedInstanceState != null) {

            order = savedInstanceState.getParcelable(EXTRA_ORDER);
            if (order == null) {
                order = new Order();
            }
            entrance = savedInstanceState.getString(EXTRA_ENTRANCE);

        } else {
            order = new Order();
        }


        // Phone and city port are overwritten from the application settings each time, so a
        // restored order follows the current user and city.
        Taxi2App app = (Taxi2App) getActivity().getApplication();
        order.setUserPhone(app.getPhoneNumber());
        order.setCityPort(app.getCity().getPort());

        // Favorite services fill in only when the order has none of its own.
        if (order.getServices().isEmpty()) {
            order.setServices(app.getFavoriteServices());
        }
        // setOrder redraws every field and, through updatePlacesLayout(true), requests a cost when
        // places exist.
        setOrder(order);
        // Recomputes the extra amount from the selected services alone, so any user-added extra in
        // a restored order is dropped. Example: greet and smoking selected gives 10 + 5 = 15.
        onCostAdded(0);
        Log.d(TAG, "start view");
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_ORDER, order);
        outState.putString(EXTRA_ENTRANCE, entrance);
        // Setting the class loader lets the Bundle rebuild the custom Order parcelable when state
        // is restored.
        outState.setClassLoader(Order.class.getClassLoader());

    }

    @Override
    public void onResume() {

        super.onResume();
        Taxi2App app = (Taxi2App) getActivity().getApplication();

        // A city change while the fragment was away discards the order; otherwise only the time
        // label is refreshed.
        if (order.getCityPort() != app.getCity().getPort()) {
            clearOrder();
        } else {
            refreshLayout();
        }

        // Shows or hides the PIN dialog to match the current verification state of the saved
        // phone.
        checkPhoneNumber();

        // Paired with the unregister in onPause; registering here rather than in onCreateView
        // keeps both calls balanced.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                broadcastReceiver, new IntentFilter(PhoneNumberCheckService.ACTION_HIDE_PIN_DIALOG));

        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {

        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Clearing only when the reference still points here keeps a newer fragment's reference in
        // place.
        if (GetOrderStatusRequest.orderFragment == this) {
            GetOrderStatusRequest.orderFragment = null;
        }

    }


    public void updateServices(ArrayList<Service> services){

        // Unlike setOrder, this path requests a fresh cost for the new service list.
        onServices(services, true);
    }

    /**
     * The update methods only store the flag; nothing is redrawn until setOrder reads them.
     */
    public void updateCheckDriver(boolean isDriver){
        this.isDriver = isDriver;
    }

    public void updateCheckCheque(boolean isCheque){
        this.isCheque = isCheque;
    }

    public void updateCheckWoman(boolean isWoman){
        this.isWoman = isWoman;
    }

    public void updateCheckSmoking(boolean isSmoking){
        this.isSmoking = isSmoking;
    }

    public void updateCheckJumpStart(boolean isJumpStart){this.isJumpStart = isJumpStart;}

    public void updateCheckGreet(boolean isGreet){this.isGreet = isGreet;}

    @Override
    public void onClick(View v) {

        // While the post loader runs, every click is ignored; the flag is set in onCreateLoader
        // and cleared when that loader finishes or resets.
        if (isPostingOrder) {
            return;
        }

        // The window position computed here is only written to the log.
        Rect rc = new Rect();
        v.getWindowVisibleDisplayFrame(rc);

        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        rc.offset(xy[0], xy[1]);

        int x = rc.left;
        int y = rc.top;



        Taxi2App.log("onClick: x=" + x + " y=" + y);

        switch (v.getId()) {

            case R.id.btn_delete:

                Object token = v.getTag();
                // A place row can be deleted only while the progress indicator is GONE, which the
                // loader callbacks set when a request ends.
                if ((token instanceof Place) && (progressOrder.getVisibility() == View.GONE)) {

                    // The delete button sits inside the row, so its parent is the row that gets
                    // animated away.
                    View viewToRemove = (View) v.getParent();
                    onRemove((Place) token, viewToRemove);
                }
                break;

            case R.id.btn_order:
                // Названия услуг, кроме перечисленных, добавляются в комментарий
                ArrayList<Service> list = order.getServices();

                // A null comment becomes empty so the contains check and concatenation below work.
                if(order.getComment() == null){
                    order.setComment("");
                }

                // Before posting, the titles of selected services other than the six listed are
                // appended to the comment, separated by ", ". This runs on every press, so a
                // title the comment already holds is not appended again.
                for (Service service : list) {
                    if(service.getTitleResId() != R.string.service_wagon
                            && service.getTitleResId() != R.string.service_premium
                            && service.getTitleResId() != R.string.service_courier
                            && service.getTitleResId() != R.string.service_animal
                            && service.getTitleResId() != R.string.service_baggage
                            && service.getTitleResId() != R.string.service_conditioner
                            && !order.getComment().contains(getString(service.getTitleResId()))) {

                        order.setComment(order.getComment() + ", " + getString(service.getTitleResId()));
                    }
                }
                // Удаление первой запятой
                if(order.getComment().startsWith(", ")){
                    // Example: an empty comment plus one other service titled "X" becomes ", X" in
                    // the loop, and this step leaves "X".
                    order.setComment(order.getComment().substring(2, order.getComment().length()));
                }

                Taxi2App app = (Taxi2App) getActivity().getApplication();
                String phone = app.getPhoneNumber();
                order.setUserPhone(phone);
                // Three outcomes: no phone opens the phone dialog, a verified phone posts at once,
                // and otherwise the PIN dialog opens.
                if (TextUtils.isEmpty(phone)) {

                    showPhoneDialog();

                } else if (PhoneNumberCheckService.isPhoneReady(getActivity(), phone)) {

                    onOrder();

                } else {

                    showPinEnterDialog();
                    // Avoids sending a second verification request while one is still waiting for
                    // its PIN.
                    if (!PhoneNumberCheckService.isPhoneWait(getActivity(), phone)) {
                        PhoneNumberCheckService.requestPhoneNumberCheck(getActivity(), phone);
                    }

                }
                break;

            case R.id.pref_time:

                showTimeDialog(v);
                break;

            case R.id.pref_services:

                requestServicesChooser(v);
                break;

            case R.id.pref_comment:

                showCommentDialog(v);
                break;

            case R.id.pref_add_cost:

                // The add-cost dialog only opens once a cost has been computed. An unknown cost
                // is null, or begins with "null" when onOrderCost formatted a null cost.
                if (order.getCost() != null) {
                    if (!order.getCost().split(" ")[0].equals("null")) {
                        showAddCostDialog(v);
                    }
                }
                break;

            default:

                // Route rows carry a Place tag when filled, which is turned into its index, or an
                // Integer tag holding the index of the empty add row.
                Object tag = v.getTag();
                if (tag instanceof Place) {

                    onPlaceRequest(order.getPlaces().indexOf(tag));

                } else if (tag instanceof Integer) {

                    onPlaceRequest((Integer) tag);

                }

                break;


        }

    }

    /**
     * The row slides left by its own width and fades out over the platform's short animation time;
     * the place leaves the order only when the animation ends.
     */
    protected void onRemove(final Place place, View view) {

        ViewPropertyAnimator.animate(view)
                .translationX(-view.getWidth())
                .alpha(0)
                .setDuration(view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Removal is by object, and the rebuild that follows also requests a new
                        // cost.
                        order.getPlaces().remove(place);
                        updatePlacesLayout(true);

                    }
                });

    }

    public Order getOrder() {
        return order;
    }

    /**
     * Replaces the current order and redraws every field from it, in this order: extra amount,
     * button label, time, comment, cost, services and finally the route, which also asks for a
     * cost.
     */
    public void setOrder(Order order) {

        this.order = order;
        // The label shows the plain title when there is no positive extra or when all six option
        // flags are set; otherwise it shows the amount.
        if (order.getAdditionalCost() <= 0 || (isDriver && isJumpStart && isGreet && isCheque && isWoman && isSmoking)) {
            textAddCost.setText(getString(R.string.title_add_cost));
        } else {
            textAddCost.setText(getString(R.string.title_add_cost_format, order.getAdditionalCost()));
        }

        if (!TextUtils.isEmpty(order.getCost())) {

            // A route with a single place uses the city-ride label.
            if (order.getPlaces().size() == 1) {
                textOrder.setText(getString(R.string.btn_order_city_format, order.getCost()));
            } else {
                textOrder.setText(getString(R.string.btn_order_format, order.getCost()));
            }

        } else {
            textOrder.setText(R.string.btn_order);
        }


        Taxi2App app = (Taxi2App) getActivity().getApplication();

        // A missing time is filled from the favorite delay setting, which also sets the label.
        if (order.getDateTime() == null) {
            onTimeDelaySet(app.getFavoriteTimeDelay());

        } else {
            textTime.setText(timeFormat.format(order.getDateTime()));

        }

        if (TextUtils.isEmpty(order.getComment())) {
            textComment.setText(R.string.btn_comment_add);
        } else {
            textComment.setText(order.getComment());
        }

        // The stored cost is already formatted, so only its number goes back to onOrderCost.
        if (!TextUtils.isEmpty(order.getCost())) {
            // The stored cost is a formatted string; stripping the space and currency string
            // leaves the bare number, which onOrderCost formats again.
            onOrderCost(order.getUid(), order.getCost().replace(" " + getString(R.string.UAH), ""));
        }
        // Passing false here avoids a second cost request, since updatePlacesLayout(true) below
        // already asks for one.
        onServices(order.getServices(), false);

        updatePlacesLayout(true);

    }

    /**
     * Nothing changes when no phone number is saved.
     */
    protected void checkPhoneNumber() {

        Taxi2App app = (Taxi2App) getActivity().getApplication();
        String phone = app.getPhoneNumber();

        if (!TextUtils.isEmpty(phone)) {

            // A checked phone hides the dialog, a phone awaiting its PIN shows it, and any other
            // state hides it.
            if (PhoneNumberCheckService.isPhoneChecked(getActivity(), phone)) {

                hidePinEnterDialog();

            } else if (PhoneNumberCheckService.isPhoneWait(getActivity(), phone)) {

                showPinEnterDialog();

            } else {
                hidePinEnterDialog();
            }

        }

    }

    protected void hidePinEnterDialog() {

        FragmentManager fm = getChildFragmentManager();

        // PIN dialogs are children of this fragment and found by the "pin_dialog" tag.
        Fragment fragment = fm.findFragmentByTag("pin_dialog");

        if (fragment != null) {

            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();

        }

    }

    /**
     * Any existing PIN dialog is removed and a new one shown within one transaction, so at most one
     * instance carries the tag. The removed instance, shown again, would be dismissed at once by
     * the late dismiss message of its old dialog (a wrong PIN or a resend closed the dialog).
     */
    protected void showPinEnterDialog() {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("pin_dialog");
        if (fragment != null) {
            ft.remove(fragment);
        }
        // A new instance is made on every call, so the user always gets an empty dialog.
        fragment = PinEnterDialogFragment.newInstance();

        fragment.show(ft, "pin_dialog");
    }

    @Override
    public void onPinEntered(String pin) {

        // A correct PIN only closes the dialog; the order is not posted here, so the order button
        // must be pressed again.
        if (PhoneNumberCheckService.checkPin(getActivity(), pin)) {

            Toast.makeText(getActivity(), R.string.sms_check_notif_success, Toast.LENGTH_SHORT).show();
            hidePinEnterDialog();

        } else {

            Toast.makeText(getActivity(), R.string.toast_sms_check_wrong_pin, Toast.LENGTH_SHORT).show();
            showPinEnterDialog();

        }

    }

    @Override
    public void onPinResendRequest() {

        Taxi2App app = (Taxi2App) getActivity().getApplication();
        // A fresh check is requested for the saved phone and the dialog reopened for the new PIN.
        PhoneNumberCheckService.requestPhoneNumberCheck(getActivity(), app.getPhoneNumber());

        showPinEnterDialog();
    }

    /**
     * Only the time is refreshed; onTimeDelaySet overwrites the stored time only when it is null
     * or the delay index is 0.
     */
    protected void refreshLayout() {

        Taxi2App app = (Taxi2App) getActivity().getApplication();
        onTimeDelaySet(app.getFavoriteTimeDelay());

    }

    public void refreshPlaces() {

        updatePlacesLayout(true);
    }

    /**
     * Rebuilds the whole route list: one row per place plus an empty add row, an entrance row
     * under the first place, distance rows between later places, then the order button label and
     * an optional cost request.
     */
    protected void updatePlacesLayout(boolean isCostRequired) {

        LayoutInflater inflater = getLayoutInflater(null);

        ArrayList<Place> places = order.getPlaces();
        int placesCount = places.size();

        if (placesCount == 0) {

            // The order button stays disabled until at least one place exists.
            buttonOrder.setEnabled(false);

        } else {

            buttonOrder.setEnabled(true);

        }

        // One extra row for adding a point: with two places, rows 0 and 1 show them and row 2 is
        // the empty add row.
        int count = placesCount + 1;
        int last = count - 1;

        // All rows are inflated again on every call, so tags and listeners are set fresh each
        // time; only the entrance row is kept and re-added.
        layoutPlaces.removeAllViews();

        String route = getString(R.string.main_alphabet);

        for (int i = 0; i <= last; i++) {

            // The entrance row goes before the second route row, right under the first place.
            // Example: places A and B give rows A, entrance, B, empty.
            if ((i == 1) && (placesCount > 0)) {

                if (entranceView == null) {

                    // Inflated only once and kept in a field, so its text view and listener
                    // survive rebuilds.
                    entranceView = inflater.inflate(R.layout.order_item_entrance, layoutPlaces, false);
                    entranceView.setOnClickListener(entranceClickListener);

                }
                layoutPlaces.addView(entranceView);

                textEntrance = (TextView) entranceView.findViewById(R.id.title_entrance);
                ImageView line = (ImageView) entranceView.findViewById(R.id.line);

                // A solid connecting line is used when a destination exists, and a dotted one when
                // only the pickup place is set.
                if (placesCount > 1) {

                    line.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    line.setImageResource(R.drawable.a_to_b_line);

                } else {

                    line.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    line.setImageResource(R.drawable.dotted_wayline);

                }

                Place place = placesCount > 0 ? places.get(0) : null;
                // Place is non-null here because placesCount is above 0; a stored entrance on the
                // first place updates the field and label, otherwise they keep their last value.
                if (!TextUtils.isEmpty(place.getEntrance())) {

                    onEntranceSelected(place.getEntrance());

                }

            }

            View view = inflater.inflate(R.layout.order_item_place, layoutPlaces, false);
            layoutPlaces.addView(view);

            View btnPlace = view.findViewById(R.id.btn_place);

            ImageView marker = (ImageView) view.findViewById(R.id.number);
            ImageView dotted_top = (ImageView) view.findViewById(R.id.dotted_top);
            ImageView dotted_bottom = (ImageView) view.findViewById(R.id.dotted_bottom);

            TextView number = (TextView) view.findViewById(R.id.number_txt);
            TextView title = (TextView) view.findViewById(R.id.title);

            // The letter comes from main_alphabet by row index and is clamped to its last
            // character. Example: with a five-letter alphabet, row 7 uses index 4.
            int j = Math.min(i, route.length() - 1);
            number.setText(route.substring(j, j + 1));
            // Dotted connectors join neighbouring rows: a bottom one on every row but the last and
            // a top one on every row but the first.
            if(i < last){
                view.findViewById(R.id.dotted_bottom).setVisibility(View.VISIBLE);
            }
            if(i > 0){
                view.findViewById(R.id.dotted_top).setVisibility(View.VISIBLE);
            }

            View btnDelete = view.findViewById(R.id.btn_delete);

            // Filled rows get a Place and a delete button; the last row is the add row.
            if (i < placesCount) {
                Place place = places.get(i);

                btnDelete.setVisibility(View.VISIBLE);

                // Favorite places prefer their title and fall back to address plus number; other
                // places prefer address plus number, then address, then title.
                if (place.isFavorite()) {
                    view.findViewById(R.id.favorite).setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(place.getTitle())) {
                        if(place.getNumber() != null){
                            title.setText(String.format("%s %s", place.getAddress(), place.getNumber()));
                        } else {
                            title.setText(place.getAddress());
                        }
                    } else {
                        title.setText(place.getTitle());
                    }

                } else {
                    view.findViewById(R.id.favorite).setVisibility(View.GONE);
                    if(place.getNumber() != null){
                        title.setText(String.format("%s %s", place.getAddress(), place.getNumber()));
                    } else if (TextUtils.isEmpty(place.getTitle())) {
                        title.setText(place.getAddress());
                    } else {
                        title.setText(place.getTitle());
                    }

                }

                // The Place tag lets onClick find the place to delete or the index to edit.
                btnDelete.setTag(place);
                view.setTag(place);
                btnPlace.setTag(place);
                btnPlace.setSelected(true);
                title.setSelected(true);
                number.setSelected(true);

                // The marker image depends on position: a single place, the last of several, the
                // first of several, or one in the middle.
                if (i == placesCount - 1) {

                    if (i == 0) {

                        marker.setImageResource(R.drawable.circle_active);

                    } else {

                        dotted_top.setImageResource(R.drawable.a_to_b_line);
                        dotted_top.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        marker.setImageResource(R.drawable.circle_active_up);

                    }

                } else if (i == 0) {

                    marker.setImageResource(R.drawable.circle_active_down);
                    dotted_bottom.setImageResource(R.drawable.a_to_b_line);
                    dotted_bottom.setScaleType(ImageView.ScaleType.CENTER_CROP);

                } else {

                    dotted_top.setImageResource(R.drawable.a_to_b_line);
                    dotted_top.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    dotted_bottom.setImageResource(R.drawable.a_to_b_line);
                    dotted_bottom.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    marker.setImageResource(R.drawable.circle_active_dual);
                }

                // A swipe removes the place at once, without the slide animation used by the
                // delete button, and rebuilds the list with a cost request.
                SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                        btnPlace,
                        place,
                        new SwipeDismissTouchListener.OnDismissCallback() {
                            @Override
                            public void onDismiss(View view, Object token) {
                                order.getPlaces().remove(token);
                                updatePlacesLayout(true);
                            }
                        });

                btnPlace.setOnTouchListener(touchListener);

            } else {

                btnDelete.setVisibility(View.INVISIBLE);
                // The Integer tag holds this row's index, equal to placesCount, so onPlaceRequest
                // gets a null place and the activity treats it as a new point.
                view.setTag(Integer.valueOf(i));
                btnPlace.setTag(view.getTag());
                btnPlace.setSelected(false);
                number.setSelected(false);
                title.setSelected(false);

            }

            view.findViewById(R.id.btn_delete).setOnClickListener(this);

            btnPlace.setOnClickListener(this);

        }

        // Distance rows are added for each pair from index 2 on, in reverse order so inserting at
        // i + 1 does not shift positions still to be used. Example: with three places, the
        // distance between places 1 and 2 goes in at child 3, just before row 2.
        float[] result = new float[1];
        for (int i = placesCount - 1; i >= 2; i--) {

            View view = inflater.inflate(R.layout.order_item_distance, layoutPlaces, false);
            TextView txt = (TextView) view.findViewById(R.id.title_distance);
            Place placeCur = places.get(i);
            Place placePrev = places.get(i - 1);

            Location.distanceBetween(placeCur.getLatitude(), placeCur.getLongitude(),
                    placePrev.getLatitude(), placePrev.getLongitude(), result);

            // Kilometres are truncated, and the second format argument is km * 2 + 10 by integer
            // math: 7,850 m gives 7 and 24.
            int km = (int) (result[0] / 1000);

            txt.setText(getString(R.string.distance_order, km, km * 60 / 30 + 10));
            layoutPlaces.addView(view, i + 1);

        }


        // The label is reset before any new cost arrives; with no places the progress indicator is
        // hidden and no request is made.
        if (places.size() == 1) {

            textOrder.setText(R.string.btn_order_city);
            if (isCostRequired) {
                requestCost();
            }

        } else if (places.size() >= 2) {

            textOrder.setText(R.string.btn_order);
            if (isCostRequired) {
                requestCost();
            }

        } else {

            textOrder.setText(R.string.btn_order);
            progressOrder.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Nothing is requested without places. A missing time is filled first, since the order passed
     * through the loader's argument bundle carries it.
     */
    public void requestCost() {
        if (!order.getPlaces().isEmpty()) {


            if (order.getDateTime() == null) {
                Taxi2App app = (Taxi2App) getActivity().getApplication();
                onTimeDelaySet(app.getFavoriteTimeDelay());
            }

            Bundle bundle = new Bundle(1);
            bundle.putParcelable(EXTRA_ORDER, order);
            // Loader ids 103 (cost) and 104 (post) are restarted on every request, so a newer
            // request replaces a pending one of the same kind. A restart while a load runs would
            // only queue the new loader, which never loads: the running one is dropped first.
            getLoaderManager().destroyLoader(103);
            getLoaderManager().restartLoader(103,
                    bundle, costResponseLoaderCallbacks).forceLoad();
        }

    }

    public void onOrderCost(String uid, String costString) {

        costString = getString(R.string.format_price, costString);
        if (order.getPlaces().size() == 1) {
            textOrder.setText(getString(R.string.btn_order_city_format, costString));
        } else {
            textOrder.setText(getString(R.string.btn_order_format, costString));
        }

        // The formatted string becomes the stored cost, which other methods split at its first
        // space to read the number.
        order.setCost(costString);

    }

    public void onOrder() {

        Taxi2App app = (Taxi2App) getActivity().getApplication();

        String costString = order.getCost();
        // The minimum-cost check runs only with a non-zero extra and a known cost. The number
        // before the first space is parsed; a failed parse leaves -1 and skips the check. Example:
        // "35 …" with a minimum of 40 shows the toast and returns.
        if (order.getAdditionalCost() != 0 && costString != null) {
            int cost = -1;
            int blankPos = costString.indexOf(' ');
            if (blankPos > 0) {
                try {
                    cost = Integer.parseInt(costString.substring(0, blankPos));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
            if (cost != -1 && cost < app.getMinCost()) {
                Toast.makeText(getActivity(), getString(R.string.toast_min_cost, app.getMinCost()), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // onTimeDelaySet fills the time so the null check below cannot meet a null value.
        if (order.getDateTime() == null) {
            onTimeDelaySet(app.getFavoriteTimeDelay());
        }

        // Times less than 600,000 ms (10 minutes) ahead, including past times, are moved to now
        // plus 10 minutes. Example: a time 5 minutes ahead becomes 10 minutes ahead.
        if ((order.getDateTime().getTime() - (new Date().getTime())) < 600000) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MINUTE, 10);
            order.setDateTime(calendar.getTime());
        }

        // The entrance chosen in the dialog is written into the first place just before posting.
        if (entrance != null && !order.getPlaces().isEmpty()) {
            Place item = order.getPlaces().get(0);

            if (!TextUtils.equals(item.getEntrance(), entrance)) {
                item.setEntrance(entrance);
            }

        }

        // Offline, no loader starts; an alert dialog replaces any earlier one under the "alert"
        // tag.
        if (isInternetConnected()) {

			Bundle bundle = new Bundle(1);
			bundle.putParcelable(EXTRA_ORDER, order);
			// Restarting loader 104 replaces an older post request with this order.
			getLoaderManager().restartLoader(104, bundle, postOrderLoaderCallbacks).forceLoad();
        } else {

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("alert");
            if(fragment != null) {
                ft.remove(fragment);
            }
            final String title = getString(R.string.dlg_internet_error_title);
            final String message = getString(R.string.dlg_internet_error_message);
            fragment = AlertDialogFragment.newInstance(title, message);
            fragment.show(ft, "alert");

        }

    }

    /**
     * An index past the end gives a null place, telling the activity to add a new point.
     */
    protected void onPlaceRequest(int index) {
        Place place = index < order.getPlaces().size() ? order.getPlaces().get(index) : null;
        if (getActivity() instanceof OnOrderActionListener) {
            ((OnOrderActionListener) getActivity()).onPlaceSelectRequested(index, place);
        }
    }

    /**
     * Replaces the service list and redraws icons and a comma-joined title list. A cost is
     * requested when the list goes from non-empty to empty, or when isCostRequired is set for a
     * non-empty list.
     */
    protected void onServices(ArrayList<Service> services, boolean isCostRequired) {
        boolean isEmptyBefore = order.getServices().isEmpty();
        order.setServices(services);

        layoutServiceIcons.removeAllViews();
        if (services.isEmpty()) {
            if (!isEmptyBefore) {
                requestCost();
            }
            textServices.setText(R.string.service_empty);
        } else {
            StringBuilder builder = new StringBuilder();
            for (Service service : services) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(getString(service.getTitleResId()));
                ImageView iv = new ImageView(getActivity());
                iv.setImageResource(service.getIconResId());
                layoutServiceIcons.addView(iv);
                // Selecting premium while the extra is negative resets the extra to the service
                // surcharges through onCostAdded(0).
                if (service.getTitleResId() == R.string.service_premium) {
                    if (order.getAdditionalCost() < 0) {
                        onCostAdded(0);
                    }
                }
            }
            textServices.setText(builder.toString());
            if (isCostRequired) {
                requestCost();
            }
        }

    }

    protected void requestServicesChooser(View v) {
        if (getActivity() instanceof OnOrderActionListener) {
            ((OnOrderActionListener) getActivity()).onServicesSelectRequested(order.getServices(), v);
        }
    }

    /**
     * Dialogs are anchored to the tapped view only on tablets.
     */
    protected void showTimeDialog(View v) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("time_dialog");
        if (fragment != null) {
            ft.remove(fragment);
        } else {
            fragment = TimeDialogFragment.newInstance(order.getDateTime());
        }

        if (Taxi2App.isTablet(getActivity())) {
            ((TimeDialogFragment) fragment).setAnchor(v);
        }

        fragment.show(ft, "time_dialog");
    }

    /**
     * Works out the lowest extra the dialog allows, where negative means a discount. It starts at
     * -10; a cost under 40 sets it to 30 minus the cost, so 25 gives 5 and 35 gives -5. An amount
     * already on the label is added and the sum capped at 0, so -10 with 15 gives 0. Premium
     * forces 0.
     */
    private void showAddCostDialog(View v) {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("add_cost_dialog");
        if (fragment == null) {
            int minCost = -10;
            Log.d(TAG, "minAddCost1" + minCost );
            // The cost string with its space and currency removed must parse as a whole number
            // here.
            if(Integer.valueOf(order.getCost().replace(" " + getString(R.string.UAH),"")) < 40){
                minCost = 30 - Integer.valueOf(order.getCost().replace(" " + getString(R.string.UAH), ""));
                Log.d(TAG, "minAddCost2" + minCost );
            }
            // The label text is stripped of its money suffix and title prefix to leave the extra
            // amount already chosen.
            if(!textAddCost.getText().toString().equals(getString(R.string.title_add_cost))){
                minCost += Integer.valueOf(textAddCost.getText().toString()
                        .replace(" " + getString(R.string.money), "")
                        .replace(getString(R.string._title_add_cost) + " ", ""));
                if(minCost > 0){
                    minCost = 0;
                }
            }

            // The labeled break stops the loop at the first premium service.
            nextService:
            for (Service service : order.getServices()) {
                switch (service.getTitleResId()){
                    case R.string.service_premium:
                        minCost = 0;
                        break nextService;
                }
            }

            // The dialog opens at 0 with the computed lower bound.
            fragment = AddCostDialogFragment.newInstance(0, minCost);
        } else {
            ft.remove(fragment);
        }

        if (Taxi2App.isTablet(getActivity())) {
            ((AddCostDialogFragment) fragment).setAnchor(v);
        }

        fragment.show(ft, "add_cost_dialog");

    }

    /**
     * The extra amount is the user's amount plus fixed surcharges per selected service: greet 10,
     * driver 100, jump start 30, cheque 1, smoking 5. Example: greet, driver and cheque with 20
     * entered gives 20 + 111 = 131. The label shows only the user's amount.
     */
    @Override
    public void onCostAdded(int cost) {
        int needToPay = 0;
        ArrayList<Service> services = order.getServices();
        for (Service service : services) {

            if(service.getTitleResId() == R.string.service_greet){
                needToPay = needToPay + 10;
            }

            if(service.getTitleResId() == R.string.service_driver) {
                needToPay = needToPay + 100;
            }

            if(service.getTitleResId() == R.string.service_jumpstart){
                needToPay = needToPay + 30;
            }

            if(service.getTitleResId() == R.string.service_cheque){
                needToPay = needToPay + 1;
            }
            if(service.getTitleResId() == R.string.service_smoking){
                needToPay = needToPay + 5;
            }

        }

        Log.d(TAG, "service cost: " + needToPay);

        order.setAdditionalCost(cost + needToPay);
        Log.d(TAG, String.valueOf(needToPay));
        if (cost != 0) {
            textAddCost.setText(getString(R.string.title_add_cost_format, cost));
        } else {
            textAddCost.setText(getString(R.string.title_add_cost));
        }

        // The cost is re-requested only if one is already known, so an order without a cost does
        // not trigger a new request from here.
        if (!TextUtils.isEmpty(order.getCost())) {
            requestCost();
        }

    }

    /**
     * The dialog opens pre-filled with the current entrance.
     */
    protected void showEntranceDialog() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("entrance_dialog");
        if (fragment != null) {
            ft.remove(fragment);
        } else {
            fragment = EntranceSelectDialogFragment.newInstance(entrance);
        }

        fragment.show(ft, "entrance_dialog");
    }

    /**
     * The entrance is only kept in the field and label here; onOrder copies it into the first
     * place. textEntrance stays null until the entrance row has been inflated.
     */
    @Override
    public void onEntranceSelected(String entrance) {
        this.entrance = entrance;

        if (textEntrance != null) {
            if (TextUtils.isEmpty(entrance)) {
                textEntrance.setText(R.string.title_entrance_select);
            } else {
                textEntrance.setText(getString(R.string.title_entrance, entrance));
            }
        }

    }

    /**
     * Pre-filled with the saved phone number.
     */
    protected void showPhoneDialog() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("phone_dialog");
        if (fragment != null) {
            ft.remove(fragment);
        } else {
            Taxi2App app = (Taxi2App) getActivity().getApplication();
            fragment = PhoneDialogFragment.newInstance(app.getPhoneNumber(), false);
        }

        fragment.show(ft, "phone_dialog");
    }

    /**
     * The number is saved in the application first, so later checks and requests use it.
     */
    @Override
    public void onPhoneEntered(String phoneNumber) {

        Taxi2App app = (Taxi2App) getActivity().getApplication();
        app.savePhoneNumber(phoneNumber);
        order.setUserPhone(phoneNumber);

        if (PhoneNumberCheckService.isPhoneReady(getActivity(), phoneNumber)) {
            onOrder();
        } else {

            PhoneNumberCheckService.requestPhoneNumberCheck(getActivity(), phoneNumber);
            showPinEnterDialog();

        }

    }

    /**
     * The dialog opens with the current comment, which may already contain appended service
     * titles.
     */
    protected void showCommentDialog(View v) {
        Log.d("LOG", order.getServices().toString());
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("comment_dialog");
        if (fragment != null) {
            ft.remove(fragment);
        } else {
            fragment = EditCommentDialogFragment.newInstance(order.getComment());
        }

        if (Taxi2App.isTablet(getActivity())) {
            ((EditCommentDialogFragment) fragment).setAnchor(v);
        }

        fragment.show(ft, "comment_dialog");
    }

    @Override
    public void onCommentEdited(String comment) {
        comment = comment.trim();
        // When the driver option is on, the word is added to the typed comment unless it already
        // contains it. The label shows the typed text.
        if(isDriver){
            if(!TextUtils.isEmpty(comment)) {
                if(!comment.contains("Драйвер")){
                    order.setComment(comment +  ", Драйвер");
                } else {
                    order.setComment(comment);
                }
            } else {
                order.setComment("Драйвер");
            }
        } else {
            order.setComment(comment);
        }
        // The label shows the trimmed typed text even when the stored comment has the extra word
        // added.
        if (TextUtils.isEmpty(comment)) {
            textComment.setText(R.string.btn_comment_add);
        } else {
            textComment.setText(comment);
        }
    }

    /**
     * A chosen hour below the current hour is taken as tomorrow. Example: at 22:00, choosing 01:30
     * gives tomorrow at 01:30. The same hour with an earlier minute stays today, and onOrder later
     * lifts it to now plus 10 minutes.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // getInstance returns the current time, so this is the current hour.
        int prevHour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTime(new Date());
        boolean isTomorrow = false;
        if (prevHour > hourOfDay) {
            isTomorrow = true;
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MILLISECOND, 0);

        Date dateTime = calendar.getTime();
        // Only a changed time updates the label and requests a new cost.
        if (order.getDateTime() == null || !dateTime.equals(order.getDateTime())) {
            if (isTomorrow) {
                textTime.setText(getString(R.string.format_tomorrow, timeFormat.format(dateTime)));
            } else {
                textTime.setText(timeFormat.format(dateTime));
            }

            order.setDateTime(dateTime);
            requestCost();
        }
    }


    /**
     * timeSeconds is the wait until pickup and reserveSeconds, when positive, marks a reservation.
     * The order is saved with its status, wait time, cost and uid, status checking starts, a
     * notification is shown only for non-reservations, the activity gets the order, and a new
     * order takes its place.
     */
    public void onOrderPosted(String uid, int timeSeconds, int reserveSeconds, String cost) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, timeSeconds);

        Date waitTime = calendar.getTime();

        boolean isReservation = reserveSeconds > 0;

        Date orderTime = order.getDateTime();
        if (isReservation) {

            calendar.setTime(order.getDateTime());
            calendar.add(Calendar.MINUTE, -30);
            orderTime = calendar.getTime();

            calendar.setTime(new Date());
            calendar.add(Calendar.SECOND, reserveSeconds);
            waitTime = calendar.getTime();
        }

        // Reservations show the order time minus 30 minutes, otherwise the wait end. Example: a
        // 20:00 reservation shows 19:30.
        String orderTimeFormatted = timeFormat.format(isReservation ? orderTime : waitTime);

        final String notificationText;
        if (isReservation) {

            notificationText = getString(R.string.order_wait_format_reservation, orderTimeFormatted);
        } else {
            notificationText = getString(R.string.notification_order_text);
        }


        TempOrder tempOrder = new TempOrder(uid, null);
        // Reservations store the order time as the wait time; other orders store now plus
        // timeSeconds.
        tempOrder.setWaitTime(isReservation ? order.getDateTime() : waitTime);
        DatabaseManager.getInstance().updateTempOrder(tempOrder);

        order.setStatus(notificationText);
        order.setOrderTime(waitTime);
        // A cost from the post response, set when the cost was fetched during posting, replaces
        // the stored one.
        if (cost != null) {
            order.setCost(cost);
        }

        order.setUid(uid);
        order.setActive(true);

        DatabaseManager.getInstance().saveOrder(order);
        Taxi2App.log("CREATE UPDATE FOR " + uid);

        OrderStatusCheckerService.requestOrderStatusCheck(getActivity(), order);

        // The order id is both the notification id and the pending intent request code, so each
        // order gets its own notification and intent; FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing intent.
        if (!isReservation) {

            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getActivity());

            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(
                    PlaceFactory.createOrderNotificationTitle(
                            order,
                            getString(R.string.route_undefined)
                    )
            ).setContentText(notificationText)
                    .setTicker(notificationText)
                    .setVibrate(Taxi2App.NOTIFICATION_VIBRATE_PATTERN)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            Intent resultIntent = new Intent(getActivity(),
                    Taxi2App.isTablet(getActivity()) ? MainTabletActivity.class : OrderStatusActivity.class);
            resultIntent.putExtra("order_status", order);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
            // The parent stack makes Back from the status screen lead to the main activity.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            order.getId(),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationManager.notify(order.getId(), notificationBuilder.build());

        }

        if (getActivity() instanceof OnOrderActionListener) {
            ((OnOrderActionListener) getActivity()).onOrderStatusRequested(order);
        }

        // The activity has already received the posted order object; the field now points to a new
        // order.
        clearOrder();
    }

    /**
     * Starts a new order with the current city, phone, favorite services and time, redrawing
     * services and route without a cost request.
     */
    public void clearOrder() {
        order = new Order();
        Taxi2App app = (Taxi2App) getActivity().getApplication();
        order.setCityPort(app.getCity().getPort());
        order.setUserPhone(app.getPhoneNumber());

        if (order.getServices().isEmpty()) {
            order.setServices(app.getFavoriteServices());
        }

        if(order.getDateTime() == null) {
            onTimeDelaySet(app.getFavoriteTimeDelay());
        } else {
            textTime.setText(timeFormat.format(order.getDateTime()));
        }

        textOrder.setText(R.string.btn_order);
        onServices(order.getServices(), false);
        updatePlacesLayout(false);
    }

    /**
     * The position indexes R.array.time_value, whose value is added as minutes to now for the
     * label. The stored time is replaced only when it is null or the position is 0; otherwise only
     * the label changes.
     */
    public void onTimeDelaySet(int position) {
        if (position == 0) {
            textTime.setText(R.string.time_now);
        }

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, getResources().getIntArray(R.array.time_value)[position]);

        textTime.setText(timeFormat.format(calendar.getTime()));


        //   Локальное сохранения текущего времени при изменении времени
        if(order.getDateTime() == null || position == 0) {
            order.setDateTime(calendar.getTime());
        }
    }

    /**
     * Skipped once the fragment is detached. The title carries the code; with empty text the
     * message depends on connectivity, and offline the title becomes the internet error title.
     */
    public void onError(String text, int code) {

        if (getActivity() != null) {

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("alert");
            if(fragment != null) {
                ft.remove(fragment);
            }
            String title = getString(R.string.dlg_server_error_title, String.valueOf(code));
            String message;
            if (TextUtils.isEmpty(text)) {

                if (isInternetConnected()) {

                    message = getString(R.string.dlg_server_error_message);

                } else {

                    title = getString(R.string.dlg_internet_error_title);
                    message = getString(R.string.dlg_internet_error_message);
                }

            } else {
                message = text;
            }

            fragment = AlertDialogFragment.newInstance(title, message);
            fragment.show(ft, "alert");

        }

    }

    /**
     * Returns true when detached, and false when there is no active network or it is unavailable
     * or disconnected.
     */
    private boolean isInternetConnected() {

        boolean result = true;

        if (getActivity() != null) {

            ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if (info == null || !info.isAvailable() || !info.isConnected()) {
                result = false;
            }

        }

        return result;
    }

    /**
     * 24-hour hours and minutes, used for the time label and notification text.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private TextView textTime;
    private TextView textServices;
    private TextView textComment;
    public TextView textAddCost;
    private TextView textEntrance;

    private LinearLayout layoutPlaces;
    private LinearLayout layoutServiceIcons;

    /**
     * Kept across route rebuilds so the entrance row is inflated only once.
     */
    private View entranceView;
    private String entrance;

    private View progressOrder;
    private TextView textOrder;

    private View buttonOrder;

	/**
	 * Starts as an empty order so the field is non-null before onCreateView sets the real one.
	 */
	private Order order = new Order();

	/**
	 * Blocks clicks while an order is being posted.
	 */
	private boolean isPostingOrder = false;

	/**
	 * Loader callbacks for the cost request on loader 103; progress changes are posted to the
	 * button's queue.
	 */
	private final LoaderManager.LoaderCallbacks<CostResponse> costResponseLoaderCallbacks
			= new LoaderManager.LoaderCallbacks<CostResponse>() {
		@Override
		public Loader<CostResponse> onCreateLoader(int id, Bundle args) {

			Taxi2App application = (Taxi2App) getActivity().getApplication();
			final Client client = application.getClient();
			final Order order = args.getParcelable(EXTRA_ORDER);

			buttonOrder.post(new Runnable() {

				@Override
				public void run() {
					progressOrder.setVisibility(View.VISIBLE);
				}
			});

			AsyncTaskLoader<CostResponse> loader = new AsyncTaskLoader<CostResponse>(getActivity()) {
				@Override
				public CostResponse loadInBackground() {
					// Runs on a background thread with the order taken from the loader's argument
					// bundle.
					return client.execute(new GetCostRequest(order));
				}
			};

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<CostResponse> loader, CostResponse response) {

			buttonOrder.post(new Runnable() {

				@Override
				public void run() {
					// The posted runnable runs after onOrderCost below, so a plain label means no
					// cost arrived; the extra is then reset to the service surcharges.
					if(textOrder.getText().toString().equals(getString(R.string.btn_order))){
						Log.d(TAG, "onLoad");
						onCostAdded(0);
					}
					progressOrder.setVisibility(View.GONE);
					buttonOrder.setEnabled(true);
				}
			});

			// A null cost leaves the stored cost and label as they were.
			if (response.getCost() != null) {
                Log.d("COST", response.getCost());
				onOrderCost(response.getUid(), response.getCost());
			}
		}

		@Override
		public void onLoaderReset(Loader<CostResponse> loader) {

			buttonOrder.post(new Runnable() {

				@Override
				public void run() {
					progressOrder.setVisibility(View.GONE);
				}
			});

		}
	};

	/**
	 * Loader callbacks for posting the order on loader 104.
	 */
	private final LoaderManager.LoaderCallbacks<OrderResponse> postOrderLoaderCallbacks = new LoaderManager.LoaderCallbacks<OrderResponse>() {
		@Override
		public Loader<OrderResponse> onCreateLoader(int id, Bundle args) {

			Taxi2App app = (Taxi2App) getActivity().getApplication();
			final Client client = app.getClient();
			final Order order = args.getParcelable(EXTRA_ORDER);

			// Set as soon as the loader is created, so clicks are blocked until it finishes or
			// resets.
			isPostingOrder = true;

			buttonOrder.post(new Runnable() {
				@Override
				public void run() {
					progressOrder.setVisibility(View.VISIBLE);
				}
			});

			// Read on the main thread so the background code does not touch the application
			// object.
			final int minCost = app.getMinCost();

			AsyncTaskLoader<OrderResponse> loader = new AsyncTaskLoader<OrderResponse>(getActivity()) {
				@Override
				public OrderResponse loadInBackground() {
					String costString = null;

					// Without a known cost, one is fetched first and used only when the request
					// succeeded with non-empty cost and currency. With a non-zero extra and a cost
					// below the minimum, null is returned and nothing is posted.
					if (TextUtils.isEmpty(order.getCost())) {

						CostResponse costResponse = client.execute(new GetCostRequest(order));

						if (costResponse.isSuccess() && !TextUtils.isEmpty(costResponse.getCost()) && !TextUtils.isEmpty(costResponse.getCurrency())) {
							costString = costResponse.getCost();
						}

						if (order.getAdditionalCost() != 0 && costString != null) {

							int cost = -1;
							int blankPos = costString.indexOf(' ');
							if (blankPos > 0) {
								try {
									cost = Integer.parseInt(costString.substring(0, blankPos));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

							}
							if (cost != -1 && cost < minCost) {
								return null;
							}
						}

					}
					// A cost fetched here is attached to the response so onOrderPosted stores it.
					OrderResponse response = client.execute(new PostOrderRequest(order));
					if (costString != null) {
						response.setCost(costString);
					}
					return response;
				}
			};

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<OrderResponse> loader, OrderResponse response) {

			isPostingOrder = false;

			// A null response means the minimum-cost check in the background rejected the order.
			if (response == null) {

                Taxi2App app = (Taxi2App) getActivity().getApplication();
				Toast.makeText(getActivity(), getString(R.string.toast_min_cost, app.getMinCost()), Toast.LENGTH_SHORT).show();
				progressOrder.setVisibility(View.GONE);

			} else {

				if (response.isError()) {

					// Server errors pass their description and code; other errors pass the error
					// class name with code 0, or null text with -10, which lets onError choose its
					// message by connectivity.
					if (response.isServerError()) {
                        onError(response.getErrorDescription(), response.getErrorCode());
					} else {
						if (response.getErrorClass() != null) {
							onError(response.getErrorClass().getSimpleName(), 0);
						} else {
							onError(null, -10);
						}
					}

				} else {

					onOrderPosted(response.getUid(), response.getSearchTime(), response.getSearchDelay(), response.getCost());

				}

				buttonOrder.post(new Runnable() {

					@Override
					public void run() {
						progressOrder.setVisibility(View.GONE);
					}
				});

			}

		}

		@Override
		public void onLoaderReset(Loader<OrderResponse> loader) {
			isPostingOrder = false;

			buttonOrder.post(new Runnable() {

				@Override
				public void run() {
					progressOrder.setVisibility(View.GONE);
				}
			});

		}

	};

	/**
	 * Click handler for the shared entrance row, kept in a field so every rebuild reuses it.
	 */
	private final View.OnClickListener entranceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			showEntranceDialog();

		}
	};


}
