package com.elvanex.taxi2.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;

/**
 * Keypad dialog for entering a phone number of exactly PHONE_LENGTH digits. Tagged buttons in the
 * keypad rows append their tag text, and delete drops the last character. Each change redraws the
 * display with underscores for missing digits and with dashes. The order/save button reports the
 * number only once it is full. It goes to the parent fragment if that implements
 * OnPhoneEnteredListener, otherwise to the activity, and the dialog then closes. On first creation
 * the number and the save flag come from the arguments; after recreation they come from the saved
 * state.
 */
public final class PhoneDialogFragment extends DialogFragment implements View.OnClickListener {
    public interface OnPhoneEnteredListener {
        public void onPhoneEntered(String phone);
    }

    /**
     * Caps input length and is the minimum length to submit. The dash positions in updatePhoneView
     * assume this length.
     */
    private static final int PHONE_LENGTH = 10;
    /**
     * The same keys are used for the arguments and for the saved state, so onViewCreated reads
     * either Bundle the same way.
     */
    private static final String EXTRA_PHONE = "phone";
    private static final String EXTRA_SAVE = "isSave";

    private TextView textPhoneNumber;
    private Button buttonOrder;

    private StringBuilder phoneNumberBuilder;
    private StringBuilder phoneViewBuilder;


    public static PhoneDialogFragment newInstance(String number, boolean isSave) {
        PhoneDialogFragment dialog = new PhoneDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(EXTRA_PHONE, number);
        args.putBoolean(EXTRA_SAVE, isSave);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance. onViewCreated refills the number from a Bundle.
        phoneNumberBuilder = new StringBuilder();
        phoneViewBuilder = new StringBuilder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_dlg_phone, container, false);

        // iterate over each number button, set text and listener
        LinearLayout numberLayout = (LinearLayout)(v.findViewById(R.id.layout_buttons));
        // Only direct LinearLayout children count as rows, and only tagged children in them become
        // digit buttons. Their label is the tag text, and they must be Buttons for the cast.
        for (int i = 0, counti = numberLayout.getChildCount(); i < counti; i++) {
            View rowView = numberLayout.getChildAt(i);
            if (rowView instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout)rowView;
                for (int j = 0, countj = rowLayout.getChildCount(); j < countj; j++) {
                    View numButtonView = rowLayout.getChildAt(j);
                    if (numButtonView.getTag() != null) {
                        ((Button)numButtonView).setText(numButtonView.getTag().toString());
                        numButtonView.setOnClickListener(this);
                    }
                }
            }
        }

        // action buttons, add only listeners
        v.findViewById(R.id.btn_del).setOnClickListener(this);
        buttonOrder = (Button)v.findViewById(R.id.btn_order);
        buttonOrder.setOnClickListener(this);

        textPhoneNumber = (TextView)v.findViewById(R.id.edit_phone);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fill number
        if (savedInstanceState == null) {
            // Falls back to the arguments on first creation; a restored state holds the number
            // and the save flag of the arguments.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // Clears before appending, so a recreated view does not double the number.
            phoneNumberBuilder.setLength(0);
            phoneNumberBuilder.append(savedInstanceState.getString(EXTRA_PHONE));

            // A missing flag counts as true and shows the save label.
            if (savedInstanceState.getBoolean(EXTRA_SAVE, true)) {
                buttonOrder.setText(R.string.btn_save);
            } else {
                buttonOrder.setText(R.string.btn_order);
            }
        }

        // update phone view
        updatePhoneView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The no-title feature has to be requested before content is set on the dialog window.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = getResources().getDimensionPixelSize(R.dimen.dlg_phone_width);
        window.setAttributes(lp);
        // Width comes from the dimension resource and height wraps the content.
        window.setLayout(lp.width, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // The same fixed width and wrapped height are applied again once the dialog starts.
            getDialog().getWindow().setLayout(
                    getResources().getDimensionPixelSize(R.dimen.dlg_phone_width),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save phone number
        outState.putString(EXTRA_PHONE, phoneNumberBuilder.toString());
        // The flag is copied from the arguments, not from any restored state, so arguments must be
        // present.
        outState.putBoolean(EXTRA_SAVE, getArguments().getBoolean(EXTRA_SAVE, true));
    }

    protected void updatePhoneView() {
        phoneViewBuilder.setLength(0);
        phoneViewBuilder.append(phoneNumberBuilder.toString());
        // For the input 55512 the text becomes 55512 followed by five underscores, and after the
        // dashes it reads 555-12_-__-__.
        if (phoneViewBuilder.length() < PHONE_LENGTH) {
            // pad the missing digits with placeholders
            for (int i = PHONE_LENGTH - phoneNumberBuilder.length(); i > 0; --i) {
                phoneViewBuilder.append('_');
            }
        }
        // insert dashes
        phoneViewBuilder.insert(8, '-');
        // Dashes are inserted from right to left, so each insert leaves the earlier indices
        // unchanged. For 0123456789 the three inserts give 012-345-67-89.
        phoneViewBuilder.insert(6, '-');
        phoneViewBuilder.insert(3, '-');

        textPhoneNumber.setText(phoneViewBuilder.toString());
    }

    protected void removeDigit() {
        // On an empty number this does nothing.
        if (phoneNumberBuilder.length() > 0) {
            int newLen = phoneNumberBuilder.length() - 1;
            phoneNumberBuilder.deleteCharAt(newLen);
            updatePhoneView();
        }
    }

    protected void addDigit(String d) {
        // Input past PHONE_LENGTH characters is ignored.
        if (phoneNumberBuilder.length() < PHONE_LENGTH) {
            phoneNumberBuilder.append(d);
            updatePhoneView();
        }
    }


    @Override
    public void onClick(View v) {
        // Any clicked view other than delete and order is a tagged digit button and falls through
        // to default.
        switch (v.getId()) {
            case R.id.btn_del:
                removeDigit();
                break;

            case R.id.btn_order:
                // validate and send order/save
                String phone = phoneNumberBuilder.toString();
                // Shorter numbers leave the dialog open and report nothing.
                if (phone.length() >= PHONE_LENGTH) {
                    // save phone
                    if (getParentFragment() instanceof OnPhoneEnteredListener) {
                        ((OnPhoneEnteredListener)getParentFragment()).onPhoneEntered(phone);
                    } else if (getActivity() instanceof OnPhoneEnteredListener) {
                        ((OnPhoneEnteredListener)getActivity()).onPhoneEntered(phone);
                    }
                    // Dismisses even when neither the parent fragment nor the activity is a
                    // listener.
                    dismiss();
                }
                break;

            default:
                addDigit(v.getTag().toString());
                break;
        }
    }
}
