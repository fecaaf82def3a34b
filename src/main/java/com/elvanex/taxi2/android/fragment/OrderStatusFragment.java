/*
 * Shows one taxi order's live status: time, route with letters and distances, comment, cost, car
 * details and services, with buttons to cancel, repeat, or repeat with extra cost. The order comes
 * from saved state or arguments, and setOrder renders it into views that onCreateView binds, so
 * setOrder must run after those views exist. While the fragment is resumed, a receiver applies
 * status and cost broadcasts for the same order uid and re-renders. In the same period, a Handler
 * runnable re-runs updateWaitTime about once a second to show a countdown. Cancelling runs an
 * OrderCancelRequest on a loader, and on success onOrderCancel stops the service checks and saves
 * the order as inactive; repeating hands a copy to the host activity through
 * OrderStatusActionListener.
 */
package com.elvanex.taxi2.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.api.request.GetOrderStatusRequest;
import com.elvanex.taxi2.android.api.request.OrderCancelRequest;
import com.elvanex.taxi2.android.api.request.OrderCancelResponse;
import com.elvanex.taxi2.android.api.request.PostOrderRequest;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.service.OrderStatusCheckerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OrderStatusFragment extends Fragment {

    private static final String TAG = "com.elvanex.taxi2.android.fragment";
    /**
     * Key for the order Parcelable in fragment arguments, saved state and incoming broadcast
     * extras.
     */
    private static final String EXTRA_ORDER = "order";

    private LinearLayout layoutPlaces, layoutServiceIcons;
    private View layoutCar, layoutComment, layoutServices, separatorComment, separatorCar, separatorServices;
    private TextView textTime, textDebug, textStatus, textComment, textCost, textServices, textCar;
    private View buttonCancel, buttonRepeat, buttonAddCost;

    /**
     * Order currently shown, null until setOrder runs; updateWaitTime and the receiver do nothing
     * while it is null, and the receiver changes this same instance in place.
     */
    private Order order;
    /**
     * Used by the countdown code only to read the current time in milliseconds.
     */
    private Calendar calendar;

    /**
     * Formats the shown order time as 24-hour hours and minutes, e.g. 09:05.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Matches 3-3-2-2 digit groups, each gap being any number of hyphens (including none) or
     * exactly one whitespace character, so 067 123-45-67 and 0671234567 both match.
     */
    private final Pattern phonePattern = Pattern.compile("\\d\\d\\d(-*|\\s)\\d\\d\\d(-*|\\s)\\d\\d(-*|\\s)\\d\\d");

    /**
     * Handler for the thread that builds the fragment; it drives the once-a-second countdown
     * through waiterRunnable.
     */
    private Handler handler = new Handler();

    /**
     * Packs the order into the arguments so that onCreateView can render it when there is no saved
     * state; the class loader is set so the Parcelable can be unmarshalled.
     */
    public void setOrderArguments(Order order) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_ORDER, order);
        extras.setClassLoader(Order.class.getClassLoader());
        setArguments(extras);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fr_order_status, container, false);

        layoutPlaces = (LinearLayout) view.findViewById(R.id.layout_places);
        textServices = (TextView) view.findViewById(R.id.title_services);
        layoutServices = view.findViewById(R.id.pref_services);
        separatorServices = view.findViewById(R.id.line_services);
        layoutComment = view.findViewById(R.id.pref_comment);
        separatorComment = view.findViewById(R.id.separator_comment);
        layoutCar = view.findViewById(R.id.pref_car);
        separatorCar = view.findViewById(R.id.separator_car);
        textTime = (TextView) view.findViewById(R.id.title_time);
        textDebug = (TextView) view.findViewById(R.id.title_debug);
        textStatus = (TextView) view.findViewById(R.id.title_status);
        textComment = (TextView) view.findViewById(R.id.title_comment);
        textCost = (TextView) view.findViewById(R.id.title_cost);
        textCar = (TextView) view.findViewById(R.id.title_car);
        // Linkify works on whatever textCar holds at this point; the phone spans are added
        // separately in setOrder.
        Linkify.addLinks(textCar, Linkify.ALL);
        layoutServiceIcons = (LinearLayout) view.findViewById(R.id.icons);

        buttonCancel = view.findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each button first resets the static startTime and wasOrdered fields on
                // GetOrderStatusRequest, which are shared across the app rather than held per
                // fragment.
                GetOrderStatusRequest.startTime = 0;
                GetOrderStatusRequest.wasOrdered = false;
                cancelOrder();
            }
        });

        buttonRepeat = view.findViewById(R.id.btn_repeat);
        buttonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GetOrderStatusRequest.startTime = 0;
                GetOrderStatusRequest.wasOrdered = false;
                // Repeat with no extra cost; the copy goes to the host activity.
                repeatOrder(0);
            }
        });

        buttonAddCost = view.findViewById(R.id.btn_add_cost);
        buttonAddCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GetOrderStatusRequest.startTime = 0;
                GetOrderStatusRequest.wasOrdered = false;
                // Same as repeat, but the copy's additional cost is raised by 5, so 10 becomes 15.
                repeatOrder(5);
            }
        });

        calendar = Calendar.getInstance();

        // Saved state takes priority over the arguments, so an order updated by broadcasts
        // survives recreation instead of reverting to the order first passed in.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            Order order = savedInstanceState.getParcelable(EXTRA_ORDER);
            if (order != null) {
                // setOrder is called only here and after every view above is bound, because it
                // writes to all of them.
                setOrder(order);
            }
        }

        Log.d(TAG, "start view");
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current order, including broadcast updates, under the same key that
        // onCreateView reads.
        outState.putParcelable(EXTRA_ORDER, order);
        outState.setClassLoader(Order.class.getClassLoader());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only while the fragment is resumed; onPause unregisters it
        // and removes the timer, so no UI updates happen in the background.
        IntentFilter filter = new IntentFilter("com.elvanex.taxi2.android.ORDER_CHECK");
        filter.addAction("com.elvanex.taxi2.android.ORDER_CHECK_SECURE");
        filter.addAction("com.elvanex.taxi2.android.ORDER_DEBUG");
        filter.addAction("com.elvanex.taxi2.android.ORDER_COST_UPDATED");
        // A high priority lets this receiver see ordered broadcasts before lower-priority ones and
        // abort them once it has handled its own order.
        filter.setPriority(1000);
        // Only senders holding the app's own signature permission reach the receiver.
        getActivity().registerReceiver(statusBroadcastReceiver, filter,
                "com.elvanex.taxi2.android.permission.ORDER_STATUS", null);

        // Starts the countdown at once; each tick then schedules the next.
        updateWaitTime(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(statusBroadcastReceiver);
        // Removing the runnable ends the self-scheduling chain; the next onResume starts a new
        // one, so only one chain runs at a time.
        handler.removeCallbacks(waiterRunnable);
    }

    public Order getOrder() {
        return order;
    }

    public String getDebugLog() {
        return textDebug.getText().toString();
    }

    /**
     * One countdown tick; posting this same instance every time lets removeCallbacks cancel any
     * pending tick.
     */
    private final Runnable waiterRunnable = new Runnable() {
        @Override
        public void run() {
            updateWaitTime(0);
        }
    };


    /**
     * Chooses which time to count down to, then delegates. With dateTime 10:30 and orderTime 10:00
     * the gap is 30 minutes, which is at least 26, so the tick waits until 10:00 and then counts
     * toward 10:30. With a 20-minute gap it counts toward orderTime at once. The delay value is
     * added to the one-second reschedule interval.
     */
    protected void updateWaitTime(int delay) {
        if (order == null || order.getDateTime() == null || order.getOrderTime() == null) {
            return;
        }

        // Orders placed far in advance only start the countdown once the order time is reached
        if ((order.getDateTime().getTime() - order.getOrderTime().getTime()) >= 26 * 60 * 1000) {
            long waitTime = order.getOrderTime().getTime() - System.currentTimeMillis();
            waitTime = Math.max(0, waitTime);
            if (waitTime == 0) {
                updateWaitTime(delay, order.getDateTime());
            } else {
                // Waits until orderTime without touching the status text; the rerun then takes the
                // branch above.
                handler.postDelayed(waiterRunnable, waitTime);
            }
        } else {
            updateWaitTime(delay, order.getOrderTime());
        }
    }

    /**
     * Renders the status for the chosen target and reschedules itself, depending on which of
     * carInfo and cancelInfo are set. With neither set, it counts down to the target and, once the
     * target passes, shows the order as canceled. With carInfo only, it counts down to carTime.
     * Once cancelInfo is set, nothing is shown and no tick is posted, so the timer stops.
     */
    private void updateWaitTime(int delay, Date date) {
        if (date == null) {
            return;
        }

        if (TextUtils.isEmpty(order.getCarInfo()) && TextUtils.isEmpty(order.getCancelInfo())) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            long diff = date.getTime() - calendar.getTimeInMillis();
            // The target is reached with no car: the service is notified only while the order is
            // still active, and the screen switches to the canceled text with the repeat buttons.
            if (diff <= 0) {
                if (order.isActive()) {
                    OrderStatusCheckerService.handleCarNotFound(getActivity(), order);
                }
                textStatus.setText(getString(R.string.order_canceled));
                buttonCancel.setVisibility(View.GONE);
                buttonRepeat.setVisibility(View.VISIBLE);
                buttonAddCost.setVisibility(View.VISIBLE);
            } else {
                // A diff of 125000 ms gives 125 s, which is minutes 2 and seconds 5, shown as
                // 02:05; minutes above 99 simply print more digits.
                int sec = (int) diff / 1000;
                int minutes = sec / 60;
                sec = sec % 60;
                StringBuilder sb = new StringBuilder();
                if (minutes < 10) {
                    sb.append('0');
                }
                sb.append(minutes).append(':');
                if (sec < 10) {
                    sb.append('0');
                }
                sb.append(sec);
                textStatus.setText(getString(R.string.order_wait_format, sb.toString()));
            }

            // Reschedules even after the canceled branch, so the check repeats every second until
            // carInfo or cancelInfo is set or onPause removes the runnable.
            handler.postDelayed(waiterRunnable, delay + 1000);

        } else if (!TextUtils.isEmpty(order.getCarInfo()) && TextUtils.isEmpty(order.getCancelInfo())) {

            // Car time has already passed: the service is notified and the cancel button is
            // hidden. The inner diff <= 0 branch below covers the case where the clock passes
            // carTime between the two reads.
            if (order.getCarTime() != null && new Date().compareTo(order.getCarTime()) > 0) {
                OrderStatusCheckerService.handleCarReady(getActivity(), order);
                textStatus.setText(R.string.notification_car_time);
                buttonCancel.setVisibility(View.GONE);
            } else if (order.getCarTime() != null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
                long diff = order.getCarTime().getTime() - calendar.getTimeInMillis();
                String time;
                if (diff <= 0) {
                    OrderStatusCheckerService.handleCarReady(getActivity(), order);
                    time = getString(R.string.notification_car_time);
                    buttonCancel.setVisibility(View.GONE);
                } else {
                    int sec = (int) diff / 1000;
                    int minutes = sec / 60;
                    sec = sec % 60;
                    StringBuilder sb = new StringBuilder();
                    if (minutes < 10) {
                        sb.append('0');
                    }
                    sb.append(minutes).append(':');
                    if (sec < 10) {
                        sb.append('0');
                    }
                    sb.append(sec);
                    time = getString(R.string.order_car_format, sb.toString());
                }
                textStatus.setText(time);
            }
            // Ticks continue while a car is assigned, including when carTime is null, in which
            // case the status text is left unchanged.
            handler.postDelayed(waiterRunnable, delay + 1000);
        }
    }

    /**
     * Stores the order and redraws every section from it. It must run on the UI thread after
     * onCreateView has bound the views, which is why the receiver posts this call.
     */
    public void setOrder(Order order) {
        this.order = order;

        // A future dateTime is shown plus five minutes, e.g. 14:20 shows 14:25; a missing or past
        // dateTime shows the "now" string.
        if (order.getDateTime() != null && new Date().compareTo(order.getDateTime()) < 0) {
            Log.d(TAG, "setOrder.setTime: " + order.getDateTime());
            textTime.setText(timeFormat.format(new Date(order.getDateTime().getTime() + 5 * 60 * 1000)));
            Log.d(TAG, "setOrder.setTime: " + order.getDateTime());
        } else {
            textTime.setText(R.string.time_now);
        }

        if (TextUtils.isEmpty(order.getComment())) {
            layoutComment.setVisibility(View.GONE);
            separatorComment.setVisibility(View.GONE);
        } else {
            layoutComment.setVisibility(View.VISIBLE);
            separatorComment.setVisibility(View.VISIBLE);
            textComment.setText(order.getComment());
        }
        // Cost is inserted into the order_cost format string; the receiver uses the same format
        // when only the cost changes.
        textCost.setText(getString(R.string.order_cost, order.getCost()));

        if (!TextUtils.isEmpty(order.getCarInfo())) {

            // Car info is shown as text with each phone match made clickable.
            String text = order.getCarInfo();
            SpannableStringBuilder sb = new SpannableStringBuilder(text);

            // Each match becomes a ClickSpan over exactly its range; matches never overlap because
            // find resumes after the previous match.
            Matcher m = phonePattern.matcher(text);
            while (m.find()){
                int start = m.start();
                int end = m.end();
                if (start >= 0 && end > start) {
                    String phone = text.substring(start, end);
                    ClickSpan clickSpan = new ClickSpan(new ClickSpan.OnClickListener() {
                        @Override
                        public void onClick(String phoneString) {
                            // Hyphens and whitespace are removed and "+38" is prepended, so 067
                            // 123-45-67 dials tel:+380671234567; if no activity handles the call,
                            // the click does nothing.
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+38" + phoneString.replaceAll("-|\\s", "")));
                            try {
                                startActivity(callIntent);
                            } catch (ActivityNotFoundException ignored) {}
                        }
                    }, phone);
                    sb.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            textCar.setText(sb);

            // ClickableSpans only receive clicks with LinkMovementMethod installed, so it is set
            // only when not already present.
            MovementMethod movementMethod = textCar.getMovementMethod();
            if ((movementMethod == null) || (!(movementMethod instanceof LinkMovementMethod))) {
                textCar.setMovementMethod(LinkMovementMethod.getInstance());
            }

            layoutCar.setVisibility(View.VISIBLE);
            separatorCar.setVisibility(View.VISIBLE);
        } else {
            layoutCar.setVisibility(View.GONE);
            separatorCar.setVisibility(View.GONE);
        }

        // The repeat buttons appear once cancelInfo exists or carTime is at or before now; when
        // both are true, the car-time text wins.
        final boolean carTimePassed = order.getCarTime() != null && (new Date().compareTo(order.getCarTime()) >= 0);
        final boolean cancelInfoExists = !TextUtils.isEmpty(order.getCancelInfo());
        if (cancelInfoExists || carTimePassed) {
            buttonCancel.setVisibility(View.GONE);
            buttonRepeat.setVisibility(View.VISIBLE);
            buttonAddCost.setVisibility(View.VISIBLE);
            if (carTimePassed) {
                textStatus.setText(R.string.notification_car_time);
            } else {
                textStatus.setText(order.getCancelInfo());
            }
        } else {
            buttonAddCost.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonRepeat.setVisibility(View.GONE);
            // For a live order, the status text is the server's status string as given.
            textStatus.setVisibility(View.VISIBLE);
            textStatus.setText(order.getStatus());
        }

        // Places and services are rebuilt from scratch on every call, since both methods clear
        // their containers first.
        updatePlacesLayout(getLayoutInflater(null));
        onServices(order.getServices());
    }


    /**
     * Sends the cancel request with the order's uid replaced by the static
     * PostOrderRequest.newUid. restartLoader with id 105 discards any earlier cancel loader, and
     * forceLoad is needed because this AsyncTaskLoader does not start loading on its own.
     */
    protected void cancelOrder() {
        Bundle params = new Bundle(1);
        order.setUid(PostOrderRequest.newUid);
        params.putParcelable("order", order);
        Log.d(TAG, "orderid: " + order.getUid());
        getLoaderManager()
                .restartLoader(105, params, cancelOrderLoaderCallbacks)
                .forceLoad();
    }

    /**
     * Copies the order so the shown order stays unchanged; if the host activity does not implement
     * the listener, the click has no effect.
     */
    private void repeatOrder(int extraCost) {
        Order newOrder = new Order(order);
        newOrder.setAdditionalCost(newOrder.getAdditionalCost() + extraCost);
        if (getActivity() instanceof OrderStatusActionListener) {
            ((OrderStatusActionListener) getActivity()).onOrderRepeat(newOrder);
        }
    }

    /**
     * Applies a cancel locally: it stops the service's status checks and car alarm for this order
     * and ends the countdown ticks.
     */
    protected void onOrderCancel(int cancelCode) {
        OrderStatusCheckerService.cancelOrderStatusCheck(getActivity(), order);
        OrderStatusCheckerService.cancelOrderCarAlarm(getActivity(), order);
        handler.removeCallbacks(waiterRunnable);

        textStatus.setText(R.string.order_cancel_success);

        // Writing the success text into both status and cancelInfo makes later setOrder calls show
        // the repeat buttons and keeps updateWaitTime from ticking again.
        order.setStatus(textStatus.getText().toString());
        order.setCancelInfo(textStatus.getText().toString());
        buttonCancel.setVisibility(View.GONE);

        // A local broadcast tells order lists to refresh; then the order is saved as inactive and
        // its temporary copy is removed.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.elvanex.taxi2.android.UPDATE_ORDERS_LIST"));
        order.setActive(false);
        DatabaseManager.getInstance().saveOrder(order);
        DatabaseManager.getInstance().removeTempOrder(order);
    }

    /**
     * Rebuilds the route: one row per place, lettered from main_alphabet, plus an entrance row for
     * the first place and distance rows between consecutive places. Place rows are appended first,
     * and distance rows are inserted afterwards at computed indexes. An empty list leaves the
     * container empty, since neither loop then runs.
     */
    protected void updatePlacesLayout(LayoutInflater layoutInflater) {
        final ArrayList<Place> places = order.getPlaces();
        int placesCount = places.size();
        int lines = placesCount - 1;
        layoutPlaces.removeAllViews();

        View layoutEntrance = null;
        String alphabet = getString(R.string.main_alphabet);

        for (int i = 0; i <= lines; i++) {
            // With two or more places, the first place's entrance row is placed between rows A and
            // B and drawn with the connecting line.
            if (i == 1 && placesCount > 0) {
                final Place place = places.get(0);
                if (!TextUtils.isEmpty(place.getEntrance())) {
                    layoutEntrance = layoutInflater.inflate(R.layout.order_item_entrance, layoutPlaces, false);
                    layoutEntrance.setClickable(false);
                    layoutPlaces.addView(layoutEntrance);
                    TextView textEntrance = ((TextView) layoutEntrance.findViewById(R.id.title_entrance));
                    ImageView line = (ImageView) layoutEntrance.findViewById(R.id.line);
                    line.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    line.setImageResource(R.drawable.a_to_b_line);

                    if (!TextUtils.isEmpty(place.getEntrance())) {
                        textEntrance.setText(getString(R.string.title_entrance, place.getEntrance()));
                    }
                }
            }

            View item_place = layoutInflater.inflate(R.layout.order_item_place, layoutPlaces, false);

            View arrow = item_place.findViewById(R.id.arrow);
            arrow.setVisibility(View.GONE);

            View delete = item_place.findViewById(R.id.btn_delete);
            delete.setVisibility(View.GONE);
            layoutPlaces.addView(item_place);
            final View btnPlace = item_place.findViewById(R.id.btn_place);

            ImageView number = (ImageView) item_place.findViewById(R.id.number);
            ImageView topline = (ImageView) item_place.findViewById(R.id.dotted_top);
            ImageView bottomline = (ImageView) item_place.findViewById(R.id.dotted_bottom);
            TextView numberText = (TextView) item_place.findViewById(R.id.number_txt);
            TextView title = (TextView) item_place.findViewById(R.id.title);

            // Places beyond the end of the alphabet string reuse its last letter, so with a
            // 26-letter string the 30th place shows the 26th letter.
            int idx = Math.min(i, alphabet.length() - 1);
            numberText.setText(alphabet.substring(idx, idx + 1));

            // Dotted connectors appear below every row but the last and above every row but the
            // first.
            if (i < lines) {
                item_place.findViewById(R.id.dotted_bottom).setVisibility(View.VISIBLE);
            }

            if (i > 0) {
                item_place.findViewById(R.id.dotted_top).setVisibility(View.VISIBLE);
            }

            if (i < placesCount) {
                final Place place = places.get(i);
                // Title choice: a favorite shows its title; otherwise address plus number when a
                // number exists, the bare address when the title is empty, else the title.
                if (place.isFavorite()) {
                    item_place.findViewById(R.id.favorite).setVisibility(View.VISIBLE);
                    title.setText(place.getTitle());
                } else {
                    item_place.findViewById(R.id.favorite).setVisibility(View.GONE);
                    if (place.getNumber() != null) {
                        title.setText(String.format("%s %s", place.getAddress(), place.getNumber()));
                    } else if (TextUtils.isEmpty(place.getTitle())) {
                        title.setText(place.getAddress());
                    } else {
                        title.setText(place.getTitle());
                    }
                }
                item_place.setTag(place);
                btnPlace.setTag(place);
                btnPlace.setSelected(true);
                title.setSelected(true);
                numberText.setSelected(true);
                // Circle icon by position: a lone place gets the plain circle, the first of
                // several the downward one, the last the upward one, and middle places the two-way
                // one.
                if (i == places.size() - 1) {
                    if (i == 0) {
                        number.setImageResource(R.drawable.circle_active);
                    } else {
                        topline.setImageResource(R.drawable.a_to_b_line);
                        topline.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        number.setImageResource(R.drawable.circle_active_up);
                    }
                } else {
                    if (i == 0) {
                        number.setImageResource(R.drawable.circle_active_down);
                        bottomline.setImageResource(R.drawable.a_to_b_line);
                        bottomline.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        topline.setImageResource(R.drawable.a_to_b_line);
                        topline.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        bottomline.setImageResource(R.drawable.a_to_b_line);
                        bottomline.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        number.setImageResource(R.drawable.circle_active_dual);
                    }
                }
            } else {
                btnPlace.setTag(i);
                btnPlace.setSelected(false);
                numberText.setSelected(false);
                title.setSelected(false);
            }
        }

        // A single place has no following row, so its entrance row is appended after it with the
        // line hidden.
        if (placesCount == 1) {
            final Place place = places.get(0);
            if (!TextUtils.isEmpty(place.getEntrance())) {
                layoutEntrance = layoutInflater.inflate(R.layout.order_item_entrance, layoutPlaces, false);
                layoutEntrance.setClickable(false);
                layoutPlaces.addView(layoutEntrance);
                TextView textEntrance = ((TextView) layoutEntrance.findViewById(R.id.title_entrance));
                ImageView line = (ImageView) layoutEntrance.findViewById(R.id.line);
                line.setVisibility(View.INVISIBLE);

                if (!TextUtils.isEmpty(place.getEntrance())) {
                    textEntrance.setText(getString(R.string.title_entrance, place.getEntrance()));
                }
            }
        }

        float[] results = new float[1];
        boolean hasEntrance = layoutEntrance != null;

        // Walks back from the last place, inserting each distance row just above place i; going
        // backwards keeps the lower indexes valid. For places A, B, C without an entrance, i=2
        // inserts at 2 giving A,B,d,C, then i=1 inserts at 1 giving A,d,B,d,C. With an entrance
        // row the offset is 1 and the loop stops at 2, so the entrance row separates A and B
        // instead of a distance row.
        for (int i = lines; i >= (hasEntrance ? 2 : 1); i--) {
            final View distance = layoutInflater.inflate(R.layout.order_item_distance, layoutPlaces, false);
            final TextView txtDistance = (TextView) distance.findViewById(R.id.title_distance);

            Place p2 = places.get(i);
            Place p1 = places.get(i - 1);
            Location.distanceBetween(p2.getLatitude(), p2.getLongitude(), p1.getLatitude(), p1.getLongitude(), results);
            // Straight-line metres are truncated to whole km, so 2500 m gives 2, and the second
            // format value is 10 + 2*60/30 = 14.
            int km = (int) (results[0] / 1000f);
            txtDistance.setText(getString(R.string.distance_order, km, 10 + (km * 60 / 30)));

            layoutPlaces.addView(distance, (hasEntrance ? 1 : 0) + i);
        }
    }

    /**
     * Replaces the service icons with one per service and joins their titles with commas, e.g. two
     * services give "Title1,Title2"; an empty list hides the section and its separator.
     */
    protected void onServices(ArrayList<Service> services) {
        layoutServiceIcons.removeAllViews();

        if (services.isEmpty()) {
            layoutServices.setVisibility(View.GONE);
            separatorServices.setVisibility(View.GONE);
        } else {
            StringBuilder builder = new StringBuilder();
            for (final Service service : services) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(getString(service.getTitleResId()));
                ImageView icon = new ImageView(getActivity());
                icon.setImageResource(service.getIconResId());
                layoutServiceIcons.addView(icon);
            }
            textServices.setText(builder.toString());
        }
    }


    /**
     * Runs the cancel request off the main thread and applies its outcome on the fragment.
     */
    private final LoaderManager.LoaderCallbacks<OrderCancelResponse> cancelOrderLoaderCallbacks = new LoaderManager.LoaderCallbacks<OrderCancelResponse>() {
        @Override
        public Loader<OrderCancelResponse> onCreateLoader(int id, Bundle args) {
            Taxi2App app = (Taxi2App) getActivity().getApplication();
            final Client client = app.getClient();
            // The loader captures the client and the order at creation; cancelOrder put this order
            // in args with its uid already replaced.
            final Order order = args.getParcelable("order");

            return new AsyncTaskLoader<OrderCancelResponse>(getActivity()) {
                @Override
                public OrderCancelResponse loadInBackground() {
                    return client.execute(new OrderCancelRequest(order));
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<OrderCancelResponse> loader, OrderCancelResponse cancelResponse) {
            // Success passes the server's result code on, and a server error is still treated as
            // canceled. Any other failure leaves the screen unchanged, so the cancel button stays
            // available for another try.
            if (cancelResponse.isSuccess()) {
                onOrderCancel(cancelResponse.getResult());
            } else if (cancelResponse.isServerError()) {
                onOrderCancel(OrderCancelResponse.CANCELED);
            }
        }

        @Override
        public void onLoaderReset(Loader<OrderCancelResponse> loader) {
        }
    };

    private final BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Debug broadcasts, and any broadcast that arrives before an order is set, are
            // ignored.
            if (order != null && !"com.elvanex.taxi2.android.ORDER_DEBUG".equals(action)) {

                if ("com.elvanex.taxi2.android.ORDER_COST_UPDATED".equals(action)) {
                    final Order order = intent.getParcelableExtra(EXTRA_ORDER);
                    // Only broadcasts for this order's uid are applied; others pass on to
                    // lower-priority receivers.
                    if (OrderStatusFragment.this.order.getUid().equals(order.getUid())) {
                        OrderStatusFragment.this.order.setCost(order.getCost());
                        // The cost is stored on the fragment's order at once, and the text update
                        // is posted to the view's thread.
                        textCost.post(new Runnable() {
                            @Override
                            public void run() {
                                textCost.setText(getString(R.string.order_cost, order.getCost()));
                            }
                        });
                        // Ends an ordered broadcast here so that lower-priority receivers do not
                        // handle it too.
                        abortBroadcast();
                    }
                } else {
                    final Order order = intent.getParcelableExtra(EXTRA_ORDER);
                    if (OrderStatusFragment.this.order.getUid().equals(order.getUid())) {

                        String cancelInfo = order.getCancelInfo();
                        String carInfo = order.getCarInfo();
                        Date carTime = order.getCarTime();

                        // Only car info, car time, cancel info and status are copied, so local
                        // fields such as places, comment and cost keep their current values.
                        OrderStatusFragment.this.order.setCarInfo(carInfo);
                        OrderStatusFragment.this.order.setCarTime(carTime);
                        OrderStatusFragment.this.order.setCancelInfo(cancelInfo);
                        OrderStatusFragment.this.order.setStatus(order.getStatus());

                        textStatus.post(new Runnable() {
                            @Override
                            public void run() {
                                // Re-renders the whole screen from the updated order on the view's
                                // thread.
                                setOrder(OrderStatusFragment.this.order);
                            }
                        });
                        abortBroadcast();
                    }
                }
            }
        }
    };


    /**
     * Implemented by the host activity to receive a copy of the order for resubmitting.
     */
    public interface OrderStatusActionListener {
        public void onOrderRepeat(Order order);
    }

    /**
     * Clickable span bound to one matched phone text; a click passes that exact text, hyphens and
     * spaces included, to the listener.
     */
    private static final class ClickSpan extends ClickableSpan {
        private final OnClickListener mListener;
        private final String phone;
        public ClickSpan(OnClickListener listener, String phone) {
            mListener = listener;
            this.phone = phone;
        }

        @Override
        public void onClick(View widget) {
            // A null listener makes the span inert instead of failing on click.
            if (mListener != null) {
                mListener.onClick(phone);
            }
        }

        public interface OnClickListener {
            void onClick(String phone);
        }
    }
}
