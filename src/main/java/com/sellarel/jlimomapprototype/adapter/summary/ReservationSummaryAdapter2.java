/*
 * Turns a list of reservation summary items into list rows, one per item, each holding a widget
 * that depends on the item's ReservationSummaryItemType. getView works in two phases. First it
 * either inflates a new row and creates the matching RS widget, wiring that widget's events to the
 * shared AdapterCallback, or it reuses a row through the ViewHolder stored in its tag. Then it
 * fills the row from the current Reservation and the adapter's flags. Callers set the
 * price-progress, recalculation, map-progress and map-bitmap flags between renders without a
 * refresh, while setReservation and setPaymentObjList call notifyDataSetChanged themselves.
 * recycle releases the most recently created map view and driver panel and frees the map bitmap.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.IRecyclable;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItem;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.dialog.FareDescriptionDlg;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.CustHeightLinearLayout;
import com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout;
import com.sellarel.jlimomapprototype.view.HorizontalLineView;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.VerticalLineView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.car.Ws_CarPrices;

import java.util.Date;
import java.util.List;

/**
 * InflateParams is suppressed because every row is inflated with a null parent in getView, and
 * SimpleDateFormat is suppressed for the date formatting this adapter triggers.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class ReservationSummaryAdapter2  extends BaseAdapter implements IRecyclable{
     
   

    // Log tag passed to Logger.print in getView.
    public static final String TAG = ReservationSummaryAdapter2.class.getCanonicalName();
    
    // No-op callback used whenever no listener is set, so every widget handler in getView can call
    // adapterCallback without a null check; SimpleAdapterCallback has no state, so one static
    // instance is shared.
    private static final ReservationSummaryAdapter2.AdapterCallback DEFAULT_ADAPTER_CALLBACK = new ReservationSummaryAdapter2.SimpleAdapterCallback();
    
    // Used to inflate rows, build the RS widgets, read colours and display metrics, read init
    // parameters and open the fare dialog.
    private Context context;

    // Built once from the context in the constructor and reused for every inflated row.
    private LayoutInflater inflater;

    // Row source held by reference: getCount, getItem and getItemViewType all index it directly,
    // so changes the caller makes to it appear after the next notifyDataSetChanged.
    private List<ReservationSummaryItem> itemList;
    
    // Holder of the row that getView is currently building or reusing; it is replaced on every
    // call and carries no meaning between calls.
    private ViewHolder vh;
    
    // Read at event time rather than when a row is built, so a callback installed after rows exist
    // still receives their clicks.
    private ReservationSummaryAdapter2.AdapterCallback adapterCallback = DEFAULT_ADAPTER_CALLBACK;
    
    // Most row contents come from here (time, fare, car prices, comments, status, job times).
    // Pickup, drop-off and driver rows check it for null, but the time, payment, BTH-hours and
    // comment rows dereference it directly, so it must be set while those rows are drawn.
    private Reservation reservation;
    
    // While true, and the payment row is on its recalculation path, the amount spinner is shown
    // and no amount is computed.
    private boolean showCalcPriceProgress = false;
    // Selects the payment row's recalculation path; that path is taken only when the reservation
    // also has no fare.
    private boolean recalcPrices = false;
    
    // Passed to the map row's progress indicator on every bind.
    private boolean showMapProgress = false;
    // Bitmap shown in the map row; null both before setMapImage is called and after recycle frees
    // it.
    private Bitmap mapImage = null;
    // Last driver panel created in getView, kept only so that recycle can release it.
    private DriverPanelRelativeLayout driverPanelGlobal = null;

    // Last map view created in getView; when more than one map row is built, only the newest is
    // released by recycle.
    private RSMapView mapView = null;
    
    // Handed to the payment options widget on each bind; null until setPaymentObjList is called.
    private List <PaymentObj> paymentObjList;
    /**
     * Constructs ReservationSummaryAdapter for {@link Context} and list of  items.
     * 
     * @param context {@link Context} instance.
     * @param itemList list of Reservation summary items.
     * @param reservation reservation shown in the summary.
     */
    
    public ReservationSummaryAdapter2(Context context, List<ReservationSummaryItem> itemList, Reservation reservation) {
        this.context = context;        
        // Resolved once, because getView inflates a row whenever it cannot reuse the offered one.
        this.inflater = LayoutInflater.from(context);
        this.itemList = itemList;
        this.reservation = reservation;
    }
    
    // Protected accessor used by the widget constructors, the fare dialog and the init-parameter
    // lookups, so that subclasses reach the same context.
    protected Context getContext() {
        return context;
    }
    
    
    // True from a setMapImage call with a non-null bitmap until recycle frees that bitmap and
    // clears the field.
    public boolean hasMapPic() {
        return mapImage!=null;
    }
    
    @Override
    public int getCount() {
        // One row per summary item; the count comes straight from the held list, so an empty list
        // draws no rows.
        return itemList.size();
    }

    @Override
    public ReservationSummaryItem getItem(int position) {
        // Delegates to List.get, so a position outside the list throws IndexOutOfBoundsException.
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id shifts whenever items are inserted or
        // removed before it.
        return position;
    }
    
    // Builds or reuses a row, then binds it. Creation makes only the widget for the item's type
    // and stores it in a ViewHolder tag; reuse copies every holder field into locals. The binding
    // switch then checks the relevant local for null before filling it, so a local that is missing
    // on this row skips the fill but still sets the centre line. The centre line is changed once
    // more after the switch, and the row is returned.
    @SuppressLint("InflateParams") 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        // The item's type drives all three stages: the creation switch, the binding switch and the
        // centre-line handling at the end.
        final ReservationSummaryItem item = getItem(position);
        
        // Each widget local starts as null, and only those that belong to the row's type are
        // assigned. This is why the binding cases test their widget for null.
        IconView iconView = null;
        Button addStopBtn = null;
        HorizontalLineView itemDivider = null;
        HorizontalLineView hLineView = null;
        VerticalLineView centerLineView;
        
        RSTimeView rsTimeView = null;
        RSTextView puAddrView = null;
        RSTextView doAddrView = null;
        RSTextView drvrComment = null;
        RSTextView stopAddrView = null;
        RSPaymentOptionsView paymentOptionsView = null;
        RSMiscChargeOptionsView misc_chargeOptionsView = null;
        RSReservationOptionsView reservationOptionsView = null;        
        RSRatingInfoView ratingInfoView = null;
        RSCouponCodeView couponCodeView = null;
        RSPassengerLuggageView passengerLuggageView = null;
        RSAirportInfo rsAirportInfo = null;
        RSCheckBoxView rsMeetAndGreet = null;        
        RSMapView rsMapView = null;            
        DriverPanelRelativeLayout driverPanel = null;        
        RSCheckBoxView rsBTHView = null;
        RSCounterView rsBTHHoursView = null;
            //set up the view
        if(convertView == null || ((ViewHolder) convertView.getTag()).type == ReservationSummaryItemType.STOP_DIVIDER && item.getType() != ReservationSummaryItemType.STOP_DIVIDER ||
                ((ViewHolder) convertView.getTag()).type == ReservationSummaryItemType.STOP_ADDRESS && item.getType() != ReservationSummaryItemType.STOP_ADDRESS ||
                ((ViewHolder) convertView.getTag()).type == ReservationSummaryItemType.DROP_OFF_ADDRESS && item.getType() != ReservationSummaryItemType.DROP_OFF_ADDRESS) {
            
            // A new row is built when none is offered, or when the offered row was built for a
            // stop divider, stop address or drop-off address but the item is of another type. Rows
            // of other types are reused as offered.
            if( item.getType() == ReservationSummaryItemType.STOP_DIVIDER) {
                // stop divider  item.
                convertView =  inflater.inflate(R.layout.reservation_summary_stop_divider_item_layout, null);
                
                // The divider uses its own layout, with an add-stop button and a horizontal line
                // instead of the shared item container, so it gets no icon, divider or RS widget.
                addStopBtn =  (Button) convertView.findViewById(R.id.rs_item_add_stop_btn); 
                hLineView = (HorizontalLineView) convertView.findViewById(R.id.rs_item_add_stop_horview);
                centerLineView = (VerticalLineView) convertView.findViewById(R.id.rs_item_centerlineview);
                
                // Hands the clicked button view to onAddStop, so the receiver can anchor whatever
                // it shows to the button.
                addStopBtn.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                            adapterCallback.onAddStop(v);
                    }
                });           
                
                // The holder's type is the value that the reuse test at the top of getView
                // compares against later items.
                vh = new ViewHolder(ReservationSummaryItemType.STOP_DIVIDER);
                vh.addStopBtn = addStopBtn;
                vh.hLineView = hLineView;
                vh.centerLineView = centerLineView;
                                
                convertView.setTag(vh);
                
            } else {
                // usual  item.            
                convertView =  inflater.inflate(R.layout.reservation_summary_item_layout, null);
                // All other types share one layout, and the creation switch below adds at most one
                // RS widget to its container; a stop-divider type reaching that switch adds none.
                centerLineView = (VerticalLineView) convertView.findViewById(R.id.rs_item_centerlineview);
                iconView = (IconView) convertView.findViewById(R.id.rs_item_iconview);                         
                itemDivider = (HorizontalLineView)  convertView.findViewById(R.id.rs_item_divider); 
                // Kept only as a local, because each widget is attached to the container once and
                // never looked up again.
                CustHeightLinearLayout rsItemViewContainer = (CustHeightLinearLayout) convertView.findViewById(R.id.rs_item_view_container_ll);
                
                // Records the item type so that later reuse decisions can compare against it.
                vh = new ViewHolder(item.getType());
                vh.centerLineView = centerLineView;
                vh.iconView = iconView; 
                vh.itemDivider = itemDivider;
                
                // Creates the widget for this type and wires any callbacks. The read-only state
                // and the data are applied later, during binding, so that reused rows are
                // refreshed too.
                switch (item.getType()) {
                    
                    
                    case COMMENT_FOR_DRIVER:
                        // The comment row has no listener here; it only displays the reservation's
                        // comment text.
                        drvrComment = new RSTextView(getContext());    
                        rsItemViewContainer.addView(drvrComment);    
                        
                        vh.drvrComment = drvrComment;        
                        break;
                        
                    case DROP_OFF_ADDRESS:                        
                        doAddrView = new RSTextView(getContext());                          
                        // The drop-off row's stop button ignores its tag and asks the callback to
                        // reset the drop-off address. Binding hides the button when there is
                        // nothing to reset.
                        doAddrView.setActionCallback(new RSTextView.ActionCallback() {
                            
                            @Override
                            public void onStopButton(Object tag) {
                                adapterCallback.onResetDOAddress();
                            }                            
                        });
                        rsItemViewContainer.addView(doAddrView);                        
                        vh.doAddrView = doAddrView;        
                        break;
                        
                    case DROP_OFF_BTH:
                        rsBTHView = new RSCheckBoxView(getContext());
                        // Forwards only the new checked state; the tag is ignored, unlike the
                        // meet-and-greet handler.
                        rsBTHView.setActionCallback(new RSCheckBoxView.ActionCallback() {
                            
                            @Override
                            public void onCheckBoxCheckChanged(Object tag, boolean isChecked) {
                                adapterCallback.onBTHChanged(isChecked);
                            }
                        });
                        rsItemViewContainer.addView(rsBTHView);    
                        
                        vh.rsBTHView = rsBTHView;                              
                        break;
                        
                    case DROP_OFF_BTH_HOURS:
                        rsBTHHoursView = new RSCounterView(getContext());
                        // Forwards each counter value. Binding may also call
                        // onBTHHoursAmountChanged directly, when it clamps the hours to the car's
                        // minimum.
                        rsBTHHoursView.setRSCounterViewListener(new RSCounterView.RSCounterViewListener() {
                            
                            @Override
                            public void onValueChanged(int value) {
                                adapterCallback.onBTHHoursAmountChanged(value);
                            }
                        });
                        rsItemViewContainer.addView(rsBTHHoursView);
                        vh.rsBTHHoursView = rsBTHHoursView;                         
                        break;
                        
                    case PAYMENT_OPTIONS:       
                        paymentOptionsView = new RSPaymentOptionsView(getContext());
                        // The payment widget's four events: more-info opens the fare dialog inside
                        // the adapter, and the other three are passed on to the callback.
                        paymentOptionsView.setRSPaymentOptionsViewListener(new RSPaymentOptionsView.RSPaymentOptionsViewListener(){
                            @Override
                            public void onMoreInfoButtonClicked() {
                                // The reservation is read when the button is clicked, not when the
                                // row is built, so the dialog reflects the reservation that
                                // setReservation installed most recently.
                                Ws_Fare fare = reservation.getFare();
                                if (fare == null){
                                    // Without a stored fare, a fare is built from the car price of
                                    // the selected car class, but only when the price map and the
                                    // whole car-class chain are present.
                                    if (reservation.getCarPriceMap() != null && reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null){
                                        Ws_CarPrice cp = reservation.getCarPriceMap().get(reservation.getCarClass().getCarClass().getCarClassId());
                                        fare = ReservationUtils.carPrice2Fare(cp);
                                    }
                                }
                                
                                // The dialog opens when a fare exists, or for a NEW reservation
                                // even when the fare is still null. Otherwise the click does
                                // nothing.
                                if (fare!=null || reservation.getStatus() == Reservation.ReservationStatus.NEW){
                                    FareDescriptionDlg fDialog = new FareDescriptionDlg(getContext());
                                    // The second flag is true while the reservation is not yet
                                    // rated; the third is always false from here.
                                    fDialog.show(fare, !reservation.isRated(), false);
                                }
                            }
                            
                            @Override
                            public void onManagePaymentSelected() {
                                adapterCallback.onManagePaymentSelected();
                            }
                            
                            @Override
							public void onCreditCardSelected(PaymentObj childPayment) {
                            	adapterCallback.onCreditCardPaymentSelected(childPayment);
							}
                            
                            @Override
                            public void onAccountSelected(PaymentObj childPayment) {
                            	adapterCallback.onAccountPaymentSelected(childPayment);
                            }
                        });
                        
                        rsItemViewContainer.addView(paymentOptionsView);
                        vh.paymentOptionsView = paymentOptionsView;                    
                        break;
                        
                    case RATING_INFO:
                        // Rating info needs no listener; binding hands it the reservation and
                        // disables it when the item is read-only.
                        ratingInfoView = new RSRatingInfoView(getContext());
                        rsItemViewContainer.addView(ratingInfoView);
                        vh.ratingInfoView = ratingInfoView;
                        break;
                        
                    case COUPON_CODE:
                        couponCodeView = new RSCouponCodeView(getContext());
                        couponCodeView.setRSCouponCodeViewListener(new RSCouponCodeView.RSCouponCodeViewListener() {
                            @Override
                            public void onCouponCodePressed() {
                                adapterCallback.onCouponCodePressed();
                            }
                        });
                        rsItemViewContainer.addView(couponCodeView);
                        vh.couponCodeView = couponCodeView;
                        break;
                        
                    case PICKUP_ADDRESS:                        
                        // Unlike the drop-off and stop rows, the pickup row gets no stop-button
                        // callback, so it offers no remove action.
                        puAddrView = new RSTextView(getContext());                          
                        rsItemViewContainer.addView(puAddrView);                        
                        vh.puAddrView = puAddrView;        
                        break;
                        
                    case RESERVATION_OPTIONS:
                        reservationOptionsView = new RSReservationOptionsView(getContext());
                        // Only the car-class button is forwarded; the other contents of the
                        // options widget are filled at bind time through setReservation.
                        reservationOptionsView.setRSReservationOptionsViewListener(new RSReservationOptionsView.RSReservationOptionsViewListener() {
                            
                            @Override
                            public void onCarClassBtn() {
                                adapterCallback.onCarClassBtn();
                            }
                        });
                        rsItemViewContainer.addView(reservationOptionsView);
                        vh.reservationOptionsView = reservationOptionsView;
                        break;
                        
                    case MISC_CHARGE_OPTIONS:
                    	// The add button is forwarded to the callback; read-only rows disable the
                    	// widget's text and settings during binding.
                    	misc_chargeOptionsView = new RSMiscChargeOptionsView(getContext());
                    	misc_chargeOptionsView.setRSMiscChargeOptionsViewListener(new RSMiscChargeOptionsView.RSMiscChargeOptionsViewListener() {
                            
                            @Override
                            public void onAddMiscChargePressed() {
                                adapterCallback.onAddMiscChargeOption();
                            }
                        });
                        rsItemViewContainer.addView(misc_chargeOptionsView);
                        vh.misc_chargeOptionsView = misc_chargeOptionsView;
                        break;
                        
                    case STOP_ADDRESS: 
                        stopAddrView = new RSTextView(getContext());                          
                        rsItemViewContainer.addView(stopAddrView);  
                        
                        // The tag is the stop's Ws_Address, set during binding, so a delete names
                        // the exact stop even after the row is reused for another stop. A null tag
                        // is ignored.
                        stopAddrView.setActionCallback(new RSTextView.ActionCallback() {
                            
                            @Override
                            public void onStopButton(Object tag) {
                                if(tag!= null) {
                                    Ws_Address addr = (Ws_Address) tag;
                                    adapterCallback.onDeleteStop(addr);
                                }                                
                            }                            
                        });
                                    
                        vh.stopAddrView = stopAddrView;
                        
                        break;
        
                    case STOP_DIVIDER:             
                        Logger.print(TAG, "STOP_DIVIDER not in place!!!!!");    
                        break;
                              
                    case TIME:
                        rsTimeView = new RSTimeView(getContext());
                                     
                        // The time row always reports false to onTimeBtn.
                        rsTimeView.setBtnOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                adapterCallback.onTimeBtn(false);
                            }
                        });
                        
                        rsItemViewContainer.addView(rsTimeView);
                        vh.rsTimeView = rsTimeView;  
                        
                        break;

                    case AIRPORT_INFO:     
                        
                        rsAirportInfo = new RSAirportInfo(getContext());                        
                        rsItemViewContainer.addView(rsAirportInfo);
                        
                        vh.rsAirportInfo = rsAirportInfo;  
                        break;
                        
                    case AIRPORT_MEET_AND_GREET:     
                        
                        rsMeetAndGreet = new RSCheckBoxView(getContext());
                        // The tag is the item's address, set during binding. The handler writes
                        // the checked state into that address's inside flag before notifying, so
                        // the model changes even with the no-op default callback. A tag that is
                        // not a Ws_Address is ignored.
                        rsMeetAndGreet.setActionCallback(new RSCheckBoxView.ActionCallback() {
                            
                            @Override
                            public void onCheckBoxCheckChanged(Object tag, boolean isChecked) {
                                if(tag!=null && tag instanceof Ws_Address) {
                                    ((Ws_Address) tag).setInside(isChecked);
                                    
                                    adapterCallback.onMeetAndGreetChanged(isChecked);
                                }
                            }
                        });
                        rsItemViewContainer.addView(rsMeetAndGreet);
                        
                        vh.rsMeetAndGreet = rsMeetAndGreet;                        
                        break;     
                        
                    case MAP_IMAGE:     
                        
                        rsMapView = new RSMapView(getContext());
                        
                        // Overwrites any earlier map view, so that recycle can reach the latest
                        // one.
                        mapView = rsMapView;           
                        
                        // square map image, as wide as the screen
                        int  w = context.getResources().getDisplayMetrics().widthPixels; 
                        // For example, a display 1080 pixels wide gives the map a layout size of
                        // 1080 by 1080 pixels.
                        rsMapView.setLayoutParams(new ActionBar.LayoutParams(w, w));
                        rsItemViewContainer.addView(rsMapView);
                                    
                        vh.rsMapView = rsMapView;                        
                        break;                                        

                    case DRIVER_INFO_FINAL: 
                        
                        driverPanel = new DriverPanelRelativeLayout(getContext());                        
                        
                        // Overwrites any earlier panel, so that recycle can reach the latest one.
                        driverPanelGlobal = driverPanel;                        
                        rsItemViewContainer.addView(driverPanel);
                                    
                        vh.driverPanel = driverPanel;                        
                        break;
                        
                        
                    case PASSENGER_AND_LUGGAGE:
                        passengerLuggageView = new RSPassengerLuggageView(getContext());
                        // The force flag is read from the init parameters only when the widget is
                        // created; a reused row keeps the value read when it was built.
                        passengerLuggageView.setForcePassengerAndLuggageSelection(AppState.getInitParameters(getContext()).isForcePassengerAndLuggageSelection());
                        passengerLuggageView.setRSPassengerLuggageViewListener(new RSPassengerLuggageView.RSPassengerLuggageViewListener() {
                            
                            @Override
                            public void onSpinnerAmountSelected(int passangerAmount, int luggageAmount){
                                // Both amounts are forwarded together on each spinner selection.
                                adapterCallback.onPassengerAndLuggageAmountSelected(passangerAmount, luggageAmount);                                
                            }
                        });
                        rsItemViewContainer.addView(passengerLuggageView);
                        
                        vh.passengerLuggageView = passengerLuggageView;  
                        break;                        
                        
                }
                // Stores the holder so that a later reuse can read the widgets back and the reuse
                // test can compare its type.
                convertView.setTag(vh);
            }
            
        } else {
            // reuse old view.
            vh = (ViewHolder) convertView.getTag();
            
            // Reuse path: the holder's fields are copied into locals. Fields that belong to other
            // types were never set on this holder and stay null, so the null checks during binding
            // skip them.
            if(item.getType() == ReservationSummaryItemType.STOP_DIVIDER) {
                addStopBtn = vh.addStopBtn;                                
                hLineView = vh.hLineView;
                centerLineView = vh.centerLineView;
            } else {             
                centerLineView = vh.centerLineView;
                iconView = vh.iconView; 
                itemDivider = vh.itemDivider; 
                                
                rsTimeView = vh.rsTimeView; 
                doAddrView = vh.doAddrView; 
                puAddrView = vh.puAddrView; 
                stopAddrView = vh.stopAddrView;
                drvrComment = vh.drvrComment;
                paymentOptionsView = vh.paymentOptionsView;
                reservationOptionsView = vh.reservationOptionsView;
                misc_chargeOptionsView = vh.misc_chargeOptionsView;
                ratingInfoView = vh.ratingInfoView;
                couponCodeView = vh.couponCodeView;
                rsAirportInfo = vh.rsAirportInfo;
                rsMeetAndGreet = vh.rsMeetAndGreet;                
                rsMapView = vh.rsMapView;    
                driverPanel = vh.driverPanel;   
                passengerLuggageView = vh.passengerLuggageView;
                
                rsBTHView = vh.rsBTHView;
                rsBTHHoursView = vh.rsBTHHoursView;
            }
            
                        
        }



        // Binding the divider: an add-stop icon 30 dp wide is placed to the right of the button
        // text, which is about 60 pixels at a display density of 2.0. A read-only item greys the
        // button text.
        if(item.getType() == ReservationSummaryItemType.STOP_DIVIDER) {             

            IconUtils.setTextViewIcon( getContext(),addStopBtn, "add-stops.png", IconUtils.loadIcon(getContext(), "add-stops.png")
                    , (int) DisplayUtils.dp2pixel(getContext(), 30), IconUtils.ButtonIconPlace.RIGHT);
            
            if (item.isReadOnly()){
                addStopBtn.setTextColor(getContext().getResources().getColor(R.color.material_grey_400));
            }
            
        }else{
            // The icon comes from the item type. A type without one hides the icon with GONE, so
            // it takes no space and the row's content is not indented.
            if(iconView!= null) {
                if(item.getType().getIcon() != null) {
                    iconView.setIcon(IconUtils.loadIcon(getContext(), item.getType().getIcon()));                
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
                        
            // Divider visibility is set in both directions, because a reused row may carry the
            // previous item's state.
            if(item.isRemoveHorizontalDivider()) {
                itemDivider.setVisibility(View.GONE);
            } else {
                itemDivider.setVisibility(View.VISIBLE);
            }
        }//else
                
        // The stop button's tag is set on every bind, so a reused stop row deletes the address it
        // currently shows.
        if(item.getType() == ReservationSummaryItemType.STOP_ADDRESS) {
            //set delete tag here.
            
            stopAddrView.setStopButtonVisible(true);
            stopAddrView.setStopButtonTag(item.getAddress());           
            
        }
        
        
        // Rebinds the checkbox tag to this item's address, so the handler set up at creation
        // updates the right address's inside flag.
        if(item.getType() == ReservationSummaryItemType.AIRPORT_MEET_AND_GREET) {   
            
            rsMeetAndGreet.setCheckBoxTag(item.getAddress());
        }
        
        
        // Fills the row's widget from the reservation and the item, and sets the centre line,
        // which most cases make INVISIBLE. For stop rows, the centre-line setting in this switch
        // is overridden after the switch ends.
        switch (item.getType()) {              
             
            case TIME:  
                    
                if(rsTimeView != null) {      
                    // An ASAP reservation shows the text Now in red at size 20. Otherwise the
                    // requested date and time appear at size 18.
                    if(reservation.isASAP()) {
                        rsTimeView.setTimeViewText("Now");
                        rsTimeView.setTextColor(Color.RED);
                        rsTimeView.setTimeViewTextSize(20);
                    } else {
                        rsTimeView.setTimeViewTextSize(18);
                        rsTimeView.setTimeViewText(StringUtils.date2StringFull(getContext(), reservation.getReqDatetime()));
                        rsTimeView.setTextColor(context.getResources().getColor(R.color.material_grey_700));
                    }
                    
                    // Read-only greys the text and removes the corner marker after the normal
                    // colour has been set, so it always wins.
                    if (item.isReadOnly()){
                        rsTimeView.setTextColor(context.getResources().getColor(R.color.material_grey_400));
                        rsTimeView.setDrawCorner(false);
                    } else {
                        rsTimeView.setDrawCorner(true);
                    }
                }

                centerLineView.setVisibility(View.INVISIBLE);
                               
                break;
    
            case PICKUP_ADDRESS: 
                
                if(puAddrView != null) {
                    if(item.getAddress() != null) {
                        puAddrView.setLine1Text(item.getAddress().genAddressLight());
                        // The second line shows the job's pickup time, taken as milliseconds since
                        // the epoch by Date. It is hidden when the reservation, the job info or
                        // the time is missing, or when the formatted text is blank.
                        if (reservation != null && reservation.getJobInfo() != null &&  reservation.getJobInfo().getPuTime() != null){                            
                            Date date = new Date(reservation.getJobInfo().getPuTime());
                            String text = StringUtils.date2StringFull(getContext(), date); 
                            if (text != null && !text.trim().isEmpty()){
                                puAddrView.setLine2Text(text);
                                puAddrView.setLine2Visibility(View.VISIBLE);
                            } else {
                                puAddrView.setLine2Visibility(View.GONE);
                            }
                        } else {
                            puAddrView.setLine2Visibility(View.GONE);
                        }
                        
                        // Read-only greys both lines after the text has been filled in.
                        if (item.isReadOnly()){
                            puAddrView.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
                            puAddrView.setLine2TextColor(context.getResources().getColor(R.color.material_grey_400));
                        }
                    }
                }     
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;
            case DROP_OFF_ADDRESS:             
                
                if(doAddrView != null) {
	                    if(item.getAddress() != null) {
	                    	
	                        // An as-directed address shows As directed on a cancelled reservation
	                        // and a grey italic Destination placeholder otherwise. A BTH address
	                        // shows a grey italic By the hour label. Any other address shows its
	                        // text.
	                        if (item.getAddress().isAsDirected()){
                                if (reservation.getStatus() == Reservation.ReservationStatus.CANCELLED){
                                    doAddrView.setLine1Text("As directed");
                                } else {
                                    doAddrView.setLine1Text("Destination");
                                    doAddrView.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
                                    doAddrView.setLine1Typeface(RobotoTypefaceManager.ROBOTO_ITALIC);                            
                                }
	                            
	                        } else  if (item.getAddress().isBthAddress()){
	                        	doAddrView.setLine1Text("By the hour");
	                            doAddrView.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
	                            doAddrView.setLine1Typeface(RobotoTypefaceManager.ROBOTO_ITALIC);                            
	                        } else {
	                            doAddrView.setLine1Text(item.getAddress().genAddressLight());
	                            // The layout's colour and regular type; a reused row may hold the placeholder's.
	                            doAddrView.setLine1TextColor(Color.parseColor("#DE000000"));
	                            doAddrView.setLine1Typeface(RobotoTypefaceManager.ROBOTO_REGULAR);
	                        }
	                    	
	                    } else {
	                        // No address at all also shows Destination, but the text colour and
	                        // typeface are left unchanged.
	                        doAddrView.setLine1Text("Destination");
	                    }
                    
                    // The stop button resets the drop-off address, so it is hidden when there is
                    // no address, when the address is as-directed, or when the item is read-only,
                    // and shown in every other case.
                    if (item.getAddress() == null || item.getAddress().isAsDirected() || item.isReadOnly()){
                    	doAddrView.setStopButtonVisible(false);
                    } else {                    

                    	doAddrView.setStopButtonVisible(true);                        
                        
                    }
                    
                    
                    // The second line shows the job's drop-off time when the job info has one.
                    // Otherwise it is hidden.
                    if (reservation != null && reservation.getJobInfo() != null &&  reservation.getJobInfo().getDoTime() != null){              
                        Date date = new Date((reservation.getJobInfo().getDoTime()));
                        doAddrView.setLine2Text(StringUtils.date2StringFull(getContext(), date));
                        doAddrView.setLine2Visibility(View.VISIBLE);
                    } else {
                        doAddrView.setLine2Visibility(View.GONE);
                    }
                    
                    // Read-only greying is applied last, so it overrides the colours chosen by the
                    // address branches above.
                    if (item.isReadOnly()){
                    	doAddrView.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
                    	doAddrView.setLine2TextColor(context.getResources().getColor(R.color.material_grey_400));
                    }                    
                }     
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break; 
                
            case DROP_OFF_BTH:             
                
                if(rsBTHView != null) {
                    // The checkbox is ticked when the address is a BTH address and cleared when
                    // there is no address. With Config.NEW_UI the row is hidden entirely, although
                    // its state is still set.
                    rsBTHView.setCheckBoxText("By the hour");

                    if(item.getAddress() != null) {
                        rsBTHView.setCheckBoxChecked(item.getAddress().isBthAddress());
                    } else {
                        rsBTHView.setCheckBoxChecked(false);
                    }        
                    
                    if (Config.NEW_UI) rsBTHView.setVisibility(View.GONE);
                }   
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;
                
            case DROP_OFF_BTH_HOURS:             
                
                if(rsBTHHoursView != null) {

                    // The price for the selected car class; the reservation's car-class chain is
                    // dereferenced without a null check. A missing price leaves the counter
                    // unfilled.
                    Ws_CarPrice cp = reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId());
                    if (cp!=null){
	                    // A positive hourly rate is concatenated into the label after a dollar
	                    // sign; a rate of zero or less shows only the prompt.
	                    if (cp.getHourlyRate()>0){
	                    	rsBTHHoursView.setCounterText("$" + cp.getHourlyRate() + " per hour. Please select amount of hours");
	                    } else {
	                    	rsBTHHoursView.setCounterText("Please select amount of hours");
	                    }
	                    
	                    // Shows the larger of the car's minimum hours and the drop-off address's
	                    // hours, narrowed to int. For example, a minimum of 3 with 2 booked shows
	                    // 3, a minimum of 3 with 5 booked shows 5, and a minimum of 3 with no
	                    // drop-off address shows 3.
	                    int hoursToSet = Math.max(cp.getHourlyMinBth(), reservation.getDOAddress()!=null? (int)reservation.getDOAddress().getHours():0);
	                    
	                    // The counter runs from the car's minimum hours up to the maximum set in
	                    // the init parameters, starting at hoursToSet.
	                    rsBTHHoursView.setData(cp.getHourlyMinBth(), AppState.getInitParameters(getContext()).getMaxHoursOnBTH(), hoursToSet);
	                    
	                    Logger.print(TAG, "hoursToSet = " + hoursToSet + " do hours = " + (reservation.getDOAddress() != null ? String.valueOf(reservation.getDOAddress().getHours()) : "null"));
	                    
	                    // When the clamped value differs from the stored hours, the callback is
	                    // told, so the model catches up. For example, 2 stored hours with a
	                    // minimum of 3 fires onBTHHoursAmountChanged(3). This check is repeated on
	                    // every bind until the stored hours match.
	                    if (reservation.getDOAddress() != null && reservation.getDOAddress().getHours() != hoursToSet){
	                        adapterCallback.onBTHHoursAmountChanged(hoursToSet);
	                    }
                    }
                }   
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;                
                
            case  PAYMENT_OPTIONS:              
                if(paymentOptionsView != null) {
                	// Starts from the stored fare total and clamps negatives to zero; a missing
                	// fare counts as zero.
                	Ws_Fare fare = reservation.getFare();
                    double fareAmount = 0; 
                    if(fare != null) {
                        fareAmount = fare.getTotal();                        
                    }
                    
                    if(fareAmount < 0) {
                        fareAmount = 0;
                    }
                    
                    // Recalculation path, taken only when recalcPrices is set and there is no
                    // stored fare. The spinner follows showCalcPriceProgress, and an amount is
                    // computed only while the spinner is off.
                    if(recalcPrices && fare == null) {
                        paymentOptionsView.showAmountProgress(showCalcPriceProgress);                        

                        if(!showCalcPriceProgress) {
                        	Ws_CarPrice carPriceObj = reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId());
                        	if (carPriceObj!=null){
                                // When the system company equals the literal checked here and the
                                // form of payment is a company account, the amount is fixed at 1
                                // instead of being computed.
                                if ("LEGEND".equals(AppState.getInitParameters(getContext()).getSystemCompany()) && reservation.isFOPCompanyAcct()){
                                	paymentOptionsView.setAmount(1);
                                } else {
                                	double priceToShow = 0.0;
                                	// For BTH the price is the hourly rate times the larger of the
                                	// selected hours and the minimum. For example, a rate of 50
                                	// with a minimum of 3 gives 150 for 2 selected hours and 250
                                	// for 5.
                                	if (reservation.isBTH()){
                                		int selectedHours = reservation.getDOAddress()!=null? (int)reservation.getDOAddress().getHours():0;
                                		priceToShow = carPriceObj.getHourlyRate() * (Math.max(selectedHours, carPriceObj.getHourlyMinBth()));
                                	} else {
                                		// Otherwise the fare derived from the car price supplies
                                		// the total. When no fare can be derived, the base price
                                		// plus the stops amount is used.
                                		fare = ReservationUtils.carPrice2Fare(carPriceObj);          
                                		if (fare!=null){
                                			priceToShow = fare.getTotal();
                                		} else {
                                			priceToShow = carPriceObj.getPrice() + carPriceObj.getStopsAmt();
                                		}
                                	}

                                	// Each selected misc charge is looked up by code in the car
                                	// prices' charge list and added, multiplied by its count, with
                                	// a count of 0 counted as 1. For example, a charge priced 10
                                	// adds 10 at count 0 and 30 at count 3. Codes that are not
                                	// found add nothing.
                                	final List<Ws_MiscCharge> miscCharges = reservation.getSelectedMiscChargeList();
                                	final Ws_CarPrices carPrices = reservation.getCarPrices();
                                	if (miscCharges != null && !miscCharges.isEmpty() && carPrices != null && carPrices.getMiscCharges() != null && !carPrices.getMiscCharges().isEmpty()){
                                		for (Ws_MiscCharge mc: miscCharges){
                                			Double price = getMiscChargePriceByCode(mc.getCode(), carPrices.getMiscCharges());
                                			if (price != null){
                                				priceToShow = priceToShow + price * (mc.getCount()==0? 1: mc.getCount());
                                			}
                                		}
                                	}
                                	
                                	paymentOptionsView.setAmount(priceToShow);
                                }
                            	
                            	// The explanation icon shows when the car's base price plus its
                            	// stops amount is positive, except in the fixed-amount
                            	// company-account case.
                            	if ((carPriceObj.getPrice() + carPriceObj.getStopsAmt() > 0) && !("LEGEND".equals(AppState.getInitParameters(getContext()).getSystemCompany()) && reservation.isFOPCompanyAcct())){
                            		paymentOptionsView.setExplIconBtnVisible(true);
                            	} else {
                            		paymentOptionsView.setExplIconBtnVisible(false);
                            	}
                        	} else {
                        		// With no car price for the class, the amount reads as not
                        		// available and the explanation icon is hidden.
                        		paymentOptionsView.setAmountNA();
                        		paymentOptionsView.setExplIconBtnVisible(false);
                        	}
                        } else {
                        	// While the spinner is shown, the explanation icon stays hidden.
                        	paymentOptionsView.setExplIconBtnVisible(false);
                        }                       
                    } else {
                        // Stored-fare path: a positive total is shown, or 1 in the company-account
                        // case, and the explanation icon is hidden only in that case. A total of
                        // zero or less, including the missing fare that comes here when
                        // recalcPrices is off, shows not available.
                        if(fareAmount > 0) {
                            if ("LEGEND".equals(AppState.getInitParameters(getContext()).getSystemCompany()) && reservation.isFOPCompanyAcct()){
                            	paymentOptionsView.setAmount(1);
                            } else {
                            	paymentOptionsView.setAmount(fareAmount);
                            }
                            if ("LEGEND".equals(AppState.getInitParameters(getContext()).getSystemCompany()) && reservation.isFOPCompanyAcct()){
                            	paymentOptionsView.setExplIconBtnVisible(false);
                            } else {
                            	paymentOptionsView.setExplIconBtnVisible(true);
                            }
                        } else {
                            paymentOptionsView.setAmountNA();
                            paymentOptionsView.setExplIconBtnVisible(false);
                        }        
                    }
                    
                    // The payment details are filled after the amount, followed by the read-only
                    // styling and the payment list.
                    paymentOptionsView.setPaymentInfo(reservation);
                    
                    if (item.isReadOnly()){
                        paymentOptionsView.setTextColor(context.getResources().getColor(R.color.material_grey_400));
                        paymentOptionsView.drawCorner(false);
                        paymentOptionsView.enableButton(false);
                    } else {
                        paymentOptionsView.drawCorner(true);
                    }
                                        
                    paymentOptionsView.setPaymentList(paymentObjList);
                    
                    // A cancelled reservation always shows not available; this runs last, so it
                    // overrides any amount set above.
                    if  (reservation.getStatus() == Reservation.ReservationStatus.CANCELLED ){
                        paymentOptionsView.setAmountNA();
                    }	                
                }
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;             
                
            case  COMMENT_FOR_DRIVER:             
                
                if(drvrComment != null ) {
                	                	
                    // A non-empty comment appears in dark grey italic. A null or empty comment
                    // shows a light grey italic prompt instead.
                    if (reservation.getComments() != null){
                    	if (!reservation.getComments().equals("")){
                    		drvrComment.setLine1Text(reservation.getComments());
                    		drvrComment.setLine1TextColor(context.getResources().getColor(R.color.material_grey_700));
                    		drvrComment.setLine1Typeface(RobotoTypefaceManager.ROBOTO_ITALIC);     
                    	} else {
                    		drvrComment.setLine1Text("Leave comment for driver");
                    		drvrComment.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
                    		drvrComment.setLine1Typeface(RobotoTypefaceManager.ROBOTO_ITALIC);
                    	}
                    } else {
                		drvrComment.setLine1Text("Leave comment for driver");
                		drvrComment.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
                		drvrComment.setLine1Typeface(RobotoTypefaceManager.ROBOTO_ITALIC);
                    }
                    
                    // Read-only switches the text to grey regular type, whichever of the branches
                    // above ran.
                    if (item.isReadOnly()){
                    	drvrComment.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
                    	drvrComment.setLine1Typeface(RobotoTypefaceManager.ROBOTO_REGULAR);                    	
                    }
                    
                }     
                
                centerLineView.setVisibility(View.INVISIBLE);
                                
                break;        
                
            case  RATING_INFO:                         
                // Unlike most cases, the centre line is changed only when the widget exists, and
                // it is set to GONE rather than INVISIBLE.
                if(ratingInfoView != null ) {
                    ratingInfoView.setReservation(reservation);    

                    centerLineView.setVisibility(View.GONE);        

                    if (item.isReadOnly()){
                    	ratingInfoView.disableView();
                    }
                }     
                
                break;         
                
            case  COUPON_CODE:                         
                // The widget reads its own values from the reservation; read-only disables only
                // the add-coupon text.
                if(couponCodeView != null ) {
                    couponCodeView.setReservation(reservation);    
                    
                    if (item.isReadOnly()){
                    	couponCodeView.disableAddCouponText();
                    }
                }     
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;          
                
            case RESERVATION_OPTIONS:
                // The widget takes the whole reservation. Read-only greys the text and removes the
                // corner marker.
                if(reservationOptionsView != null ) {
                    reservationOptionsView.setReservation(reservation);

                    if (item.isReadOnly()){
                        reservationOptionsView.setTextColor(context.getResources().getColor(R.color.material_grey_400));
                        reservationOptionsView.setDrawCorner(false);
                    } else {
                        reservationOptionsView.setDrawCorner(true);
                    }
                }

                centerLineView.setVisibility(View.INVISIBLE);

                break;

            case MISC_CHARGE_OPTIONS:  
                // Read-only disables both the text and the settings view of the misc-charge
                // widget.
                if(misc_chargeOptionsView != null ) {
                	misc_chargeOptionsView.setReservation(reservation);
                      if (item.isReadOnly()){
	                        misc_chargeOptionsView.disableMiscChargeText();
	                        misc_chargeOptionsView.disableMiscChargeSettingView();
                      }
                }
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;
                
            case  STOP_ADDRESS:                 
                // The address text is set only when the stop has an address. Read-only greys it
                // and hides the delete button that was made visible before this switch; otherwise
                // the button stays visible.
                if(stopAddrView != null ) {
                    if(item.getAddress() != null) {
                    	stopAddrView.setLine1Text(item.getAddress().genAddressLight());
                    
                        if (item.isReadOnly()){
                        	stopAddrView.setLine1TextColor(context.getResources().getColor(R.color.material_grey_400));
                        	stopAddrView.setStopButtonVisible(false);
                        } else {
                        	stopAddrView.setStopButtonVisible(true);
                        }
                    }             
                }  
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;
                
            case  STOP_DIVIDER:   
                
                // The divider needs only its centre line hidden here; its button styling was done
                // before the switch.
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;
            case PASSENGER_AND_LUGGAGE:
                Logger.print(TAG,"PASSENGER_AND_LUGGAGE");
                // The widget takes the whole reservation and is disabled for read-only items.
                if(passengerLuggageView != null) {
                    passengerLuggageView.setReservation(reservation);

                    if (item.isReadOnly()){
                    	passengerLuggageView.disableView();
                    }
                }
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;
                
            case AIRPORT_INFO:             
                // The address is passed through even when it is null. The text is greyed when
                // read-only and set to a fixed colour literal otherwise.
                if(rsAirportInfo != null ) {
                    rsAirportInfo.setAddr(item.getAddress());

                    if (item.isReadOnly()){
                        rsAirportInfo.setTextColor(context.getResources().getColor(R.color.material_grey_400));

                    } else {
                        rsAirportInfo.setTextColor(Color.parseColor("#ff7f7f7f"));
                    }
                }
                
                centerLineView.setVisibility(View.INVISIBLE);
                
                break;
                
                
            case AIRPORT_MEET_AND_GREET:     
                
                if(rsMeetAndGreet != null ) {   
                    
                    // Unless the init parameters select the isLegend mode, a null inside flag is
                    // stored as false in the address and then shown. In that mode a null flag
                    // leaves the checkbox untouched. Either way, the item's address is
                    // dereferenced without a null check.
                    if (!AppState.getInitParameters(getContext()).isLegend()){
	                    if (item.getAddress().getInside() == null) {
	                        item.getAddress().setInside(false);
	                    }
                    	rsMeetAndGreet.setCheckBoxChecked(item.getAddress().getInside());	                    
                    } else {
                    	if (item.getAddress().getInside() != null) {
                        	rsMeetAndGreet.setCheckBoxChecked(item.getAddress().getInside());		                    	
                        }
                    }
                                       
                	rsMeetAndGreet.setCheckBoxText("Meet and Greet");
                	rsMeetAndGreet.setCheckBoxCurbsideText("Curbside pickup");
                
                	rsMeetAndGreet.setCheckBoxUnderText("** Additional charges may apply");
                    
                    // The additional-charges note shows only when the inside flag is true; null or
                    // false hides it.
                    if(item.getAddress().getInside() != null && item.getAddress().getInside()){
                    	rsMeetAndGreet.setUnderTextVisible(true);
                    } else {
                        rsMeetAndGreet.setUnderTextVisible(false);
                    }
                    
                    // Read-only blocks the checkbox and greys its text; otherwise it unblocks the
                    // checkbox and uses the fixed colour literal.
                    if (item.isReadOnly()){
                    	rsMeetAndGreet.setCheckBoxBlocked(true);
                        rsMeetAndGreet.setCheckBoxTextColor(context.getResources().getColor(R.color.material_grey_400));
                    } else {
                    	rsMeetAndGreet.setCheckBoxBlocked(false);
                    	rsMeetAndGreet.setCheckBoxTextColor(Color.parseColor("#ff7f7f7f"));
                    }
                }   
                
                centerLineView.setVisibility(View.INVISIBLE);   
                
                break;                  
    
            case MAP_IMAGE:     
                
                // The current progress flag and bitmap are pushed on every bind, so setMapImage or
                // showMapProgress take effect on the next refresh. A null bitmap is passed through
                // unchanged.
                if(rsMapView != null) {
                    centerLineView.setVisibility(View.GONE);  
                    rsMapView.showProgress(showMapProgress);     
                    rsMapView.setImageView(mapImage);
                }                
                
                break;       

            case DRIVER_INFO_FINAL:     
                
                // The final driver panel hides its ETA and call-driver parts and fills itself from
                // the reservation. A null reservation leaves it unfilled and leaves the centre
                // line as it was.
                if(driverPanel != null && reservation != null) {
                    centerLineView.setVisibility(View.GONE);  
                    driverPanel.setETAPanelVisible(false);
                    driverPanel.setCallDriverVisible(false);
                    
                    driverPanel.setData(reservation);
                    
                    Logger.print(TAG, "WE CALLING IT FOREVER");
                }                
                
                break;                     
                
        }//switch 
        
        
        
        // Stop rows turn the centre line back on with a circle marker and no line type, overriding
        // the INVISIBLE set in the switch. Every other row clears the circle, since a reused view
        // may have drawn one.
        if(item.getType() == ReservationSummaryItemType.STOP_ADDRESS) {           
            
            centerLineView.setVisibility(View.VISIBLE);
            centerLineView.setCenterLineViewType(VerticalLineView.CenterLineViewType.NONE);
            centerLineView.setDrawCircle(true);
        } else {
            centerLineView.setDrawCircle(false);
        }
        
        return convertView;
    }
 
    
    // The price of the first charge whose code equals the given code. Charges without a code are
    // matched by their short title instead. Null charge entries are skipped. The result is null
    // when the code is null or when nothing matches. For example, code X matches an entry with
    // code X, or an entry with no code whose short title is X.
    private Double getMiscChargePriceByCode(String code, List<Ws_MiscCharge> miscCharges) {
		Double miscChargePrice = null;
		if (code != null){
	    	for (Ws_MiscCharge item: miscCharges){
	    		if (item != null &&  ((item.getCode() != null && code.equals(item.getCode())) || (item.getCode() == null && code.equals(item.getShortTitle()))) ){
	    			miscChargePrice = item.getPrice();
	    			break;
	    		}
	    	}
		}
		return miscChargePrice;
	}


	@Override
    public int getItemViewType(int position) {
     
        // The list recycles views by this value, so each type id must lie between zero and
        // getViewTypeCount minus one; the reuse test in getView adds its own checks for three
        // types.
        return itemList.get(position).getType().getId();
    }
    
    @Override
    public int getViewTypeCount() {
        // The number of view types comes from the type enum's own count.
        return ReservationSummaryItemType.getCount();
    }  
    
       
    public void setAdapterCallback(AdapterCallback callback) {
        // A null argument restores the no-op callback, so adapterCallback is never null.
        adapterCallback = callback == null ? DEFAULT_ADAPTER_CALLBACK : callback;
    }
    
    
    // Does not refresh the list; the payment row picks up the new value on its next bind.
    public void setPriceCalcProgress(boolean show){        
        showCalcPriceProgress = show;
    }    
    
    // Does not refresh the list either; it affects the payment row only while the reservation has
    // no fare.
    public void setRecalcPrices(boolean recalc){
        recalcPrices = recalc;
    }

    // Takes effect when the map row is next bound.
    public void showMapProgress(boolean b) {
        showMapProgress = b;        
    }
    
    // The adapter then holds this bitmap, and recycle will free it, so the caller should not reuse
    // it after calling recycle.
    public void setMapImage(Bitmap bmp) {
        mapImage = bmp;
    }
    
    
    // Rebinds all rows, because nearly every case reads the reservation.
    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
        notifyDataSetChanged();
    }
    
    @Override
    public void recycle() {        
        // Releases the latest map view and driver panel when they implement IRecyclable. Earlier
        // instances replaced in those fields are not reached.
        if (mapView !=null && (mapView instanceof IRecyclable)) {
            ((IRecyclable)mapView).recycle();
        }
        
        // The bitmap is freed and the field cleared, so hasMapPic returns false and a later map
        // bind gets a null image.
        if (mapImage != null && !mapImage.isRecycled()){
        	mapImage.recycle();
        	mapImage = null;
        }
        
        if (driverPanelGlobal != null && (driverPanelGlobal instanceof IRecyclable)){
            ((IRecyclable)driverPanelGlobal).recycle();
        }
            
    }


    // Rebinds all rows, so the payment widget receives the new list.
    public void setPaymentObjList(List<PaymentObj> paymentList) {
        paymentObjList = paymentList;
        notifyDataSetChanged();
    }
    
    // Widget references for one row, stored as that row's tag. Only the fields for its type are
    // set; the rest stay null, and getView relies on this for its null checks.
    class ViewHolder {
        
        /**
         * The type the row was built for; the reuse test in getView compares it with the next
         * item's type.
         */
        ReservationSummaryItemType type;
        
       
        IconView iconView;       
        public IconView deleteStopIV;            
        VerticalLineView centerLineView;
        HorizontalLineView itemDivider;
        HorizontalLineView hLineView;
        Button addStopBtn;
        RSTimeView rsTimeView;
        RSTextView doAddrView;
        RSTextView puAddrView;
        RSMapView rsMapView;
        public DriverPanelRelativeLayout driverPanel;
        RSTextView drvrComment;
        RSPaymentOptionsView paymentOptionsView;
        RSReservationOptionsView reservationOptionsView;
        RSMiscChargeOptionsView misc_chargeOptionsView;
        RSTextView stopAddrView;        
        RSRatingInfoView ratingInfoView;        
        RSCouponCodeView couponCodeView;        
        RSAirportInfo rsAirportInfo;        
        RSCheckBoxView rsMeetAndGreet;
        RSPassengerLuggageView passengerLuggageView;
        RSCheckBoxView rsBTHView;
        RSCounterView rsBTHHoursView;
        
        
        /**
         * The type is fixed when the holder is created; the widget fields are assigned afterwards
         * by getView.
         */
        public ViewHolder(ReservationSummaryItemType type) {
            super();
            this.type = type;
        }        
        
    }
    
    // Receives the row-level user events that the widgets in getView raise; every method runs on
    // the thread that delivers the widget's event.
    public static interface AdapterCallback {
        
        public void onAddStop(View v);
        public void onDeleteStop(Ws_Address addr);
        public void onResetDOAddress();
        /**
         * The time row in this adapter always passes false.
         */
        public void onTimeBtn(boolean forLater) ;
        public void onCarClassBtn();
        public void onAddMiscChargeOption();
        public void onCouponCodePressed();        
        /**
         * Receives the passenger and luggage counts chosen in the spinner, in that order.
         */
        public void onPassengerAndLuggageAmountSelected(int passengerAmount, int luggageAmount);
        public void onBTHChanged(boolean isBTH);
        /**
         * Called both from counter changes and from binding, when the shown hours are raised to
         * the car's minimum.
         */
        public void onBTHHoursAmountChanged(int amount);
        /**
         * Called after the address's inside flag has already been updated.
         */
        public void onMeetAndGreetChanged(boolean isChecked);

        void onManagePaymentSelected();

        void onCreditCardPaymentSelected(PaymentObj childPayment);
        void onAccountPaymentSelected(PaymentObj childPayment);
    }
    
    // Empty implementations of every callback method, used as the default, so that a subclass can
    // override only the events it needs.
    public static class SimpleAdapterCallback implements AdapterCallback {

        @Override
        public void onAddStop(View v) {
            
        }

        @Override
        public void onDeleteStop(Ws_Address addr) {
            
        }

        @Override
        public void onTimeBtn(boolean forLater) {
            
        }

        @Override
        public void onCarClassBtn() {
            
        }

        @Override
        public void onAddMiscChargeOption() {
        	
        }

        @Override
        public void onCouponCodePressed() {
            
        }

        @Override
        public void onResetDOAddress() {
            
        }

        @Override
        public void onPassengerAndLuggageAmountSelected(int passengerAmount, int luggageAmount) {
            
        }

        @Override
        public void onBTHChanged(boolean isBTH) {
            
        }

        @Override
        public void onBTHHoursAmountChanged(int amount) {
            
        }

        @Override
        public void onMeetAndGreetChanged(boolean isChecked) {
            
        }

		@Override
		public void onManagePaymentSelected() {
			
		}

		@Override
		public void onCreditCardPaymentSelected(PaymentObj childPayment) {
			
		}

		@Override
		public void onAccountPaymentSelected(PaymentObj childPayment) {
			
		}
        
    }
}
