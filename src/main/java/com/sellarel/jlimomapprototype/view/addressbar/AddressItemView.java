/*
 * A single address row with three states: a label column, a read-only text view and an edit field
 * that swap places, plus an animated right icon. setNotEditable and setEditable toggle between the
 * text view and the edit field. setAddress and setAirport render a Ws_Address into whichever of
 * the two is visible. Typing, focus changes and icon taps are reported through one
 * LSAddressItemTextChange callback, which falls back to a no-op when none is set.
 * showWithAnimation and hideWithAnimation grow or shrink the row's height and expose an
 * animationRunning flag that callers can poll.
 */
package com.sellarel.jlimomapprototype.view.addressbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;

/**
 * Acts as its own text watcher, focus listener and icon click listener, so every user event
 * funnels into the methods below and then out to the callback.
 */
public class AddressItemView extends RelativeLayout implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Duration in milliseconds of the height animations in showWithAnimation and
     * hideWithAnimation.
     */
    private static final int ANIMATION_ITEM_DURATION = 250;

    private static final String TAG = AddressItemView.class.getCanonicalName();


    private TrEditText addressEditText;

    private ImageView iconView;

    private RelativeLayout iconWrapper;

    private String hint;

    /**
     * May stay null; read it through getTextEditingCallback so a missing listener never causes a
     * null call.
     */
    private LSAddressItemTextChange textEditingCallback;

    private TrTextView addressTextViewForDisplaying;

    private TrTextView prefixTextView;

    private Ws_Address address;

    private AddressItemType type;

    /**
     * Tracks the icon currently requested so setRightIcon can skip repeated requests for the same
     * icon.
     */
    private RightIconType presentIconType = RightIconType.NO_ICON;


    private Animation animationToShowRightIcon;

    private Animation animationToHideRightIcon;

    /**
     * Set while a height animation is in progress; showWithAnimation clears it once the row is
     * past half height, before the animation has finished.
     */
    private boolean animationRunning = false;

    public AddressItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The type must be set before init runs, because init reads its prefix for the label.
     */
    public AddressItemView(Context context, AddressItemType type, String hint) {
        super(context);
        this.hint = hint;
        this.type = type;
        init();
    }

    public AddressItemType getType() {
        return type;
    }

    public EditText getTextEditView() {
        return addressEditText;
    }

    public boolean isAnimationRunning() {
        return animationRunning;
    }

    public void setAnimationRunning(boolean animationRunning) {
        this.animationRunning = animationRunning;
    }

    /**
     * Uses INVISIBLE rather than GONE for the label and text so they keep their layout space while
     * the row height changes. The icon wrapper is only ever hidden here, never shown.
     */
    private void prepareViewForAnimation(boolean isShow) {

        prefixTextView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        addressTextViewForDisplaying.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        if (!isShow) {
            iconWrapper.setVisibility(GONE);
        }
    }

    /**
     * No-op listener returned when no callback is registered, so event handlers can call the
     * callback without null checks.
     */
    private LSAddressItemTextChange DEFAULT_CALLBACK = new LSAddressItemTextChange() {

        @Override
        public void onTextInAddressBarChange(AddressItemView sender, String latestSearchString) {

        }

        @Override
        public void onStartEditingAddressBar(AddressItemView sender) {

        }

        @Override
        public void onTextStopEditingInAddressBar(AddressItemView sender) {

        }

        @Override
        public void onRightIconButtonPressed(AddressItemView sender, boolean isEditing) {

        }

    };

    public LSAddressItemTextChange getTextEditingCallback() {
        return textEditingCallback == null ? DEFAULT_CALLBACK : textEditingCallback;
    }

    /**
     * Also forwards the listener to the display text view, so a tap on the text reaches the same
     * handler as a tap on the row. The null check covers calls made before init has created that
     * view.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (addressTextViewForDisplaying != null) {
            addressTextViewForDisplaying.setOnClickListener(l);
        }
        super.setOnClickListener(l);
    }


    public void setTextEditingCallback(LSAddressItemTextChange textEditingCallback) {
        this.textEditingCallback = textEditingCallback;
    }


    /**
     * Collapses the row at once, with no animation. The height is set to 0, so a later
     * showWithAnimation starts growing from zero.
     */
    public void hide() {


        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = 0;
        setLayoutParams(params);

        setVisibility(GONE);

        iconWrapper.setVisibility(View.GONE);
    }

    /**
     * Animates the height from 50 dp down to 0 and fades the row in step with it. The icon state
     * is reset to NO_ICON without playing the icon hide animation.
     */
    public void hideWithAnimation() {

        if (getVisibility() != View.GONE) {

            Logger.print(TAG, "hideWithAnimation for item " + getType());

            presentIconType = RightIconType.NO_ICON;

            final float destination = DisplayUtils.dp2pixel(getContext(), 50);


            ValueAnimator va = ValueAnimator.ofFloat(destination, 0f);
            va.setDuration(ANIMATION_ITEM_DURATION);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = ((Float) animation.getAnimatedValue()).intValue();

                    setLayoutParams(params);

                    // Alpha is the truncated current height over the full height; for a 150 px
                    // destination, a value of 75.6 becomes 75, giving alpha 0.5.
                    setAlpha((((Float) animation.getAnimatedValue()).intValue()) / destination);
                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    prepareViewForAnimation(false);
                    setAnimationRunning(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Visibility becomes GONE only at the end, so the guard at the top of this
                    // method lets a second call start another animation while one is still
                    // running.
                    setVisibility(GONE);
                    iconWrapper.setVisibility(View.GONE);
                    setAnimationRunning(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setAnimationRunning(false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            va.start();

        }
    }


    /**
     * Grows the height from 0 to 50 dp. The guard skips rows that are already VISIBLE, so a row
     * that is INVISIBLE also gets animated.
     */
    public void showWithAnimation() {

        if (getVisibility() != View.VISIBLE) {

            Logger.print(TAG, "showWithAnimation for item " + getType());

            final float destination = DisplayUtils.dp2pixel(getContext(), 50);


            ValueAnimator va = ValueAnimator.ofFloat(0f, destination);
            va.setDuration(ANIMATION_ITEM_DURATION);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = ((Float) animation.getAnimatedValue()).intValue();

                    // Clears the running flag early, once the height passes half its target; with
                    // a 150 px destination that happens when the truncated value reaches 76.
                    if ((destination / 2f) < ((Float) animation.getAnimatedValue()).intValue()) {
                        setAnimationRunning(false);
                    }

                    setLayoutParams(params);


                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(VISIBLE);
                    prepareViewForAnimation(true);
                    setAnimationRunning(true);
                    // Restores full opacity, because hideWithAnimation leaves the alpha at 0.
                    setAlpha(1.0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setAnimationRunning(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setAnimationRunning(false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            va.start();

        }
    }


    /**
     * Builds the view tree in code: a 50 dp row with side margins, a 90 dp label column, the edit
     * field and display text stacked over the same area, and a 40 dp icon slot at the right. It
     * ends in the non-editable state.
     */
    private void init() {
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) DisplayUtils.dp2pixel(getContext(), 50));
        itemLayoutParams.setMargins((int) DisplayUtils.dp2pixel(getContext(), 10), (int) DisplayUtils.dp2pixel(getContext(), 2), (int) DisplayUtils.dp2pixel(getContext(), 10), 0);
        setBackgroundResource(R.drawable.address_bar_border_radius_shape);
        setLayoutParams(itemLayoutParams);

        prefixTextView = new TrTextView(getContext());
        prefixTextView.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.dp2pixel(getContext(), 90), LayoutParams.MATCH_PARENT));
        prefixTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(prefixTextView);

        // Uses getType(), so it depends on the type already being assigned by the constructor.
        prefixTextView.setTrText(getType().prefix);


        addressEditText = new TrEditText(getContext());
        addressEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        addressEditText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        addressEditText.setTextSize(17);
        addressEditText.setSingleLine(true);
        addressEditText.setTrHint(hint);
        addressEditText.addTextChangedListener(this);
        addressEditText.setOnFocusChangeListener(this);
        // The edit field and the display text share this one LayoutParams object with a 90 dp left
        // margin, so both start right after the label column.
        addressEditText.setSelectAllOnFocus(true);
        LayoutParams textViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textViewParams.leftMargin = (int) DisplayUtils.dp2pixel(getContext(), 90);
        addressEditText.setLayoutParams(textViewParams);


        addressEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addressEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Consumes Enter on key-down so it neither inserts text nor passes through; every
                // other key is left to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }

        });

        addView(addressEditText);


        addressTextViewForDisplaying = new TrTextView(getContext());
        addressTextViewForDisplaying.setTextSize(17);
        addressTextViewForDisplaying.setTrHint(hint);
        addressTextViewForDisplaying.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        addressTextViewForDisplaying.setLayoutParams(textViewParams);
        addressTextViewForDisplaying.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(addressTextViewForDisplaying);


        iconWrapper = new RelativeLayout(getContext());
        LayoutParams wrapperParams = new LayoutParams((int) DisplayUtils.dp2pixel(getContext(), 40), LayoutParams.MATCH_PARENT);
        wrapperParams.addRule(ALIGN_PARENT_RIGHT);
        iconWrapper.setLayoutParams(wrapperParams);

        iconView = new ImageView(getContext());

        // Preloads the airport icon. setRightIcon still replaces the bitmap whenever an icon is
        // shown.
        iconView.setImageBitmap(IconUtils.loadIcon(getContext(), "airport_search.png", (int) DisplayUtils.dp2pixel(getContext(), 24), (int) DisplayUtils.dp2pixel(getContext(), 24), IconUtils.ScaleMode.BY_HEIGHT));


        RelativeLayout.LayoutParams ivParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        iconView.setAlpha(0.8f);
        ivParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ivParams.rightMargin = (int) DisplayUtils.dp2pixel(getContext(), 8);

        iconView.setLayoutParams(ivParams);


        ivParams.addRule(RelativeLayout.RIGHT_OF, addressEditText.getId());

        // The icon slot starts hidden and appears only through setRightIcon. The icon and its
        // wrapper both route clicks to onClick.
        iconWrapper.setVisibility(View.GONE);
        iconView.setOnClickListener(this);
        iconWrapper.setOnClickListener(this);


        iconWrapper.addView(iconView);


        addView(iconWrapper);


        setNotEditable();
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }


    /**
     * Shows the read-only text and re-renders the stored address into it while it is visible. The
     * edit field is hidden afterwards, so setAddress skips it.
     */
    public void setNotEditable() {
        addressTextViewForDisplaying.setEnabled(true);
        addressTextViewForDisplaying.setVisibility(VISIBLE);
        setAddress(getAddress(), true);

        addressEditText.setVisibility(GONE);
    }

    /**
     * Swaps to the edit field, focuses it, then clears it and reports an empty search string. This
     * way listeners start from a blank query rather than the previous address.
     */
    public void setEditable() {

        addressTextViewForDisplaying.setEnabled(false);


        addressEditText.setVisibility(VISIBLE);
        setAddress(getAddress(), true);

        addressTextViewForDisplaying.setVisibility(GONE);
        addressEditText.requestFocus();
        addressEditText.setTrHint(hint);
        addressEditText.setText("");

        if (addressEditText != null && addressEditText.getText().toString() != null)
            getTextEditingCallback().onTextInAddressBarChange(this, addressEditText.getText().toString());

        showKeyBoard();
    }


    /**
     * Skips updates while the user is typing in the edit field, unless force is set. Only the view
     * that is not GONE is updated, and the stored address is replaced even when it is null.
     */
    public void setAddress(Ws_Address address, boolean force) {

        if (!addressEditText.hasFocus() || force) {

            // With no address, the label shows the type prefix and the text shows the hint. A
            // pick-up row then blanks its label.
            if (address == null) {
                prefixTextView.setTrText(type.prefix);
                if (addressTextViewForDisplaying.getVisibility() != View.GONE) {
                    addressTextViewForDisplaying.setTrText(hint);
                }
                if (addressEditText.getVisibility() != View.GONE) {
                    addressEditText.setText("");
                }

                if (type == AddressItemType.PICK_UP_ADDRESS_ITEM) {
                    prefixTextView.setTrText("");
                }


            } else if (address.isBthAddress()) {
                // Hours are truncated to an integer, so 2.5 shows as "2 hours". This branch leaves
                // the label and the edit field unchanged and requests the delete icon.
                addressTextViewForDisplaying.setTrText("By the hours, " + (int) address.getHours() + " hours");
                setRightIcon(RightIconType.DELETE_ICON);
            } else {


                prefixTextView.setTrText(type.prefix);

                if (addressEditText.getVisibility() != View.GONE) {
                    if (address.isAirport()) {
                        if (getType() == AddressItemType.PICK_UP_ADDRESS_ITEM) {
                            addressEditText.setTrText(getPuAirportString(address));
                        } else {
                            addressEditText.setTrText(address.getAirport());
                        }
                    } else {
                        addressEditText.setTrText(address.getShortAddress());
                    }
                }
                if (addressTextViewForDisplaying.getVisibility() != View.GONE) {
                    if (address.isAirport()) {

                        if (getType() == AddressItemType.PICK_UP_ADDRESS_ITEM) {
                            addressTextViewForDisplaying.setTrText(getPuAirportString(address));
                        } else {
                            addressTextViewForDisplaying.setTrText(address.getAirport());
                        }
                    } else {
                        addressTextViewForDisplaying.setTrText(address.getShortAddress());
                    }
                }
            }

            this.address = address;
        }
    }

    /**
     * Builds the pick-up airport label. The airline code is preferred over the airline name, and
     * the flight number is added only after an airline part. A terminal is appended, and, when
     * meet-and-greet is enabled, an inside or outside suffix is added. For example, airport JFK,
     * code AA, flight 100, terminal T8 and inside true give "JFK, AA-100, T8/Inside".
     */
    private String getPuAirportString(Ws_Address address) {

        StringBuilder toShowString = new StringBuilder();
        toShowString.append(address.getAirport());

        if (!StringUtils.isNullOrEmpty(address.getAirlineCd()) || !StringUtils.isNullOrEmpty(address.getAirline())) {
            toShowString.append(", ").append(StringUtils.isNullOrEmpty(address.getAirlineCd()) ? address.getAirline() : address.getAirlineCd());

            if (address.getFlight() != null && !address.getFlight().trim().isEmpty()) {
                toShowString.append("-").append(address.getFlight());
            }
        }

        if (!StringUtils.isNullOrEmpty(address.getTerminal())) {
            toShowString.append(", ").append(address.getTerminal());
        }


        String insideOfAirport = "";
        if (AppState.getInitParameters(getContext()).isMeetAndGreetEnabled()) {
            // A null inside flag counts as outside.
            if (address.getInside() != null && address.getInside()) {
                insideOfAirport = "/Inside";
            } else {
                insideOfAirport = "/outSide";
            }
        }

        toShowString.append(insideOfAirport);

        return toShowString.toString();
    }

    public Ws_Address getAddress() {
        return address;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only reports while the edit field has focus, so text written by setAddress into an unfocused
     * field does not start a search.
     */
    @Override
    public void afterTextChanged(Editable s) {

        if (addressEditText.hasFocus()) {
            getTextEditingCallback().onTextInAddressBarChange(this, s.toString());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {


        if (hasFocus) {
            getTextEditingCallback().onStartEditingAddressBar(this);
            // Places the cursor after the existing text whenever editing starts.
            addressEditText.setSelection(addressEditText.getText().length());
        } else {
            getTextEditingCallback().onTextStopEditingInAddressBar(this);
        }
    }

    /**
     * Clearing focus fires onFocusChange, so listeners receive onTextStopEditingInAddressBar
     * before the keyboard is hidden.
     */
    public void removeFocus() {
        addressEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addressEditText.getWindowToken(), 0);
    }

    private void showKeyBoard() {

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(addressEditText, 0);
    }


    @Override
    public void onClick(View v) {
        // Taps on the icon are ignored while the whole row is disabled.
        if (isEnabled()) {
            // Focus is cleared before the callback runs, so the flag it receives is read before
            // removeFocus.
            boolean isEditing = addressEditText.hasFocus();
            removeFocus();
            getTextEditingCallback().onRightIconButtonPressed(this, isEditing);
        }
    }

    /**
     * Each constant names the asset file that setRightIcon loads; NO_ICON's empty name is never
     * loaded.
     */
    public enum RightIconType {

        DELETE_ICON("delete_black.png"),
        AIRPORT_ICON("airport_search.png"),
        NO_ICON("");


        private final String iconName;

        RightIconType(String iconName) {
            this.iconName = iconName;
        }

    }


    /**
     * Prefix is the label text drawn in the left column for each row kind.
     */
    public enum AddressItemType {

        PICK_UP_ADDRESS_ITEM("From: "),
        DROP_OFF_ADDRESS_ITEM("To: "),
        STOP_ADDRESS_ITEM("Stop: ");


        private final String prefix;

        AddressItemType(String prefix) {
            this.prefix = prefix;
        }

    }

    /**
     * Loaded once on first use and reused for every show.
     */
    private Animation getAnimationToShowRightIcon() {
        if (animationToShowRightIcon == null) {
            animationToShowRightIcon = AnimationUtils.loadAnimation(getContext(), R.anim.show_icon_with_scale_animation);
        }
        return animationToShowRightIcon;
    }

    /**
     * Loaded once; the listener attached at creation hides the icon slot when the scale-out
     * finishes, so the slot disappears only after the animation ends.
     */
    private Animation getAnimationToHideRightIcon() {
        if (animationToHideRightIcon == null) {
            animationToHideRightIcon = AnimationUtils.loadAnimation(getContext(), R.anim.hide_icon_with_scale_animation);
            animationToHideRightIcon.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    iconWrapper.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });
        }
        return animationToHideRightIcon;
    }

    /**
     * Only a pick-up row drops its right icon here; other row types keep theirs.
     */
    public void setToInactiveOrShowAll() {

        if (this.type == AddressItemType.PICK_UP_ADDRESS_ITEM) {
            setRightIcon(RightIconType.NO_ICON);
        }
    }

    /**
     * Reloads the bitmap at 24 dp before each show, so switching between delete and airport
     * changes the picture.
     */
    private void setRightIconAndShowIt(final String iconName) {
        if (iconName != null) {
            iconView.setImageBitmap(IconUtils.loadIcon(getContext(), iconName, (int) DisplayUtils.dp2pixel(getContext(), 24), (int) DisplayUtils.dp2pixel(getContext(), 24), IconUtils.ScaleMode.BY_HEIGHT));
            showIconWithAnimation();
        }
    }

    private void showIconWithAnimation() {
        iconWrapper.setVisibility(VISIBLE);

        iconView.startAnimation(getAnimationToShowRightIcon());
    }

    public RightIconType getRightIconType() {
        return presentIconType;
    }

    /**
     * Does nothing when the type equals the current one. NO_ICON plays the hide animation, and the
     * other types load their icon and play the show animation.
     */
    public void setRightIcon(RightIconType type) {

        if (presentIconType != type) {
            presentIconType = type;

            switch (type) {
                case DELETE_ICON:
                case AIRPORT_ICON:
                    setRightIconAndShowIt(type.iconName);
                    break;
                case NO_ICON:
                    iconView.startAnimation(getAnimationToHideRightIcon());
                    break;
                default:
                    break;
            }
        }

    }


    public interface LSAddressItemTextChange {

        void onTextInAddressBarChange(AddressItemView sender, String latestSearchString);

        void onStartEditingAddressBar(AddressItemView sender);

        void onTextStopEditingInAddressBar(AddressItemView sender);

        void onRightIconButtonPressed(AddressItemView sender, boolean isEditing);

    }

    /**
     * Converts airport info into an address carrying coordinates, the airport code and the
     * airport's string form, then renders it through setAddress. It uses the same focus guard as
     * setAddress.
     */
    public void setAirport(Ws_AirportInfo airport, boolean force) {

        if (!addressEditText.hasFocus() || force) {
            Ws_Address address = new Ws_Address();
            address.setLat(airport.getLatitude());
            address.setLon(airport.getLongitude());
            address.setAirport(airport.getCode());
            address.setAddress(airport.toString());
            setAddress(address, force);
        }
    }

}
