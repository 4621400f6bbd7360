/*
 * Shows one reservation as a list of summary rows and lets the user edit, submit, save, cancel,
 * reorder or rate it, with action buttons chosen from the ride's status. onResume, or
 * recreateAllFields after the reservation is swapped, registers listeners on the reservation,
 * builds summaryItemList with createSummaryItemList followed by recreateAddressList, and binds a
 * ReservationSummaryAdapter2 that shares that same list object. Edits arrive through
 * onItemClickListener and adapterCallback; they change the reservation, rebuild rows where needed
 * and call notifyDataSetChanged, and the reservation listeners then start price recalculation and
 * coupon re-verification. A car request runs requestCarBtnOnClickListener, a profile check, the
 * payment and car class checks in requestCarInternal, and finally
 * ReservationFragmentUtils.submitReservation with submitReservationCallback. setReservation must
 * be called before the fragment resumes, because most methods read the reservation field directly.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.IRecyclable;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.AbstractProgressActivity;
import com.sellarel.jlimomapprototype.activity.IActionButtonActivity;
import com.sellarel.jlimomapprototype.activity.IFragmentContainerActivity;
import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ICustomReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.adapter.summary.ReservationSummaryAdapter2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItem;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.AddDriverCommentDlg;
import com.sellarel.jlimomapprototype.dialog.AirportInfoDlg;
import com.sellarel.jlimomapprototype.dialog.CancelJobDlg;
import com.sellarel.jlimomapprototype.dialog.CarClassDlg;
import com.sellarel.jlimomapprototype.dialog.CouponDlg;
import com.sellarel.jlimomapprototype.dialog.DateTimeDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.ProfileConfirmFieldsDialog;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.dialog.SaveReservationYesNoDlg;
import com.sellarel.jlimomapprototype.dialog.SetRideRatingDlg;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.fragment.MiscChargeOptionsFragment;
import com.sellarel.jlimomapprototype.utils.CouponUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.PolylineEncoder;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.JobFareObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.google.GoogleStaticMapTask;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_Coupon;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.car.Ws_CarPrices;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Implements BackButtonEventHandler only through onBackButton, which returns false. All work
 * happens on the main thread: dialogs, the location manager and handler-posted runnables drive
 * every state change.
 */
public class ReservationSummaryFragment2 extends Fragment implements BackButtonEventHandler {
    public static final  String TAG = ReservationSummaryFragment2.class.getCanonicalName();
    /**
     * Set in onCreateView. Many callbacks fetch the adapter through containerListView.getAdapter()
     * and cast it to ReservationSummaryAdapter2, which works because onResume and
     * recreateAllFields set exactly that adapter on this list.
     */
    private ListView containerListView = null;
    private LinearLayout actionBtnWrap = null;
    /**
     * Guards requestCarBtnOnClickListener against starting a second submission.
     * submitReservationCallback sets it in onStartMakingReservation and clears it in
     * onStopMakingReservation. noProfileOnDevice also clears it, but only when the host is a
     * ReservationActivity.
     */
    private boolean isMakingReservation = false;
    /**
     * Must be non-null by the time onResume runs: recreateAddressList, setCurrentActionButton, the
     * airport check in onResume and many callbacks dereference it without testing for null.
     */
    private Reservation reservation;
    /**
     * Rebuilt in place by createSummaryItemList and recreateAddressList, and never replaced. The
     * adapter is constructed on this same list object, so row changes appear after
     * notifyDataSetChanged, and list positions from onItemClick index straight into it.
     */
    private List<ReservationSummaryItem> summaryItemList = new ArrayList<>();
    /**
     * Created once, in onResume or recreateAllFields, and reused afterwards. A later resume only
     * sets the callback again and re-attaches the adapter to the list view.
     */
    private ReservationSummaryAdapter2 adapter = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. Runnables posted here run after the current dialog or adapter callback
     * has returned.
     */
    private Handler handler = new Handler();
    /**
     * NOW unless setType changes it. LATER together with an ASAP reservation makes the first
     * onResume of a NEW ride open the time dialog in later mode.
     */
    private IReservationButton.ReservationButtonType type = IReservationButton.ReservationButtonType.NOW;
    /**
     * Keeps the auto-opened time and airport dialogs in onResume to the first pass. It is cleared
     * only inside the airport dialog branches of onResume and checkFields.
     */
    private boolean firstTimeRun = true;
    /**
     * Held so onResume can register the SMS receiver again while the dialog is still on screen,
     * and so SMSCallback can dismiss the dialog after activation succeeds.
     */
    private ActivateProfileDlg activationCodeDialog = null;

    /**
     * Prebuilt by initAdditionalViews, which must run before createSummaryItemList, because
     * addMiscChargeOptionsReservationSummaryItem adds this exact object to the list.
     */
    private ReservationSummaryItem misc_chargeOptionsSummaryItem;
    /**
     * Prebuilt by initAdditionalViews and added by addCouponCodeReservationSummaryItem, which
     * shows it for NEW and FUTURE_SUBMITTED rides and otherwise only when a coupon exists.
     */
    private ReservationSummaryItem couponCodeSummaryItem;
    /**
     * Picked in onCreateView from the last known network or GPS fix; it may be null. It is passed
     * to every showSelectAddress call on the host activity.
     */
    private Location currentLocation;

    /**
     * Each button field holds the button most recently returned by addActionButton for that role.
     * setActionButtonsEnabled toggles whichever of these fields are non-null.
     */
    private Button requestACarActionBtn;
    private Button reorderRideActionBtn;
    private Button gotLuggageActionBtn;
    private Button orderRideBackActionBtn;
    private Button cancelReservation;

    /**
     * Stores the route points on the job info and then calls createReservationMap, which only acts
     * for DROPPED_OFF rides and appends a MAP_IMAGE row each time it does.
     */
    public void setLatLngListForReservation(List<Ws_LatLng> list){
        reservation.getJobInfo().setLatLngList(list);
        createReservationMap();
    }

    public boolean isSmsReciverRegistred() {
        return isSmsReciverRegistred;
    }

    /**
     * Tracks whether the shared SmsReceiver is registered with the activity, so
     * setSmsReciverRegistred registers or unregisters only when the requested state differs from
     * this one.
     */
    private boolean isSmsReciverRegistred = false;
    
    /**
     * Always returns the singleton, so the instance unregistered in setSmsReciverRegistred is the
     * same instance that was registered there.
     */
    private SmsReceiver getSmsReceiver(){
        return SmsReceiver.getInstance();
    }

    /**
     * Acts only when the requested state differs from the current flag. It is called with true
     * when an activation code is sent and on resume while the activation dialog shows, and with
     * false in onPause and after a successful activation. On the false path every exception is
     * swallowed, such as the IllegalArgumentException Context.unregisterReceiver throws for a
     * receiver not registered, and the flag still becomes false.
     */
    public void setSmsReciverRegistred(boolean smsReciverRegistred) {
        if (isSmsReciverRegistred != smsReciverRegistred){
            if (smsReciverRegistred == false){
                try{
                    getActivity().unregisterReceiver(getSmsReceiver());
                    getSmsReceiver().removeCallback(SMSCallback);
                }catch(Exception e){

                }
            }else{
                // The platform broadcast action for incoming SMS; the singleton receiver gets
                // SMSCallback so a received activation code reaches ProfileUtils.activateProfile.
                IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                getActivity().registerReceiver(getSmsReceiver(), intentFilter);
                getSmsReceiver().addCallback(SMSCallback);
            }
            isSmsReciverRegistred = smsReciverRegistred;
        }
    }

    /**
     * Called from onPause. It lets an adapter that implements IRecyclable release its resources,
     * then recycles the driver bitmap if one exists and is not yet recycled, clears it and resets
     * the image call count to 0. System.gc is only a request to the runtime.
     */
    private void recycleViews(){
        if (adapter != null && adapter instanceof IRecyclable){
            adapter.recycle();
        }
        if (reservation.getDriverImage() != null && !reservation.getDriverImage().isRecycled()){
            reservation.getDriverImage().recycle();
            reservation.setDriverImage(null);
            reservation.setImageCallCount(0);
        }
        System.gc();
    }

    /**
     * Builds the fixed skeleton of rows in display order; each row's read-only flag comes from
     * ReservationUtils.isReadOnly for its type. The pickup, stop divider, drop-off and BTH rows
     * here carry no address; callers always follow with recreateAddressList, which replaces that
     * span with rows bound to the reservation's addresses.
     */
    private void createSummaryItemList(){
        summaryItemList.clear();
        summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.TIME, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.TIME)));
        if (AppState.getInitParameters(getActivity()).isShowPassengerAndLuggage()){
            summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.PASSENGER_AND_LUGGAGE, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PASSENGER_AND_LUGGAGE)));
        }
        summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.PICKUP_ADDRESS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PICKUP_ADDRESS), true, false));
        // The add-stop divider takes the read-only rule of STOP_ADDRESS here, while
        // recreateAddressList builds its divider with the STOP_DIVIDER rule.
        summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.STOP_DIVIDER, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.STOP_ADDRESS)));
        summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.DROP_OFF_ADDRESS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.DROP_OFF_ADDRESS)));
        // BTH rows appear only when the init parameters enable BTH; the hours row appears only
        // when the reservation is already BTH. Both reuse the drop-off read-only rule.
        if (AppState.getInitParameters(getContext()).isBTHEnabled()){
            summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.DROP_OFF_BTH, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.DROP_OFF_ADDRESS), true, false));
            if (reservation.isBTH()){
                summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.DROP_OFF_BTH_HOURS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.DROP_OFF_ADDRESS), true, false));
            }
        }
        // The misc charge row needs the feature on and a selected car class with a non-empty misc
        // charge list; addMiscChargeOptionsReservationSummaryItem then filters again by status.
        if (AppState.getInitParameters(getActivity()).isUseMiscJobOptions() && doesSelectedCarClassHaveMiscOptions()) {
            addMiscChargeOptionsReservationSummaryItem();
        }
        summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.RESERVATION_OPTIONS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.RESERVATION_OPTIONS)));

        // The payment row is left out only when the init flag hiding the price is set and the ride
        // is CANCELLED or DROPPED_OFF; any other combination keeps it.
        if (!AppState.getInitParameters(getActivity()).isCustMobAppDisableShowPriceOnSummaryScreen() || reservation == null || (reservation.getStatus() != Reservation.ReservationStatus.CANCELLED && reservation.getStatus() != Reservation.ReservationStatus.DROPPED_OFF)) {
            summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.PAYMENT_OPTIONS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PAYMENT_OPTIONS)));
        }
        if (AppState.getInitParameters(getActivity()).isShowVoucherOnSummary()){
            addCouponCodeReservationSummaryItem();
        }
        // A finished ride with a null or blank comment gets no comment row, and the row added last
        // takes the closing style instead. In every other case the comment row is added and takes
        // that style, so the final row always loses its horizontal divider and gains a vertical
        // top divider.
        if (reservation != null && (reservation.getStatus() == Reservation.ReservationStatus.CANCELLED || reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF) && (reservation.getComments() == null || reservation.getComments().trim().isEmpty())){
            summaryItemList.get(summaryItemList.size()-1).setRemoveHorizontalDivider(true);
            summaryItemList.get(summaryItemList.size()-1).setUseVerticalTopDivider(true);
        }else{
            summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.COMMENT_FOR_DRIVER, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.COMMENT_FOR_DRIVER)));
            summaryItemList.get(summaryItemList.size()-1).setRemoveHorizontalDivider(true);
            summaryItemList.get(summaryItemList.size()-1).setUseVerticalTopDivider(true);
        }
    }

    /**
     * Removes the rows from the last PICKUP_ADDRESS row through the row that ends the drop-off
     * group, then inserts rows built from reservation.getAddrList() at the same place. Example
     * with BTH off and rows TIME, PICKUP, STOP_DIVIDER, DROP_OFF, OPTIONS: start is 1, end is 3,
     * three rows go, and for two addresses the loop inserts PICKUP at 1, STOP_DIVIDER at 2 and
     * DROP_OFF at 3.
     */
    private void recreateAddressList(){
        int start = -1;
        int end = -1;
        int i;
        boolean useBth = AppState.getInitParameters(getContext()).isBTHEnabled();
        // The scan stops as soon as end is set; start keeps the index of the last pickup row seen
        // before that point.
        for (i = 0; i < summaryItemList.size() &&  end==-1; i++){
            ReservationSummaryItem item = summaryItemList.get(i);
            if (item.getType() == ReservationSummaryItemType.PICKUP_ADDRESS){
                start = i;
            }else{
                // Without BTH the drop-off row ends the group. With BTH the group ends at the
                // hours row, or at the BTH toggle row when no hours row follows it, so the toggle
                // and hours rows are removed together with the drop-off row.
                if ((!useBth && item.getType() == ReservationSummaryItemType.DROP_OFF_ADDRESS) ||
                    (useBth && (item.getType() == ReservationSummaryItemType.DROP_OFF_BTH_HOURS ||
                               (item.getType() == ReservationSummaryItemType.DROP_OFF_BTH && i+1<summaryItemList.size() && summaryItemList.get(i+1).getType() != ReservationSummaryItemType.DROP_OFF_BTH_HOURS)
                     ))
                   )
                {
                    // include a following airport info item in the removed range
                    if (i+1 < summaryItemList.size() && summaryItemList.get(i+1).getType() == ReservationSummaryItemType.AIRPORT_INFO){
                        end = i+1;
                    }else{
                        end = i;
                    }
                }
            }
        }
        // Removing from the end backwards keeps the lower indices valid while rows are deleted.
        for (i = end; i >= start; i--){
            summaryItemList.remove(i);
        }
        
        List<Ws_Address> addrList = reservation.getAddrList();

        // A null address list leaves the removed span empty; a single-address list is handed to
        // reservation.fixAddrList before the loop runs.
        if (addrList != null){
            if (addrList.size() == 1){
                reservation.fixAddrList();
            }
            // New rows take over the removed slot in order; insertPosition moves past every row
            // added, including the optional airport, meet-and-greet and divider rows.
            int insertPosition = start;
            for (i = 0; i < addrList.size(); i++){
                Ws_Address addr = addrList.get(i);
                ReservationSummaryItem item;
                // The first address becomes the pickup row, the last becomes the drop-off row and
                // any address in between becomes a STOP_ADDRESS row.
                if (i == 0){
                    item = new ReservationSummaryItem(ReservationSummaryItemType.PICKUP_ADDRESS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PICKUP_ADDRESS),true, false);
                    item.setAddress(addr);
                    summaryItemList.add(insertPosition, item);
                }else if (i == addrList.size()-1){
                    item = new ReservationSummaryItem(ReservationSummaryItemType.DROP_OFF_ADDRESS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.DROP_OFF_ADDRESS));
                    item.setAddress(addr);
                    summaryItemList.add(insertPosition, item);
                    // With BTH enabled the drop-off row loses its divider and the BTH toggle row
                    // follows it, then the hours row when the ride is BTH; each of these rows
                    // carries the same drop-off address.
                    if (useBth) {
                        item.setRemoveHorizontalDivider(true);
                        insertPosition++;
                        ReservationSummaryItem item1 = new ReservationSummaryItem(ReservationSummaryItemType.DROP_OFF_BTH,ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.DROP_OFF_ADDRESS),true, false);
                        item1.setAddress(addr);
                        summaryItemList.add(insertPosition, item1);
                        if (reservation.isBTH()){
                            insertPosition++;
                            item = new ReservationSummaryItem(ReservationSummaryItemType.DROP_OFF_BTH_HOURS,ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.DROP_OFF_ADDRESS),false, false);
                            item.setAddress(addr);
                            summaryItemList.add(insertPosition, item);
                        }
                    }else{
                        item.setRemoveHorizontalDivider(false);
                    }
                }else{
                    item = new ReservationSummaryItem(ReservationSummaryItemType.STOP_ADDRESS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.STOP_ADDRESS), true, false);
                    item.setAddress(addr);
                    summaryItemList.add(insertPosition, item);
                }
                // Steps past the address row just inserted, before any extra rows for that address
                // are added.
                insertPosition += 1;
                // The airport info row follows only the pickup (i is 0), and only when that
                // airport address has a non-blank airline code, airline or terminal.
                if (addr.isAirport() && i == 0 && (((addr.getAirlineCd() != null && !addr.getAirlineCd().trim().isEmpty()) || (addr.getAirline()!=null && !addr.getAirline().trim().isEmpty())) || (addr.getTerminal()!=null && !addr.getTerminal().trim().isEmpty()))){
                    //add airport info field
                    item = new ReservationSummaryItem(ReservationSummaryItemType.AIRPORT_INFO, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.AIRPORT_INFO));
                    item.setRemoveHorizontalDivider(true);
                    item.setAddress(addr);
                    summaryItemList.add(insertPosition, item);
                    insertPosition += 1;
                }
                // Airport details come from the local database for any airport address, but the
                // result is used only by the pickup meet-and-greet check below.
                Ws_AirportInfo ap = null;
                if (addr.isAirport()){
                    DbProvider db = new DbProvider(getActivity());
                    ap = db.getAirportInfo(addr.getAirport());
                }
                // The meet-and-greet row needs an airport pickup, a car class with the
                // meet-and-greet indicator, the feature enabled in the init parameters, and stored
                // airport info that does not forbid inside pickup.
                if (addr.isAirport() 
                    && i == 0
                    && reservation != null
                    && reservation.getCarClass() != null 
                    && reservation.getCarClass().getCarClass() != null
                    && reservation.getCarClass().getCarClass().isMeetAndGreetInd() 
                    && AppState.getInitParameters(getActivity()).isMeetAndGreetEnabled()){
                    
                    if (ap != null && !ap.isNoInsidePickup()){
                        item = new ReservationSummaryItem(ReservationSummaryItemType.AIRPORT_MEET_AND_GREET, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.AIRPORT_MEET_AND_GREET));
                        item.setRemoveHorizontalDivider(true);
                        item.setAddress(addr);
                        summaryItemList.add(insertPosition, item);
                        insertPosition += 1;
                    }
                }
                // The add-stop divider goes after the second-to-last address, just above the
                // drop-off, for rides not cancelled or dropped off while another stop fits.
                // Example: with getMaxStops() of 2 the limit is 4 addresses; 3 addresses show the
                // divider, 4 do not.
                if (i==addrList.size()-2){
                    if (reservation.getStatus() != Reservation.ReservationStatus.CANCELLED && reservation.getStatus() != Reservation.ReservationStatus.DROPPED_OFF){
                        //check if one more stop address could be added
                        if (addrList.size() < AppState.getInitParameters(getActivity()).getMaxStops()+2){
                            item = new ReservationSummaryItem(ReservationSummaryItemType.STOP_DIVIDER, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.STOP_DIVIDER));
                            item.setAddress(addr);
                            summaryItemList.add(insertPosition, item);                        
                            insertPosition += 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates the layout, wires row clicks and chooses the starting location for the address
     * pickers. getLastKnownLocation needs the location permission and throws SecurityException
     * without it. In the new UI an unrated DROPPED_OFF ride opens the rating dialog here, so the
     * reservation must already be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservation_summary, container, false);
        containerListView = (ListView) rootView.findViewById(R.id.reservation_summary_listview);
        
        containerListView.setOnItemClickListener(onItemClickListener);

        actionBtnWrap = (LinearLayout)rootView.findViewById(R.id.reservatoin_summary_submit_btn_wrap);

        Location lastKnownLocationNetwork = ((LocationManager)getActivity().getSystemService(getActivity().LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location lastKnownLocationGPS = ((LocationManager)getActivity().getSystemService(getActivity().LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Uses whichever fix exists; when both exist the smaller accuracy radius wins. Example:
        // network 30 m and GPS 10 m picks GPS. Equal radii also pick GPS.
        if (lastKnownLocationNetwork == null && lastKnownLocationGPS == null) {
            currentLocation = null;
        }else if (lastKnownLocationNetwork != null && lastKnownLocationGPS == null){
            currentLocation = lastKnownLocationNetwork;
        }else if (lastKnownLocationNetwork == null && lastKnownLocationGPS != null){
            currentLocation = lastKnownLocationGPS;
        }
        else if (lastKnownLocationNetwork.getAccuracy() < lastKnownLocationGPS.getAccuracy()) {
            currentLocation = lastKnownLocationNetwork;
        } else {
            currentLocation = lastKnownLocationGPS;
        }
        if (currentLocation == null) {
            Logger.print(TAG, "Current location is null!!!!!!!");
        }

        if (Config.NEW_UI){
            if (reservation != null && reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF && !reservation.isRated()){
                showRateRide(reservation);
            }
        }

        return rootView;
    }

    /**
     * Opens the airport info dialog on the current drop-off address; orderRideBackOnClickListener
     * calls it when that address is an airport. The inner check also needs at least two addresses.
     * On OK with a non-null result the drop-off address is replaced and the return ride is ordered
     * through reorderRideNewUI.
     */
    private void showDialogForReorderRideBackIfPickUpAddressIsAirport(){
        if (reservation != null
                && reservation.getAddrList() != null
                && reservation.getDOAddress() != null) {
            if (reservation != null
                 && reservation.getAddrList() != null
                 && reservation.getAddrList().size() > 1
                 && reservation.getDOAddress() != null){
                 Ws_Address dropOfAddress = reservation.getDOAddress();
                 AirportInfoDlg adlg = new AirportInfoDlg(getContext());
                 adlg.show(dropOfAddress, new AirportInfoDlg.Callback(){

                      @Override
                      public void onOk(Ws_Address res) {
                          if (res != null ){
                              reservation.setDOAddress(res);
                              reorderRideNewUI(reservation);
                          }
                      }

                      @Override
                      public void onAirportFieldsNotSet() {
                          handler.post(new Runnable() {
                              @Override
                              public void run() {

                              }
                          });
                      }
                  });
            }

        }
    }

    /**
     * Posted so it runs after the dialog or click that triggered it. A custom reservation activity
     * gets a ride-back clone of the reservation field. Any other host gets the job id and
     * REORDER_RIDE_BACK in the result intent, when the id is positive, and is finished.
     */
    private void reorderRideNewUI(final Reservation res){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ReservationSummaryFragment2.this.reservation != null) {
                    if (getActivity() instanceof ICustomReservationActivity) {
                        ((ReservationActivity2)getActivity()).reorderRide(reservation.cloneReservationBack());
                    } else {
                        // Example: a null res, or one without a job object, leaves jobId at -1, so
                        // the activity finishes without setting a result.
                        int jobId = -1;
                        if (res != null){
                            jobId = res.getJobObj() == null ? -1 : res.getJobId();
                        }
                        if (jobId > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("JOB_ID", jobId);
                            resultIntent.putExtra("REORDER_RIDE_BACK", true);
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        }
                        getActivity().finish();
                    }
                }
            }
        });
    }

    /**
     * In the new UI it hands a plain clone of the ride to a custom reservation activity, or
     * returns JOB_ID with REORDER_RIDE to the caller and finishes. In the old UI it tells a
     * JobMapActivity and then turns a clone into the current reservation inside this fragment.
     */
    private View.OnClickListener orderRideOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Config.NEW_UI){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ReservationSummaryFragment2.this.reservation != null) {
                            if (getActivity() instanceof ICustomReservationActivity) {
                                ((ReservationActivity2)getActivity()).reorderRide(reservation.cloneReservation());
                            } else {
                                int jobId = -1;
                                if (reservation.getJobObj() != null){
                                    jobId = reservation.getJobId();
                                }
                                if (jobId > 0) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("JOB_ID", jobId);
                                    resultIntent.putExtra("REORDER_RIDE", true);
                                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                                }
                                getActivity().finish();
                            }
                        }
                    }
                });
            }else {
                Activity activity = getActivity();
                if (activity instanceof JobMapActivity) {
                    JobMapActivity jmActivity = (JobMapActivity) activity;
                    jmActivity.orderRidePressed(reservation);
                }
                // The clone is stored in AppState and read back, so the fragment and AppState
                // share it; the adapter must receive it before recreateAllFields rebuilds the rows
                // and rebinds.
                AppState.setCurrentReservation(reservation.cloneReservation());
                reservation = AppState.getCurrentReservation(getActivity());
                adapter.setReservation(reservation);
                recreateAllFields();
            }
        }
    };

    /**
     * Asks for confirmation, then reports the customer as arrived. On success the returned
     * reservation is saved, progress is hidden, the buttons are rebuilt, and the job map opens
     * with the fragment's reservation when the returned status is LOOKING_FOR_A_DRIVER. On error a
     * toast is shown and the message is logged.
     */
    private View.OnClickListener customerArrivedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final QuestionYesNoDlg dlg = new QuestionYesNoDlg(getActivity());
            dlg.show("Confirm job changes", "Have you picked your luggage and ready to go?", new QuestionYesNoDlg.Callback() {
                @Override
                public void onOk() {
                    try {
                        showProgress("");
                        ReservationUtils.setCustomerArrived(reservation, new ReservationUtils.CustomerArrivedCallback() {
                            @Override
                            public void onSuccess(Reservation r) {
                                DbProvider db = new DbProvider(getActivity());
                                db.saveReservation(r);
                                showProgress(null);
                                setCurrentActionButton();
                                if (getActivity() instanceof IReservationActivity) {
                                    if (r.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER){
                                        ((IReservationActivity) getActivity()).showJobMap(reservation);
                                    }
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                showProgress(null);
                                if (getActivity() != null){
                                    ToastUtils.showError(getActivity(), "Server is unavailable, try again later", Toast.LENGTH_SHORT);
                                }
                                Logger.print(TAG, "Can not set arrived flag : " + msg);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    /**
     * In the new UI an airport drop-off first passes through the airport info dialog, since it
     * becomes the pickup of the return ride; other drop-offs go straight to reorderRideNewUI.
     * Nothing happens when the reservation, its address list or its drop-off address is null.
     */
    private View.OnClickListener orderRideBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Config.NEW_UI){
                if (reservation != null &&
                    reservation.getAddrList() != null &&
                    reservation.getDOAddress() != null)
                 {
                     if (reservation.getDOAddress().isAirport()){
                         showDialogForReorderRideBackIfPickUpAddressIsAirport();
                     }else {
                         reorderRideNewUI(reservation);
                     }
                }
            }else {
                Activity activity = getActivity();
                if (activity instanceof JobMapActivity) {
                    ((JobMapActivity) activity).orderRidePressed(reservation);
                }
                // The old UI mirrors orderRideOnClickListener but uses the ride-back clone, then
                // reloads all rows for it.
                AppState.setCurrentReservation(reservation.cloneReservationBack());
                reservation = AppState.getCurrentReservation(getActivity());
                adapter.setReservation(reservation);
                recreateAllFields();
            }
        }
    };
    /**
     * Confirms through CancelJobDlg, then cancels on the server with a progress message shown.
     */
    private View.OnClickListener cancelReservationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CancelJobDlg cancelDailog = new CancelJobDlg(getActivity());
            cancelDailog.show(new CancelJobDlg.Callback() {
                @Override
                public void onOk() {
                    try {
                        // The null call hides any progress already on screen before the cancelling
                        // message is shown.
                        showProgress(null);
                        showProgress("Cancelling reservation");
                        ReservationUtils.cancelReservation(reservation, new ReservationUtils.CancelHandler() {
                            @Override
                            public void onSuccess(Ws_Base result) {
                                // The status changes on the in-memory reservation before the
                                // detach check, so a fragment that is no longer attached keeps the
                                // CANCELLED state without saving it to the database.
                                reservation.setStatus(Reservation.ReservationStatus.CANCELLED);
                                if (getActivity() == null) {
                                    return;
                                }
                                DbProvider db  = new DbProvider(getActivity());
                                db.saveReservation(reservation);
                                if (getActivity() != null){
                                    ToastUtils.showNotification(getActivity(), "Ride #%s was cancelled", Toast.LENGTH_SHORT, reservation.getJobId());
                                }
                                showProgress(null);
                                if (getActivity() instanceof JobMapActivity) {
                                    ((JobMapActivity) getActivity()).deleteGoogleCalendarEvent();
                                }
                                // Leaving through onBackPressed follows the save, the toast,
                                // hiding the progress and removing the calendar event.
                                getActivity().onBackPressed();
                            }

                            @Override
                            public void onError(String msg) {
                                // On failure the progress message goes back to "Still looking for
                                // a driver"; the thrown-exception path below does the same.
                                new MessageDlg(getActivity()).show("Error", "Can not cancel ride " + msg);
                                showProgress(null);
                                showProgress("Still looking for a driver");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        new MessageDlg(getActivity()).show("Error", "Can not cancel ride " + e.getMessage());
                        showProgress(null);
                        showProgress("Still looking for a driver");
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    /**
     * The clicked position indexes summaryItemList directly, because the adapter was built on this
     * list. Read-only rows ignore clicks, and types with no case here do nothing on click; their
     * actions come through adapterCallback.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            ReservationSummaryItem item = summaryItemList.get(position);

            if (item.isReadOnly()){
                return;
            }

            switch (item.getType()){
                case PICKUP_ADDRESS:
                    // A new pickup replaces the first address, and then the address rows are
                    // rebuilt from the reservation's list.
                    if (getActivity() instanceof IReservationActivity) {
                        ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, true, false, new IReservationActivity.SelectAddressCallback() {
                            @Override
                            public void onAddress(Ws_Address address) {
                                if (address != null) {
                                    reservation.setPUAddress(address);
                                    recreateAddressList();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;
                case DROP_OFF_ADDRESS:
                    if (getActivity() instanceof IReservationActivity) {
                        ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, false, false, new IReservationActivity.SelectAddressCallback() {
                            @Override
                            public void onAddress(Ws_Address address) {
                                if (address != null) {
                                    reservation.setDOAddress(address);
                                    recreateAddressList();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;

                case STOP_ADDRESS:
                    if (getActivity() instanceof IReservationActivity) {
                        ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, true, false,new IReservationActivity.SelectAddressCallback() {
                            @Override
                            public void onAddress(Ws_Address address) {
                                if (address != null) {
                                    // The stop index passed is the number of stop rows above this
                                    // one; for example, the second stop row passes 1.
                                    int stopIndex = 0;
                                    for (int j = 0; j < position; j++){
                                        if (summaryItemList.get(j).getType() == ReservationSummaryItemType.STOP_ADDRESS){
                                            stopIndex++;
                                        }
                                    }
                                    reservation.replaceStopAddress(stopIndex, address);
                                    recreateAddressList();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;

                // The comment is stored on the reservation and the rows are only rebound, since
                // the comment row's presence is decided in createSummaryItemList.
                case COMMENT_FOR_DRIVER:
                    AddDriverCommentDlg dlg = new AddDriverCommentDlg(getActivity());
                    dlg.show(new AddDriverCommentDlg.Callback() {
                        @Override
                        public void onOk(String comment) {
                            reservation.setComments(comment);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    break;
                case AIRPORT_INFO:
                    // The dialog receives the address object carried by the clicked row. The
                    // returned address is not written back here; on OK with a result the rows are
                    // rebuilt from reservation.getAddrList().
                    final ReservationSummaryItem mSummaryItem = summaryItemList.get(position);
                    final Ws_Address mAddress = mSummaryItem.getAddress();
                    final AirportInfoDlg adlg = new AirportInfoDlg(getActivity());
                    adlg.show(mAddress, new AirportInfoDlg.Callback() {
                        @Override
                        public void onOk(Ws_Address res) {
                            if (res != null){
                                        recreateAddressList();
                                        adapter.notifyDataSetChanged();
                                    }
                            }

                            @Override
                            public void onAirportFieldsNotSet() {

                            }
                        });
                    break;
            }
        }
    };

    /**
     * Passed to ReservationFragmentUtils.submitReservation. The progress methods map onto
     * showProgress, and the start and stop methods toggle the isMakingReservation guard.
     */
    private ReservationFragmentUtils.SubmitReservationCallback submitReservationCallback = new ReservationFragmentUtils.SubmitReservationCallback() {
        @Override
        public void showProgress(String text) {
            ReservationSummaryFragment2.this.showProgress(text);
        }

        @Override
        public void hideProgress() {
            ReservationSummaryFragment2.this.showProgress(null);
        }

        @Override
        public void onStartMakingReservation() {
            isMakingReservation = true;
        }

        @Override
        public void onStopMakingReservation() {
            isMakingReservation = false;
        }

        // Registers the new ride for monitoring, sets its status, saves it with its fare ids,
        // rebuilds the buttons, opens the job map and then, for a JobMapActivity, asks about a
        // calendar event. Buttons are enabled again at the end.
        @Override
        public void onSuccess(Reservation r, boolean newReservation) {
            if (getActivity() instanceof IReservationActivity ){
                ((IReservationActivity) getActivity()).addReservationToMonitor(r);
            }

            // ASAP rides start LOOKING_FOR_A_DRIVER unless they are airport pickups whose customer
            // has not arrived. Example: an ASAP airport pickup without the arrived flag becomes
            // FUTURE_SUBMITTED, which lets the "Arrived and got luggage" button appear.
            if (r.isASAP() && (!r.isAirportPU() || (r.isAirportPU() && r.isCustomerArrived()))){
                r.setStatus(Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER);
            }else {
                r.setStatus(Reservation.ReservationStatus.FUTURE_SUBMITTED);
            }

            DbProvider db = new DbProvider(getActivity());
            db.saveReservation(r);

            ReservationFragmentUtils.saveFareIds(getActivity(), r, r.getCarPrices());
            setCurrentActionButton();
            if (getActivity() instanceof IReservationActivity) {
                ((IReservationActivity) getActivity()).showJobMap(r);
            }

            if (getActivity() instanceof  JobMapActivity){
                ((JobMapActivity) getActivity()).showGoogleCalendarQuestionDlg();
            }
            setActionButtonsEnabled(true);
        }

        // After a failed submission the buttons disabled by requestCarBtnOnClickListener are
        // enabled again.
        @Override
        public void onError(String msg) {
            if (getActivity() != null){
                new MessageDlg(getActivity()).show("Error", "Can not create ride " + msg);
            }
            setActionButtonsEnabled(true);
        }
    };

    /**
     * Runs after the profile check and takes the first matching branch. A reservation failing its
     * requirements gets an error toast and, when cash payments are disabled but cash is selected,
     * the payment picker. An account payment without an account display id also gets the picker,
     * in account mode. Otherwise the car class is checked and the reservation is submitted.
     */
    private void requestCarInternal(View v){
        Reservation.CheckStatusResult checkStatusResult = reservation.checkReservationRequirements();
        if (checkStatusResult.isError()){
            if (getActivity() != null){
                ToastUtils.showToast(getActivity(), ToastUtils.ToastType.ERROR, checkStatusResult.getMsg() == null ? "Unknown reason" : checkStatusResult.getMsg(), Toast.LENGTH_LONG);
            }
            // When the picker branch is not taken the buttons are enabled again; picking a payment
            // re-runs the whole request through requestCarBtnOnClickListener.
            if (!AppState.getInitParameters(getActivity()).isEnableCashFOP() && reservation.getPayment() != null && PaymentUtils.isCash(reservation.getPayment().getType())){
                //select credit card or account
                if (getActivity() instanceof IReservationActivity && !ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                    ((IReservationActivity) getActivity()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                        @Override
                        public void onCreditCardSelected(PaymentObj obj) {
                            Ws_Payment payment = new Ws_Payment();
                            payment.setDetails(obj.getDisplayStr());
                            payment.setIsDefault(obj.isDefault());
                            payment.setSeq((int) obj.getFopSeqNum());
                            payment.setType(obj.getPaymentType());
                            // A payment of type "CH" uses its display string as the account
                            // display id; every other type sets an empty string.
                            if (obj.getPaymentType().equals("CH")){
                                reservation.setAccountDispId(obj.getDisplayStr());
                            }else{
                                reservation.setAccountDispId("");
                            }
                            reservation.setPayment(payment);
                            // The coupon is checked again against the new payment before the rows
                            // are rebound and the request is retried.
                            verifyCoupon();
                            ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                            // Either choice re-runs the request on this path.
                            requestCarBtnOnClickListener.onClick(v);
                        }

                        @Override
                        public void continueAction() {

                        }

                        @Override
                        public void onAccountSelected(Ws_MobileAccount acct, PaymentObj accountPayment) {
                            Ws_Payment payment = new Ws_Payment();
                            payment.setDetails(accountPayment.getDisplayStr());
                            payment.setIsDefault(accountPayment.isDefault());
                            payment.setSeq((int) accountPayment.getFopSeqNum());
                            payment.setType(accountPayment.getPaymentType());
                            reservation.setAccountDispId(acct.getAccountDispId());
                            reservation.setPayment(payment);
                            reservation.setAcctReq(acct.getReqs());
                            verifyCoupon();
                            ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                            requestCarBtnOnClickListener.onClick(v);
                        }
                    }, false, false, null);
                }
            }else{
                setActionButtonsEnabled(true);
            }
        }else if (reservation.getPayment() != null && PaymentUtils.isAccount(reservation.getPayment().getType()) && reservation.getAccountDisplayId() == null){
            // Opens the picker in account mode, passing the current payment's name, or its details
            // when the name is null, as the entry to preselect.
            if (getActivity() instanceof IReservationActivity && !ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                ((IReservationActivity) getActivity()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    @Override
                    public void onCreditCardSelected(PaymentObj obj) {
                        Ws_Payment payment = new Ws_Payment();
                        payment.setDetails(obj.getDisplayStr());
                        payment.setIsDefault(obj.isDefault());
                        payment.setSeq((int) obj.getFopSeqNum());
                        payment.setType(obj.getPaymentType());
                        // Runs before setPayment, so the account display id comes from the payment
                        // being replaced, not from the card just picked.
                        reservation.setAccountDispId(reservation.getPayment().getName() == null ? reservation.getPayment().getDetails() : reservation.getPayment().getName());
                        reservation.setPayment(payment);
                        verifyCoupon();
                        ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                        requestCarBtnOnClickListener.onClick(v);
                    }

                    @Override
                    public void continueAction() {

                    }

                    @Override
                    public void onAccountSelected(Ws_MobileAccount acct, PaymentObj accountPayment) {
                        Ws_Payment payment = new Ws_Payment();
                        payment.setDetails(accountPayment.getDisplayStr());
                        payment.setIsDefault(accountPayment.isDefault());
                        payment.setSeq((int) accountPayment.getFopSeqNum());
                        payment.setType(accountPayment.getPaymentType());
                        reservation.setAccountDispId(acct.getAccountDispId());
                        reservation.setPayment(payment);
                        reservation.setAcctReq(acct.getReqs());
                        verifyCoupon();
                        ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                        requestCarBtnOnClickListener.onClick(v);
                    }
                }, true, false, reservation.getPayment().getName() == null ? reservation.getPayment().getDetails() : reservation.getPayment().getName());
            }
        }else{
            // Submission goes ahead only when checkCarClass returns true. The callback handles a
            // changed request time: it stores the new date, then posts a rebind and a fresh click
            // so the whole check chain runs again.
            if ( ReservationFragmentUtils.checkCarClass(getActivity(), reservation, requestCarBtnOnClickListener, v, new ReservationFragmentUtils.CheckCarClassCallback() {
                @Override
                public void onChangeReservationReqDtm(Date date) {
                    reservation.setReqDatetime(date);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            requestCarBtnOnClickListener.onClick(v);
                        }
                    });
                }
            }) ){

                // An ASAP ride is submitted with a null requested time.
                if (reservation.isASAP()){
                    reservation.setReqDatetime(null);
                }

                ReservationFragmentUtils.submitReservation(getActivity(), reservation, submitReservationCallback);
            }
        }
    }

    /**
     * Entry point for requesting or saving a ride, also called again after activation and after
     * payment or time changes. It does nothing while a submission runs or the reservation is null,
     * and it disables all action buttons before the asynchronous profile check; each failure or
     * cancel path enables them again.
     */
    private View.OnClickListener requestCarBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (!isMakingReservation && reservation != null){
                setActionButtonsEnabled(false);
                ProfileUtils.checkProfile(getActivity(), false, new ProfileUtils.CheckProfileCallback() {
                    @Override
                    public void onOk(Ws_Profile profile) {
                        // The Mirage app asks the user to confirm name, phone and email before
                        // continuing; cancelling that dialog enables the buttons again.
                        if (AppState.getInitParameters(getContext()).isMirageApp()) {
                            new ProfileConfirmFieldsDialog(getContext()).show(profile.getNameFirst(), profile.getNameLast(), profile.getPhoneNumber(), profile.getEmail(), new ProfileConfirmFieldsDialog.Callback() {
                                @Override
                                public void onOk() {
                                    requestCarInternal(v);
                                }

                                @Override
                                public void onCancel() {
                                    setActionButtonsEnabled(true);
                                }
                            });
                        }else {
                            requestCarInternal(v);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(getActivity()).show("Error", msg);
                        setActionButtonsEnabled(true);
                    }

                    // The SMS receiver is registered before the activation dialog opens, so an
                    // incoming code can complete activation through SMSCallback while the dialog
                    // is shown.
                    @Override
                    public void onActivationCodeSend() {
                        if (getContext() != null) {
                            setSmsReciverRegistred(true);
                            activationCodeDialog = new ActivateProfileDlg(getContext());
                            activationCodeDialog.show(AppState.getCurrentProfile(getContext()), new ActivateProfileDlg.Callback() {
                                @Override
                                public void onOk(Ws_Profile profile) {
                                    // The profile is marked active and stored before the click
                                    // re-runs, so the next profile check passes.
                                    profile.setActive(true);
                                    AppState.setCurrentProfile(getContext(), profile);
                                    requestCarBtnOnClickListener.onClick(requestACarActionBtn);
                                }

                                @Override
                                public void onError(String msg) {
                                    if (getActivity() != null){
                                        ToastUtils.showError(getActivity(), "Profile activation failed", Toast.LENGTH_SHORT);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    setActionButtonsEnabled(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void noProfileOnDevice() {
                        if (getActivity() instanceof ReservationActivity) {
                            isMakingReservation = false;
                            ((ReservationActivity) getActivity()).handleNoProfileOnDevice();
                        }
                    }
                });
            }
        }
    };

    /**
     * Payment, request time and misc charge changes start a price recalculation; any other data
     * type is only logged.
     */
    private Reservation.ReservationListener reservationListener = new Reservation.ReservationListener() {
        @Override
        public void onReservationReset() {

        }

        @Override
        public void onReservationDataChanged(Reservation.ReservationDataType type) {
            Logger.print(TAG, "onResevationDataChanged for type = " + type);
            if (type != null && (type == Reservation.ReservationDataType.PAYMENT || type == Reservation.ReservationDataType.REQ_DTM || type == Reservation.ReservationDataType.MISC_CHRG)){
                startPriceRecalculationTask();
            }
        }

        @Override
        public void onCarClassChanged(CarClassObj carClass) {

        }

    };

    /**
     * Stop and drop-off changes recalculate prices unless the ride is cancelled or dropped off; a
     * pickup change recalculates only for NEW or FUTURE_SUBMITTED rides. Each change then checks
     * the coupon again and rebinds. Registered in onResume and recreateAllFields, removed in
     * onDestroy.
     */
    private Reservation.ReservationAddrListener reservationAddrListener = new Reservation.ReservationAddrListener() {
        @Override
        public void onStopAddrChanged(int position, Ws_Address newOne) {
            Logger.print(TAG, "onStopAddrChanged was called");
            if (reservation.getStatus() != Reservation.ReservationStatus.CANCELLED && reservation.getStatus() != Reservation.ReservationStatus.DROPPED_OFF){
                startPriceRecalculationTask();
            }
            verifyCoupon();
            ((ReservationSummaryAdapter2)containerListView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onPUChanged(Ws_Address puAddr) {
            Logger.print(TAG, "onPUChanged was called");
            if (reservation.getStatus() == Reservation.ReservationStatus.NEW || reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED){
                startPriceRecalculationTask();
            }
            verifyCoupon();
            ((ReservationSummaryAdapter2)containerListView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onDOChanged(Ws_Address doAddr) {
            Logger.print(TAG, "onDOChanged was called");
            if (reservation.getStatus() != Reservation.ReservationStatus.CANCELLED && reservation.getStatus() != Reservation.ReservationStatus.DROPPED_OFF){
                startPriceRecalculationTask();
            }
            verifyCoupon();
            ((ReservationSummaryAdapter2)containerListView.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Receives the actions raised by controls inside the adapter's rows. Each one edits the
     * reservation and then rebinds; changes that alter which rows exist also rebuild the rows.
     */
    private ReservationSummaryAdapter2.AdapterCallback adapterCallback = new ReservationSummaryAdapter2.AdapterCallback() {
        @Override
        public void onAddStop(View v) {
            if (getActivity() instanceof IReservationActivity && !ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.STOP_DIVIDER)) {
                ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, false, false, new IReservationActivity.SelectAddressCallback() {
                    @Override
                    public void onAddress(Ws_Address address) {
                        if (address != null) {
                            reservation.addStopAddress(address);
                            recreateAddressList();
                            ((ReservationSummaryAdapter2) (containerListView.getAdapter())).notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public void onDeleteStop(Ws_Address addr) {
            if (addr != null && !ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.STOP_ADDRESS)) {
                reservation.removeStopAddress(addr);
                recreateAddressList();
                ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
            }
        }

        @Override
        public void onResetDOAddress() {
            if (!ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.DROP_OFF_ADDRESS)){
                Ws_Address addr = new Ws_Address();
                addr.setAsDirected(true);
                reservation.setDOAddress(addr);
                recreateAddressList();
                ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
            }
        }

        @Override
        public void onTimeBtn(boolean forLater) {
            if (!ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.TIME)){
                DateTimeDlg dlg = new DateTimeDlg(getActivity());
                dlg.show(reservation.getReqDatetime() == null ? new Date() : reservation.getReqDatetime(), forLater, new DateTimeDlg.Callback() {
                    @Override
                    public void onOk(Date dtm, boolean isAsap) {
                        if (!isAsap) {
                            reservation.setReqDatetime(dtm);
                            setCurrentActionButton();
                        }else {
                            reservation.setReqDatetime(null);
                            setCurrentActionButton();
                        }
                        ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onManagePaymentSelected() {
            if (getActivity() instanceof IReservationActivity && !ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                ((IReservationActivity) getActivity()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    @Override
                    public void onCreditCardSelected(PaymentObj obj) {
                        Ws_Payment payment = new Ws_Payment();
                        payment.setDetails(obj.getDisplayStr());
                        payment.setIsDefault(obj.isDefault());
                        payment.setSeq((int) obj.getFopSeqNum());
                        payment.setType(obj.getPaymentType());
                        if (obj.getPaymentType().equals("CH")){
                            reservation.setAccountDispId(obj.getDisplayStr());
                        }else{
                            reservation.setAccountDispId("");
                        }

                        reservation.setPayment(payment);
                        verifyCoupon();
                        ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                    }

                    @Override
                    public void continueAction() {

                    }

                    @Override
                    public void onAccountSelected(Ws_MobileAccount acct, PaymentObj accountPayment) {
                        Ws_Payment payment = new Ws_Payment();
                        payment.setDetails(accountPayment.getDisplayStr());
                        payment.setIsDefault(accountPayment.isDefault());
                        payment.setSeq((int) accountPayment.getFopSeqNum());
                        payment.setType(accountPayment.getPaymentType());
                        reservation.setAccountDispId(acct.getAccountDispId());
                        reservation.setPayment(payment);
                        reservation.setAcctReq(acct.getReqs());
                        verifyCoupon();
                        // A car class found in the account's restricted list opens the car class
                        // dialog so another class can be chosen.
                        checkAcctPaymentMatchCarClass(acct);
                        ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                    }
                }, false, false, null);
            }
        }

        @Override
        public void onCreditCardPaymentSelected(PaymentObj selectedPayment) {
            Ws_Payment payment = new Ws_Payment();
            payment.setDetails(selectedPayment.getDisplayStr());
            payment.setIsDefault(selectedPayment.isDefault());
            payment.setSeq((int) selectedPayment.getFopSeqNum());
            payment.setType(selectedPayment.getPaymentType());
            if (selectedPayment.getPaymentType().equals("CH")){
                reservation.setAccountDispId(selectedPayment.getDisplayStr());
            }else{
                reservation.setAccountDispId("");
            }

            reservation.setPayment(payment);
            verifyCoupon();
            ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
        }

        @Override
        public void onAccountPaymentSelected(PaymentObj childPayment) {
            if (getActivity() instanceof IReservationActivity && !ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                ((IReservationActivity) getActivity()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback(){
                    @Override
                    public void onCreditCardSelected(PaymentObj obj) {
                        Ws_Payment payment = new Ws_Payment();
                        payment.setDetails(obj.getDisplayStr());
                        payment.setIsDefault(obj.isDefault());
                        payment.setSeq((int) obj.getFopSeqNum());
                        payment.setType(obj.getPaymentType());
                        if (obj.getPaymentType().equals("CH")){
                            reservation.setAccountDispId(obj.getDisplayStr());
                        }else{
                            reservation.setAccountDispId("");
                        }

                        reservation.setPayment(payment);
                        verifyCoupon();
                        ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                    }

                    @Override
                    public void continueAction() {

                    }

                    @Override
                    public void onAccountSelected(Ws_MobileAccount acct, PaymentObj obj) {
                        Ws_Payment payment = new Ws_Payment();
                        payment.setDetails(obj.getDisplayStr());
                        payment.setIsDefault(obj.isDefault());
                        payment.setSeq((int) obj.getFopSeqNum());
                        payment.setType(obj.getPaymentType());
                        reservation.setAccountDispId(acct.getAccountDispId());
                        reservation.setPayment(payment);
                        reservation.setAcctReq(acct.getReqs());
                        verifyCoupon();
                        checkAcctPaymentMatchCarClass(acct);
                        ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                    }
                },true, false, childPayment.getDisplayStr());
            }
        }

        @Override
        public void onCarClassBtn() {
            if (reservation != null && !ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.RESERVATION_OPTIONS)) {
                DbProvider db = new DbProvider(getActivity());

                List<CarClassObj> carClassList = db.getVisibleCarClasses();
                if (carClassList != null && !carClassList.isEmpty()) {
                    if (carClassList.size() == 1) return;
                    CarClassDlg dlg = new CarClassDlg(getActivity(),reservation.getCarPriceMap(), reservation.isBTH(), reservation.getDOAddress() != null ? reservation.getDOAddress().getHours() : 0, reservation.isFOPCompanyAcct(), reservation.getAccountDisplayId(), reservation.getPayment());
                    dlg.setMiscChargeFilter(reservation.getSelectedMiscChargeList());
                    dlg.show(reservation.getCarClass(), false, reservation.getJobObj().getPassengers(), reservation.getJobObj().getLuggage(), true, new CarClassDlg.Callback() {
                        @Override
                        public void onOk(final CarClassObj carClass, int amountPassengers, int amountLuggage) {
                            // The runnable rebuilds the whole list, not just the rebind, because
                            // the misc charge and meet-and-greet rows depend on the car class;
                            // recreateAddressList must follow createSummaryItemList to fill in the
                            // address rows.
                            reservation.setCarClass(carClass);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    createSummaryItemList();
                                    recreateAddressList();
                                    // The fare is taken from the price map for the new class id; a
                                    // missing price leaves the previous fare on the job object.
                                    Ws_CarPrice price = reservation.getCarPriceMap().get(carClass.getCarClass().getCarClassId());
                                    if (price != null) {
                                        reservation.getJobObj().setFare(new Ws_Fare(price.getPrice()));
                                    }
                                    verifyCoupon();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        }


                        @Override
                        public void onCancel() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void onAddMiscChargeOption() {
            getFragmentManager().executePendingTransactions();
            if (getFragmentManager().findFragmentByTag(MiscChargeOptionsFragment.TAG) == null && getActivity() instanceof IFragmentContainerActivity) {
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
                        .add(((IFragmentContainerActivity) getActivity()).getMainFragmentId(), AppFragmentFactory.getMiscChargeOptionFragment(reservation), MiscChargeOptionsFragment.TAG).addToBackStack(null).commit();
            }
        }

        @Override
        public void onCouponCodePressed() {
            // A coupon needs a real destination: when the drop-off address is flagged as directed
            // the dialog is not shown and an error message appears instead.
            if (reservation != null && !reservation.getDOAddress().isAsDirected()){
                CouponDlg couponDlg = new CouponDlg(getActivity());
                couponDlg.show(reservation.getCoupon() == null ? null : reservation.getCoupon().getCouponCd(),  new CouponDlg.Callback() {
                    @Override
                    public void onOk(String couponCode) {
                        try {
                            if (reservation != null && reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()) != null) {
                                // The job object gets the selected class's price plus its stops
                                // amount before verification. Example: price 50 and stops amount
                                // 10 give a car price of 60, together with that price's fare id.
                                reservation.getJobObj().setCarPrice(reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getPrice() + reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getStopsAmt());
                                reservation.getJobObj().setAlephFareId(reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getAlephPriceId());
                            }
                            showProgress("Verifying coupon");
                            CouponUtils.verifyCoupon(getActivity(), couponCode, reservation.getJobObj(), new CouponUtils.VerifyCouponCallback() {
                                @Override
                                public void onSuccess(Ws_Coupon coupon) {
                                    // A null coupon from a successful check leaves the stored
                                    // coupon unchanged.
                                    if (coupon != null) {
                                        reservation.setCoupon(coupon);
                                    }
                                    showProgress(null);
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(String msg) {
                                    showProgress(null);
                                    new MessageDlg(getActivity()).show("Coupon Warning",  msg);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDelete() {
                        // After the coupon is removed the car price is restored from the selected
                        // class's price; with no price for that class a recalculation is started
                        // instead.
                        reservation.setCoupon(null);
                        if (reservation != null && reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()) != null) {
                            reservation.getJobObj().setCarPrice(reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getPrice() + reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getStopsAmt());
                            reservation.getJobObj().setAlephFareId(reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getAlephPriceId());
                        }else{
                            startPriceRecalculationTask();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }else {
                showMsg("Error", "Destination is Required");
            }
        }

        // Counts that fit the class are stored, and only a real change is rebound. Counts that do
        // not fit open the car class dialog in a mode that also receives the requested counts;
        // those counts are stored only after a class is accepted, and cancelling just rebinds.
        @Override
        public void onPassengerAndLuggageAmountSelected(final int passengerAmount, final int luggageAmount) {
            if (doesPassengerAndLuggageWorkWithCarClass(passengerAmount,luggageAmount)){
                boolean changed = false;
                if (reservation.getPassengers() != passengerAmount){
                    reservation.setPassengers(passengerAmount);
                    changed = true;
                }
                if (reservation.getLuggage() != luggageAmount) {
                    reservation.setLuggage(luggageAmount);
                    changed = true;
                }
                // Rows are rebound only after a change: a rebind can build a new spinner row, whose
                // first layout reports its selection again, and so on without end.
                if (changed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }else{
                CarClassDlg dlg = new CarClassDlg(getActivity(),reservation.getCarPriceMap(), reservation.isBTH(), reservation.getDOAddress() != null ? reservation.getDOAddress().getHours() : 0, reservation.isFOPCompanyAcct(), reservation.getAccountDisplayId(), reservation.getPayment());
                dlg.setMiscChargeFilter(reservation.getSelectedMiscChargeList());
                dlg.show(reservation.getCarClass(), true ,passengerAmount, luggageAmount, true,  new CarClassDlg.Callback() {
                    @Override
                    public void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage) {
                        reservation.setCarClass( carClass);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reservation.setPassengers(passengerAmount);
                                reservation.setLuggage(luggageAmount);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Logger.print(TAG, "onCancel()");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.print(TAG, "onCancel() - adapter notified");
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onBTHChanged(boolean isBTH) {
            if (reservation.getDOAddress() != null && (isBTH && reservation.isBTH() == false || !isBTH && reservation.isBTH() == true)){
                reservation.setBTH(isBTH);
                recreateAddressList();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onBTHHoursAmountChanged(int amount) {
            if (reservation.getDOAddress() != null && reservation.getDOAddress().getHours() != amount){
                reservation.setBTHHoursAmount(amount);
                reservation.getJobObj().setFare(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onMeetAndGreetChanged(boolean isChecked) {
            // re-set the pickup address so the listeners get notified
            reservation.setPUAddress(reservation.getPUAddress());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Confirms with SaveReservationYesNoDlg, checks the car class the same way as a new request,
     * then submits the changes. The clicked view stays disabled until the save fails; on success
     * the buttons are rebuilt and the SAVE CHANGES button goes away.
     */
    private View.OnClickListener updateReservationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (getActivity() != null) {
                final Context context = getActivity();
                SaveReservationYesNoDlg dlg = new SaveReservationYesNoDlg(context);
                dlg.show(new SaveReservationYesNoDlg.Callback() {
                    @Override
                    public void onOk() {
                        if (ReservationFragmentUtils.checkCarClass(context,reservation, updateReservationOnClickListener, v,new ReservationFragmentUtils.CheckCarClassCallback() {
                            @Override
                            public void onChangeReservationReqDtm(Date date) {
                                reservation.setReqDatetime(date);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        updateReservationOnClickListener.onClick(v);
                                    }
                                });
                            }
                        })) {
                            // Disabled before the asynchronous submit so the save cannot be
                            // started twice.
                            v.setEnabled(false);
                            if (context instanceof AbstractProgressActivity) {
                                ((AbstractProgressActivity) context).showProgress("Saving changes", 0, null);
                            }
                            try {
                                reservation.submit(new Reservation.SubmitCallback() {
                                    // The callback's reservation parameter shadows the field. The
                                    // update, save, fare ids and updateData use the returned
                                    // object; the field is refreshed from its job object and
                                    // recreateAddressList reads the field.
                                    @Override
                                    public void onSuccess(Reservation reservation, boolean newReservation) {
                                        if (context instanceof AbstractProgressActivity) {
                                            ((AbstractProgressActivity) context).hideProgress();
                                        }
                                        ReservationUtils.updateReservation(context, reservation, reservation.getJobInfo());

                                        DbProvider db = new DbProvider(context);
                                        db.saveReservation(reservation);

                                        ReservationFragmentUtils.saveFareIds(context, reservation, reservation.getCarPrices());

                                        if (reservation.getJobObj() != null) {
                                            ReservationSummaryFragment2.this.reservation.updateReservation(reservation.getJobObj());
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                recreateAddressList();
                                                updateData(reservation);
                                                // The address rows are rebuilt and updateData runs
                                                // in a posted runnable, after the callback returns.
                                                showMsg("Ride", "Ride was updated");
                                            }
                                        });
                                        setCurrentActionButton();
                                        if (getActivity() != null) {
                                            Activity activity = getActivity();
                                            if (activity instanceof JobMapActivity){
                                                ((JobMapActivity)activity).updateGoogleCalendarEvent();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        if (context instanceof AbstractProgressActivity) {
                                            ((AbstractProgressActivity) context).hideProgress();
                                        }
                                        showMsg("Error", "Can not save ride changes " + msg);
                                        v.setEnabled(true);
                                    }
                                });
                            } catch (Exception e) {
                                if (context instanceof AbstractProgressActivity) {
                                    ((AbstractProgressActivity) context).hideProgress();
                                }
                                new MessageDlg(context).show("Error", "Can not save ride changes " + e.getMessage());
                                v.setEnabled(true);
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }
        }
    };
    /**
     * Skipped for DROPPED_OFF and CANCELLED rides. Otherwise the adapter is told to recalculate
     * and show progress, and the reservation recalculates; success and error both clear the
     * progress and rebind.
     */
    private void startPriceRecalculationTask(){
        Logger.print(TAG, "startPriceRecalculationTask() was started");
        if (reservation.getStatus() != Reservation.ReservationStatus.DROPPED_OFF && reservation.getStatus() != Reservation.ReservationStatus.CANCELLED){
            ((ReservationSummaryAdapter2)(containerListView.getAdapter())).setRecalcPrices(true);
            ((ReservationSummaryAdapter2)(containerListView.getAdapter())).setPriceCalcProgress(true);
            ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
            reservation.recalculatePrices(new Reservation.CalcPriceCallback() {
                @Override
                public void onSuccess(Ws_CarPrices carPrices) {
                    Logger.print(TAG, "Calc prices success");
                    ((ReservationSummaryAdapter2) (containerListView.getAdapter())).setPriceCalcProgress(false);
                    ((ReservationSummaryAdapter2) (containerListView.getAdapter())).notifyDataSetChanged();
                }

                @Override
                public void onError(String msg) {
                    Logger.print(TAG, "Calc prices error " + msg);
                    ((ReservationSummaryAdapter2)(containerListView.getAdapter())).setPriceCalcProgress(false);
                    ((ReservationSummaryAdapter2)(containerListView.getAdapter())).notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Unregisters the SMS receiver, clears the title, releases bitmaps and removes the action
     * buttons. The reservation listeners stay registered until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        setSmsReciverRegistred(false);
        Activity activity = getActivity();
        if (activity instanceof ReservationActivity){
            ((ReservationActivity) activity).setActionBarTitle(null);
        }

        recycleViews();

        removeAllActionButtons();

        Logger.print(TAG, "onPause");
    }

    /**
     * Detaches both listeners from the reservation before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        Logger.print(TAG, "onDestroy()");
        Logger.print(TAG, "reservation in fragment " + (reservation == null ? "null": "exist"));
        if (reservation != null && reservationAddrListener != null) {
            reservation.removeReservationAddrListener(reservationAddrListener);
            reservation.removeReservationListener(reservationListener);
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the screen on every resume in a fixed order: listeners, prebuilt rows, the row
     * skeleton, the address rows, price adjustment, the adapter, the payment choice and list, the
     * rating and driver rows, the buttons, checks for NEW rides, the coupon, the airport dialog,
     * the delayed menu item and a price recalculation.
     */
    @Override
    public void onResume() {
        super.onResume();

        // onPause unregistered the receiver, so it is registered again while the activation dialog
        // is still waiting for a code.
        if (activationCodeDialog != null && activationCodeDialog.isOnScreen()){
            setSmsReciverRegistred(true);
        }

        Logger.print(TAG, "onResume - start");
        Activity activity = getActivity();
        if (activity instanceof ReservationActivity){
            ReservationActivity reservationActivity = (ReservationActivity) activity;
            reservationActivity.setActionBarTitle("Confirmation");
        }

        if (reservation != null && reservationAddrListener != null) {
            reservation.addReservationAddrListener(reservationAddrListener);
            reservation.addReservationListener(reservationListener);
        }
        // initAdditionalViews must come first because createSummaryItemList adds the prebuilt misc
        // charge and coupon rows it creates.
        initAdditionalViews();
        createSummaryItemList();
        recreateAddressList();

        if (reservation != null) {
            reservation.adjustPrices();
        }

        // The adapter is built once; later resumes reuse it with the same list, so the rebuilt
        // rows show through it.
        if (adapter == null) {
            adapter = new ReservationSummaryAdapter2(getActivity(), summaryItemList, reservation);
        }
        adapter.setAdapterCallback(adapterCallback);

        containerListView.setDivider(null);
        containerListView.setAdapter(adapter);
        DbProvider db = new DbProvider(getActivity());
        // Uses the customer's stored default payment. Without one it takes the first stored
        // payment, skipping "CH" entries whose JSON contains "activeForUser":false. Example: a
        // list holding an inactive CH entry and then a card picks the card.
        PaymentObj obj = db.getDefaultPayment(AppState.getCurrentProfile(getActivity()).getCustId());
        if (obj == null) {
            List<PaymentObj> paymentList = db.getPaymentObjList(AppState.getCurrentProfile( getActivity()).getCustId());
            if (paymentList != null && !paymentList.isEmpty()){
                for (int i = 0; i < paymentList.size(); i++){
                    PaymentObj item = paymentList.get(i);
                    if ("CH".equals(item.getPaymentType()) && item.getJsonObj().contains("\"activeForUser\":false")){
                        continue;
                    }
                    obj = paymentList.get(i);
                    break;
                }
            }
        }

        // With a profile that has a positive customer id, the stored list drops accounts when
        // corporate accounts are disabled and credit cards when card payments are disabled.
        // Otherwise, when cash is enabled, a single CASH entry with sequence -99 and type "CA" is
        // saved under customer -1 and offered.
        List<PaymentObj> paymentList = null;
        if (AppState.getCurrentProfile(getActivity()) != null && AppState.getCurrentProfile(getActivity()).getCustId() > 0){
            paymentList = db.getPaymentObjList(AppState.getCurrentProfile( getActivity()).getCustId());
            if (paymentList != null) {
                boolean ccEnabled = AppState.getInitParameters(getActivity()).isEnableCCFOP();
                boolean accountEnabled = AppState.getInitParameters(getActivity()).isCorpAccountsEnabled();
                Iterator<PaymentObj> it = paymentList.iterator();
                while (it.hasNext()) {
                    PaymentObj paymentObj = it.next();
                    if (PaymentUtils.isAccount(paymentObj.getPaymentType())) {
                        if (!accountEnabled) {
                            it.remove();
                        }
                    } else if (PaymentUtils.isCreditCard(paymentObj.getPaymentType()) && !ccEnabled) {
                        it.remove();
                    }
                }
            }
        }else if (AppState.getInitParameters(getContext()).isEnableCashFOP()){
            paymentList = new ArrayList<PaymentObj>();
            PaymentObj pObj = new PaymentObj();
            pObj.setDefault(true);
            pObj.setDisplayStr("CASH");
            pObj.setFopSeqNum(-99L);
            pObj.setPaymentType("CA");
            db.savePayment(-1, pObj);
            paymentList.clear();
            paymentList.add(pObj);
        }
        // For Legend apps, entries with a null type are removed until an account is found; if any
        // account exists, only accounts remain. Example: card, account, card leaves just the
        // account; two cards are kept, minus null-type entries.
        if (AppState.getInitParameters(getActivity()).isLegend()){
            if (paymentList != null && !paymentList.isEmpty()) {
                boolean hasAccount = false;
                Iterator<PaymentObj> it = paymentList.iterator();
                while (it.hasNext()) {
                    PaymentObj pObj = it.next();
                    if (pObj.getPaymentType() == null) {
                        it.remove();
                        continue;
                    }
                    if (PaymentUtils.isAccount(pObj.getPaymentType())) {
                        hasAccount = true;
                        break;
                    }
                }
                if (hasAccount == true) {
                    it = paymentList.iterator();
                    while (it.hasNext()) {
                        PaymentObj pObj = it.next();
                        if (pObj.getPaymentType() != null) {
                            if (!PaymentUtils.isAccount(pObj.getPaymentType())) {
                                it.remove();
                            }else{
                                continue;
                            }
                        }else{
                            it.remove();
                        }
                    }
                }
            }
        }

        adapter.setPaymentObjList(paymentList);

        if (obj != null && obj.getDisplayStr() != null){
            // The default payment is written when the ride has none, or when a NEW ride or one
            // with a null status holds a payment that doesPaymentExist no longer finds.
            if (reservation.getPayment() == null || (reservation.getPayment() != null && (reservation.getStatus() == null || reservation.getStatus() == Reservation.ReservationStatus.NEW) && !doesPaymentExist(reservation.getPayment()))){
                Ws_Payment payment = new Ws_Payment();
                payment.setSeq((int) obj.getFopSeqNum());
                payment.setType(obj.getPaymentType());
                payment.setDetails(obj.getDisplayStr());
                reservation.setPayment(payment);
            }
        }

        // The rating row is added before the driver row: the rebuilt list has no driver row yet,
        // so the rating row is appended and createDriverInfoFinal appends after it.
        createRatingInfoFinal();
        createDriverInfoFinal();
        setCurrentActionButton();

        if (reservation != null) {
            // For NEW rides: selected misc charges that do not match the class are cleared, a
            // class restricted by the chosen account opens the car class dialog, and on the first
            // run a LATER button type on an ASAP ride opens the time dialog in later mode.
            if (reservation.getStatus() == Reservation.ReservationStatus.NEW) {
                // The match check also returns false when nothing is selected, so an empty
                // selection is reset to null as well.
                if (!doesCarClassMiscChargesMatchSelectedMiscCharges()) {
                    reservation.setSelectedMiscChargeList(null);
                    adapter.notifyDataSetChanged();
                }
                if (isCarClassRestrictedWithPayment()) {
                    handleAcctPaymentMatchCarClass();
                }
                if (firstTimeRun && type == IReservationButton.ReservationButtonType.LATER && reservation.isASAP() && adapterCallback != null){
                    adapterCallback.onTimeBtn(true);
                }
            }
            verifyCoupon();
        }


        // Only on the first run, for an airport pickup with a non-blank terminal but neither
        // airline nor airline code; accepting the dialog stores the result as the pickup and
        // rebuilds the address rows.
        if (reservation.getPUAddress().getAirport() != null &&
            reservation.getPUAddress().getAirline() == null &&
            reservation.getPUAddress().getAirlineCd() == null &&
            reservation.getPUAddress().getTerminal() != null &&
           !reservation.getPUAddress().getTerminal().trim().isEmpty() &&
            firstTimeRun
          )
        {
            firstTimeRun = false;
            AirportInfoDlg dlg = new AirportInfoDlg(getActivity());
            dlg.show(reservation.getPUAddress(), new AirportInfoDlg.Callback() {
                @Override
                public void onOk(Ws_Address res) {
                    reservation.setPUAddress(res);
                    recreateAddressList();
                }

                @Override
                public void onAirportFieldsNotSet() {
                }
            });
        }

        if (getActivity() instanceof IReservationActivity){
            // The details menu item is enabled a second later, and only if the fragment is still
            // attached by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null){
                        Menu menu = ((IReservationActivity)getActivity()).getMenu();
                        if (menu != null && menu.findItem(R.id.action_show_details) != null){
                            menu.findItem(R.id.action_show_details).setEnabled(true);
                        }
                    }
                }
            },1000);
        }

        startPriceRecalculationTask();

        if (Config.NEW_UI){
            if (getActivity() instanceof IFragmentContainerActivity){
                ((IFragmentContainerActivity)getActivity()).showBackButton(true);
            }
        }
    }

    /**
     * Looks up a stored payment for the current customer by the payment's name, or its details
     * when the name is null. If nothing is found, a Legend app without a positive customer id
     * still accepts a name equal to the device account id. Null payments and payments with neither
     * field return false.
     */
    private boolean doesPaymentExist(Ws_Payment payment){
        if (payment != null && (payment.getName() != null || payment.getDetails() != null)){
            DbProvider db = new DbProvider(getActivity());
            PaymentObj paymentObj = db.getPaymentObjByName(AppState.getCurrentProfile(getActivity()).getCustId(), payment.getName() == null ? payment.getDetails() : payment.getName());
            if (paymentObj == null) {
                if (AppState.getInitParameters(getActivity()).isLegend()) {
                    if (AppState.getCurrentProfile(getActivity()).getCustId() <= 0) {
                        if (payment.getName() != null && payment.getName().equals(DeviceUtils.getAccount(getActivity()).accountId)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Creates fresh misc charge and coupon rows with the read-only state of the current
     * reservation; the old row objects are discarded.
     */
    private void initAdditionalViews(){
        misc_chargeOptionsSummaryItem = new ReservationSummaryItem(ReservationSummaryItemType.MISC_CHARGE_OPTIONS, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.MISC_CHARGE_OPTIONS));
        couponCodeSummaryItem = new ReservationSummaryItem(ReservationSummaryItemType.COUPON_CODE, ReservationUtils.isReadOnly(reservation, ReservationSummaryItemType.COUPON_CODE));
    }

    /**
     * Rebuilds everything for a reservation that has just been swapped in. Unlike onResume, it
     * only sets a default payment when none is set, clears a payment whose type is disabled,
     * requests the route map if the adapter has none, and runs checkFields before the final
     * rebind.
     */
    private void recreateAllFields(){
        if (reservation != null && reservationAddrListener != null) {
            reservation.addReservationAddrListener(reservationAddrListener);
            reservation.addReservationListener(reservationListener);
        }
        initAdditionalViews();
        createSummaryItemList();
        recreateAddressList();

        if (adapter == null) {
            adapter = new ReservationSummaryAdapter2(getActivity(), summaryItemList, reservation);
        }
        adapter.setAdapterCallback(adapterCallback);

        containerListView.setDivider(null);
        containerListView.setAdapter(adapter);
        DbProvider db = new DbProvider(getActivity());
        PaymentObj obj = db.getDefaultPayment(AppState.getCurrentProfile(getActivity()).getCustId());
        if (reservation.getPayment() == null && obj != null && obj.getDisplayStr() != null){
                Ws_Payment payment = new Ws_Payment();
                payment.setSeq((int) obj.getFopSeqNum());
                payment.setType(obj.getPaymentType());
                payment.setDetails(obj.getDisplayStr());
                reservation.setPayment(payment);
        }
        boolean ccEnabled = AppState.getInitParameters(getActivity()).isEnableCCFOP();
        boolean accountEnabled = AppState.getInitParameters(getActivity()).isCorpAccountsEnabled();

        // Example: a credit card payment while card payments are disabled is cleared to null, and
        // likewise an account payment while corporate accounts are disabled.
        if (reservation.getPayment() != null) {
            if (PaymentUtils.isCreditCard(reservation.getPayment().getType())) {
                if (!ccEnabled) {
                    reservation.setPayment(null);
                }
            } else if (PaymentUtils.isAccount(reservation.getPayment().getType())) {
                if (!accountEnabled) {
                    reservation.setPayment(null);
                }
            }
        }

        createRatingInfoFinal();
        createDriverInfoFinal();
        if (!adapter.hasMapPic()) {
            createReservationMap();
        }
        setCurrentActionButton();

        startPriceRecalculationTask();

        checkFields();

        adapter.notifyDataSetChanged();
    }

    /**
     * Clears mismatched misc charges for NEW rides, opens the airport dialog for an incomplete
     * airport pickup, and always checks the coupon again.
     */
    private void checkFields(){
        if (reservation != null ) {
            if (reservation.getStatus() == Reservation.ReservationStatus.NEW) {
                if (!doesCarClassMiscChargesMatchSelectedMiscCharges()) {
                    reservation.setSelectedMiscChargeList(null);
                }
            }

            // Needs a non-blank airport with airline or airline code missing; accepting stores the
            // result as the pickup, first clearing its inside flag when the system company is
            // "LEGEND", and rebuilds the rows. Leaving the fields unset shows a message instead.
            if (reservation.getPUAddress().getAirport() != null && !reservation.getPUAddress().getAirport().trim().isEmpty() && ( reservation.getPUAddress().getAirline() == null ||
                    reservation.getPUAddress().getAirlineCd() == null ) ) {
                firstTimeRun = false;
                AirportInfoDlg dlg = new AirportInfoDlg(getActivity());
                dlg.show(reservation.getPUAddress(), new AirportInfoDlg.Callback() {
                    @Override
                    public void onOk(Ws_Address res) {
                        if ("LEGEND".equals(AppState.getInitParameters(getActivity()).getSystemCompany())) {
                            res.setInside(null);
                        }
                        reservation.setPUAddress(res);
                        recreateAddressList();
                    }

                    @Override
                    public void onAirportFieldsNotSet() {
                        showMsg(null, "You must add additional Airport Information");
                    }
                });
            }
        }
        verifyCoupon();
    }

    /**
     * Only for DROPPED_OFF rides: appends a read-only MAP_IMAGE row on each call, shows map
     * progress, stores the route as one encoded polyline when buildLatLngCoords finds points, and
     * then requests the static map.
     */
    private void createReservationMap() {
        if (reservation != null && reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF) {
            summaryItemList.add(new ReservationSummaryItem(ReservationSummaryItemType.MAP_IMAGE, true));
            adapter.showMapProgress(true);
            List<LatLng> latLngList = buildLatLngCoords();
            if (latLngList != null && latLngList.size() > 0) {
                List<String> listOfPolylines = new ArrayList<String>();
                listOfPolylines.add(PolylineEncoder.encode(latLngList));
                reservation.setPolylines(listOfPolylines);
            }
            createStaticMap();
        }
    }

    /**
     * The display size is only read and logged; the task always gets the fixed arguments 600, 600
     * and 1. Success stores the bitmap, which can be null, and error stores null; both hide the
     * map progress and rebind.
     */
    private void createStaticMap(){
        Point ds = new Point();
        DisplayUtils.getDisplaySize(getActivity().getWindow().getWindowManager().getDefaultDisplay(), ds);
        Logger.print(TAG, ds.x + "x" + ds.y);
        GoogleStaticMapTask task = new GoogleStaticMapTask(getActivity(), 600, 600, 1, new GoogleStaticMapTask.Callback() {
            @Override
            public void onSuccess(Bitmap bmp) {
                Logger.print(TAG,"GoogleStaticMapTask success, bmp is " + (bmp == null ? "null" : bmp.getWidth() + "X" + bmp.getHeight()));
                adapter.setMapImage(bmp);
                adapter.showMapProgress(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String msg) {
                Logger.print(TAG, "GoogleStaticMapTask error " + msg);
                adapter.setMapImage(null);
                adapter.showMapProgress(false);
                adapter.notifyDataSetChanged();
            }
        });
        task.execute(reservation);
    }
    /**
     * Chooses the first available source: the job info route when it has more than one point,
     * filtered through isCoordinateOkay; else the job info pickup and drop-off coordinates; else
     * the address coordinates. Returns null when none applies or the reservation is null. Example:
     * route points (0,5), (1,2) and (3,4) keep the last two.
     */
    private List<LatLng> buildLatLngCoords() {
        List<LatLng> latlngList = new ArrayList<LatLng>();
        latlngList.clear();
        if (reservation != null ) {
            if (reservation.getJobInfo().getLatLngList() != null && reservation.getJobInfo().getLatLngList().size() > 1) {
                for (Ws_LatLng ll : reservation.getJobInfo().getLatLngList()) {
                    LatLng coord = new LatLng(ll.getLat(), ll.getLon());
                    if (isCoordinateOkay(coord)) {
                        latlngList.add(coord);
                    }
                }
                Logger.print(TAG, "RETURNING FROM getLatLngList");
            }else if (isContainingPUDOCoordinatesFromJobInfo()) {
                latlngList.addAll(buildLatLngCoordsWithPUandDOAddressFromJobInfo());
                Logger.print(TAG, "RETURNING FROM Job Info PUDO");
            }else if (isContainingPUDOCoordinatesFromJobObj()){
                latlngList.addAll(buildLatLngCoordsWithPUandDOAddressFromJobObj());
                Logger.print(TAG, "RETURNING FROM Job Obj PUDO");
            }else{
                latlngList = null;
            }
        }else{
            latlngList = null;
        }
        return latlngList;
    }

    /**
     * True only when all four job info coordinates are present and both resulting points pass
     * isCoordinateOkay.
     */
    private boolean isContainingPUDOCoordinatesFromJobInfo() {
        boolean res = false;
        if (reservation != null && reservation.getJobInfo() != null &&
                reservation.getJobInfo().getPuLat() != null && reservation.getJobInfo().getPuLon() != null
                && reservation.getJobInfo().getDoLat() != null && reservation.getJobInfo().getDoLon() != null) {
            LatLng puLatLng = new LatLng(reservation.getJobInfo().getPuLat(),reservation.getJobInfo().getPuLon());
            LatLng doLatLng = new LatLng(reservation.getJobInfo().getDoLat(), reservation.getJobInfo().getDoLon());
            if ((puLatLng != null && isCoordinateOkay(puLatLng)) && (doLatLng != null && isCoordinateOkay(doLatLng))) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Reads the pickup and drop-off addresses directly, so both must exist; true when both points
     * pass isCoordinateOkay.
     */
    private boolean isContainingPUDOCoordinatesFromJobObj(){
        boolean res = false;
        if (reservation != null){
            LatLng puLatLng = new LatLng(reservation.getPUAddress().getLat(), reservation.getPUAddress().getLon());
            LatLng doLatLng =  new LatLng(reservation.getDOAddress().getLat(), reservation.getDOAddress().getLon());
            if ((puLatLng != null && isCoordinateOkay(puLatLng)) && (doLatLng != null && isCoordinateOkay(doLatLng))){
                res = true;
            }
        }
        return res;
    }

    private List<LatLng> buildLatLngCoordsWithPUandDOAddressFromJobInfo() {
        List<LatLng> latlngList = new ArrayList<LatLng>();
        latlngList.clear();
        if (reservation != null ) {
            latlngList.add(new LatLng(reservation.getJobInfo().getPuLat(), reservation.getJobInfo().getPuLon()));
            latlngList.add(new LatLng(reservation.getJobInfo().getDoLat(), reservation.getJobInfo().getDoLon()));
        }else{
            latlngList = null;
        }
        return latlngList;
    }

    private  List<LatLng> buildLatLngCoordsWithPUandDOAddressFromJobObj(){
        List<LatLng> latlngList = new ArrayList<LatLng>();
        latlngList.clear();
        if (reservation != null){
            latlngList.add(new LatLng(reservation.getPUAddress().getLat(), reservation.getPUAddress().getLon()));
            latlngList.add(new LatLng(reservation.getDOAddress().getLat(), reservation.getDOAddress().getLon()));
        }else{
            latlngList = null;
        }
        return latlngList;
    }

    /**
     * A zero latitude or longitude counts as unset. Example: (0.0, 12.5) and (51.5, 0.0) are both
     * rejected.
     */
    private boolean isCoordinateOkay(LatLng ll) {
        return ll.latitude != 0d && ll.longitude != 0d;
    }

    /**
     * Appends a read-only driver row when the job has car info and the ride is dropped off, car
     * assigned, on location or picked up.
     */
    private void createDriverInfoFinal() {
        if (reservation != null && reservation.getJobInfo() != null && reservation.getJobInfo().getCarInfo() != null) {

            if (reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF ||
                reservation.getStatus() == Reservation.ReservationStatus.CAR_ASSIGNED ||
                reservation.getStatus() == Reservation.ReservationStatus.ON_LOCATION ||
                reservation.getStatus() == Reservation.ReservationStatus.PICKED_UP
                )
            {
                ReservationSummaryItem item = new ReservationSummaryItem(ReservationSummaryItemType.DRIVER_INFO_FINAL, true);
                item.setRemoveHorizontalDivider(true);
                summaryItemList.add(item);
            }
        }
    }

    /**
     * For a rated DROPPED_OFF ride, inserts the rating row before the first driver row. It appends
     * when there is no driver row, and also when that row sits at index 0. Example: a driver row
     * at index 9 puts the rating row at 9 and moves the driver row to 10.
     */
    private void createRatingInfoFinal() {
        if (reservation != null && reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF && reservation.isRated()){
            int place = -1;
            for (int i = 0; i < summaryItemList.size(); i++){
                if (summaryItemList.get(i).getType() == ReservationSummaryItemType.DRIVER_INFO_FINAL){
                    place = i;
                    break;
                }
            }
            ReservationSummaryItem item = new ReservationSummaryItem(ReservationSummaryItemType.RATING_INFO, true);
            item.setRemoveHorizontalDivider(true);
            if (place <= 0){
                summaryItemList.add(item);
            }else {
                summaryItemList.add(place, item);
            }
        }
    }

    /**
     * Replaces the reference only; listeners stay on the old reservation until onResume or
     * recreateAllFields adds them to the new one.
     */
    public void setReservation(Reservation reservation) {
        Logger.print(TAG, "setReservation() was called");
        if (this.reservation != reservation){
            Logger.print(TAG, "reservation objects are not the same");
        }
        this.reservation = reservation;
    }

    /**
     * Fills the fare id first, then re-verifies a stored coupon. When connected to Aleph this
     * happens only if a fare id exists; when not connected it always happens. An error drops the
     * coupon and shows the message; a JSONException is only printed.
     */
    private void verifyCoupon(){
        setFareId(reservation);
        if (reservation != null && reservation.getCoupon() != null && ((AppState.getInitParameters(getActivity()).isConnectedToAleph() && reservation.getJobObj().getAlephFareId() != null) || !AppState.getInitParameters(getActivity()).isConnectedToAleph())){
            try {
                CouponUtils.verifyCoupon(getActivity(), reservation.getCoupon().getCouponCd(), reservation.getJobObj(), new CouponUtils.VerifyCouponCallback() {
                    @Override
                    public void onSuccess(Ws_Coupon coupon) {
                        // The coupon is replaced only when it changed. Example: a stored code with
                        // amount 10 and a returned coupon with the same code and amount 8 is
                        // replaced; an identical coupon is kept.
                        if (coupon != null && (reservation.getCoupon() == null || (reservation.getCoupon() != null && reservation.getCoupon().getCouponCd() != null && (!reservation.getCoupon().getCouponCd().equals(coupon.getCouponCd()) || reservation.getCoupon().getCouponAmt() != coupon.getCouponAmt())))){
                            reservation.setCoupon(coupon);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String msg) {
                        reservation.setCoupon(null);
                        adapter.notifyDataSetChanged();
                        new MessageDlg(getActivity()).show("Coupon Warning",  msg);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * NEW and FUTURE_SUBMITTED rides always show the misc charge row; later statuses show it only
     * when charges were selected.
     */
    private void addMiscChargeOptionsReservationSummaryItem(){
        if (reservation != null) {
            if (reservation.getStatus() == Reservation.ReservationStatus.NEW || reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
                summaryItemList.add(misc_chargeOptionsSummaryItem);
            }else {
                if (doesSelectedMiscOptionsExist()) {
                    summaryItemList.add(misc_chargeOptionsSummaryItem);
                }
            }
        }
    }

    private void addCouponCodeReservationSummaryItem(){
        if (reservation != null) {
            if (reservation.getStatus() == Reservation.ReservationStatus.NEW || reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
                summaryItemList.add(couponCodeSummaryItem);
            }else {
                if (doesCouponExist()) {
                    summaryItemList.add(couponCodeSummaryItem);
                }
            }
        }
    }

    private Boolean doesCouponExist(){
        if (reservation != null){
            return reservation.getCoupon() != null ? true : false;
        }else{
            return false;
        }
    }

    private Boolean doesSelectedMiscOptionsExist(){
        if (reservation != null){
            return reservation.getSelectedMiscChargeList() != null && reservation.getSelectedMiscChargeList().size() > 0 ? true : false;
        }else{
            return false;
        }
    }

    private Boolean doesSelectedCarClassHaveMiscOptions(){
        if (reservation != null){
            return reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null && reservation.getCarClass().getCarClass().getMiscChargeList() != null && reservation.getCarClass().getCarClass().getMiscChargeList().size() > 0 ? true : false;
        }else {
            return false;
        }
    }

    /**
     * Maps each selected code to its count, taken only for "INT" data types and 0 otherwise, and
     * compares the map with the class's misc charge list. Returns false when nothing is selected
     * or the class has no list; a repeated code keeps the count of its last entry.
     */
    private boolean doesCarClassMiscChargesMatchSelectedMiscCharges(){
        boolean res = false;
        HashMap<String, Integer> selectedHashMap;
        if (reservation != null){
            if (doesSelectedMiscOptionsExist()){
                if (reservation.getCarClass().getCarClass().getMiscChargeList() != null) {
                    selectedHashMap = new HashMap<String, Integer>();
                    int count;
                    for (Ws_MiscCharge ws: reservation.getSelectedMiscChargeList()){
                        count = "INT".equals(ws.getData_type()) ? ws.getCount() : 0;
                        selectedHashMap.put(ws.getCode(),count);
                    }
                    res = doesMiscChargeListsMatch(selectedHashMap, reservation.getCarClass().getCarClass().getMiscChargeList());
                }
            }
        }
        return res;
    }

    private boolean doesMiscChargeListsMatch(HashMap<String, Integer> selectedHashMap, List<Ws_MiscChargeLkupItem> carClassList){
        // The class map holds each code's max for "INT" types and 0 for all others. The total
        // below sums the counts of every selected code, not just the one being checked.
        HashMap<String, Integer> carClassHashMap = new HashMap<String, Integer>();
        int totalAmountOfSelectedOptions = 0;
        for (int value : selectedHashMap.values()) {
            totalAmountOfSelectedOptions += value;
        }
        int maxValue;
        for (Ws_MiscChargeLkupItem ws: carClassList){
            maxValue = !"INT".equals(ws.getType()) ? 0 : ws.getMax();
            carClassHashMap.put(ws.getCode(),maxValue);
        }

        // Each selected code must exist on the car class. Its own count, and for a count above 0
        // the total of all selected counts, must stay within that code's max. Example: two INT
        // charges, each with max 3, selected with counts 2 and 2, fail because the total of 4
        // exceeds 3. Charges that are not INT get a max of 0.
        for (String key: selectedHashMap.keySet()){
            if (!carClassHashMap.containsKey(key)){
                return false;
            }else if (carClassHashMap.get(key) < selectedHashMap.get(key) || (selectedHashMap.get(key) > 0 && carClassHashMap.get(key) < totalAmountOfSelectedOptions)){
                return false;
            }
        }

        return true;
    }

    /**
     * When the class reports no positive passenger capacity, passenger, luggage and icon values
     * are refreshed from the stored car class. Seats left free count as luggage room. Example: a
     * class for 4 passengers and 3 bags accepts 2 passengers with 5 bags (3 + 2), but not 5
     * passengers.
     */
    private boolean doesPassengerAndLuggageWorkWithCarClass(int passengerAmount, int luggageAmount){
        boolean res = false;
        if (reservation != null && reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null){
            if (reservation.getCarClass().getCarClass().getPassangerQty() <= 0){
                DbProvider db = new DbProvider(getActivity());
                CarClassObj cc = db.getCarClass(reservation.getCarClass().getCarClass().getCarClassId());
                if (cc != null && cc.getCarClass().getPassangerQty() > 0){
                    reservation.getCarClass().getCarClass().setPassangerQty(cc.getCarClass().getPassangerQty());
                    reservation.getCarClass().getCarClass().setLuggageQty(cc.getCarClass().getLuggageQty());
                    reservation.getCarClass().getCarClass().setIcon(cc.getCarClass().getIcon());
                }
            }
            int ccPassAmt = reservation.getCarClass().getCarClass().getPassangerQty();
            int ccLgAmt = reservation.getCarClass().getCarClass().getLuggageQty();
            if (passengerAmount < ccPassAmt){
                ccLgAmt = ccLgAmt + (ccPassAmt-passengerAmount);
            }
            if (passengerAmount <= ccPassAmt && luggageAmount <= ccLgAmt){
                res = true;
            }
        }
        return res;
    }

    /**
     * Opens the car class dialog when the account's restricted set contains the current class id;
     * the loop stops at the first match.
     */
    private void checkAcctPaymentMatchCarClass(Ws_MobileAccount acct){
        if (acct != null && acct.getRestrictedCarClasses() != null){
            for (String carClass: acct.getRestrictedCarClasses()){
                if (reservation != null && reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null && reservation.getCarClass().getCarClass().getCarClassId() != null){
                    if (carClass.equals(reservation.getCarClass().getCarClass().getCarClassId())){
                        handleAcctPaymentMatchCarClass();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the car class dialog with the current counts and the selected misc charge filter. OK
     * stores the class and its fare from the price map; cancel lets the reservation check its misc
     * charges and rebinds.
     */
    private void handleAcctPaymentMatchCarClass(){
        CarClassDlg dlg = new CarClassDlg(getActivity(),reservation.getCarPriceMap(), reservation.isBTH(), reservation.getDOAddress() != null ? reservation.getDOAddress().getHours() : 0, reservation.isFOPCompanyAcct(), reservation.getAccountDisplayId(), reservation.getPayment());
        dlg.setMiscChargeFilter(reservation.getSelectedMiscChargeList());
        dlg.show(reservation.getCarClass(), true, reservation.getJobObj().getPassengers(), reservation.getJobObj().getLuggage(), false, new CarClassDlg.Callback() {
            @Override
            public void onOk(CarClassObj carClass, int amountPassengers,int amountLuggage) {
                reservation.setCarClass(carClass);

                Ws_CarPrice price = reservation.getCarPriceMap().get(carClass.getCarClass().getCarClassId());
                if (price != null) {
                    reservation.getJobObj().setFare(new Ws_Fare(price.getPrice()));
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {
                reservation.checkMiscCharges();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Finds the chosen account's stored record through the account display id, or, when that is
     * null or empty and the payment type is "CH", through the payment details. The record's JSON
     * is parsed into Ws_MobileAccount, and the result is true when its restricted set holds the
     * current class id. A current profile must exist.
     */
    private Boolean isCarClassRestrictedWithPayment(){
        DbProvider mDbProvider = new DbProvider(getActivity());
        Ws_MobileAccount mobileAccount = null;
        if (reservation != null){
            if (reservation.getAccountDisplayId() != null && !reservation.getAccountDisplayId().isEmpty()){
                PaymentObj paymentObj = mDbProvider.getPayment(AppState.getCurrentProfile(getActivity()).getCustId(), reservation.getAccountDisplayId());
                if (paymentObj != null){
                    mobileAccount = GsonUtils.fromJson(paymentObj.getJsonObj(), Ws_MobileAccount.class);
                }

                } else if (reservation.getPayment() != null && reservation.getPayment().getType().equals("CH")){
                if (!reservation.getPayment().getDetails().isEmpty()){
                    PaymentObj paymentObj = mDbProvider.getPayment(AppState.getCurrentProfile(getActivity()).getCustId(), reservation.getPayment().getDetails());
                    if (paymentObj != null){
                        mobileAccount = GsonUtils.fromJson(paymentObj.getJsonObj(), Ws_MobileAccount.class);
                    }
                }
            }
            if (mobileAccount != null){
                HashSet<String> restrictedCarClasses = mobileAccount.getRestrictedCarClasses();
                return restrictedCarClasses.contains(reservation.getCarClass().getCarClass().getCarClassId()) ? true : false;
            }
        }
        return false;
    }

    /**
     * Hosts that implement IActionButtonActivity place the button themselves. Otherwise a
     * full-width TrButton 50 dp tall with 10 dp margins is added to the wrapper, and only the
     * first button gets a top margin. Example: at density 2 that is 100 px tall with 20 px
     * margins.
     */
    private TrButton addActionButton(String text, View.OnClickListener listener) {
        TrButton btn;
        if (getActivity() instanceof IActionButtonActivity) {
            btn = ((IActionButtonActivity)getActivity()).addActionButton(text, listener);
        } else {
            btn = new TrButton(getActivity());
            btn.setOnClickListener(listener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)DisplayUtils.dp2pixel(getActivity(), 50));
            int margin = (int)DisplayUtils.dp2pixel(getActivity(), 10);
            lp.setMargins(margin,actionBtnWrap.getChildCount() > 0 ? 0 : margin,margin,margin);
            btn.setLayoutParams(lp);
            Typeface font = RobotoTypefaceManager.obtainTypeface(getActivity(), RobotoTypefaceManager.ROBOTO_MEDIUM);
            btn.setTrText(text);
            btn.setTextAppearance(getActivity(), R.style.ButtonStyle_ActionButton_Text);
            btn.setTypeface(font);
            btn.setBackgroundResource(R.drawable.selector_button_background_company);

            actionBtnWrap.addView(btn);
        }
        return btn;
    }

    /**
     * Clears buttons from the same place addActionButton put them, the host activity or the local
     * wrapper.
     */
    private void removeAllActionButtons(){
        if (getActivity() instanceof IActionButtonActivity) {
            ((IActionButtonActivity)getActivity()).removeAllActionButtons();
        } else {
            actionBtnWrap.removeAllViews();
        }
    }

    /**
     * Opens the job map when the fragment's ride is LOOKING_FOR_A_DRIVER and the given ride is not
     * an airport pickup or the customer has arrived. A rated DROPPED_OFF ride gains the rating row
     * if it is missing. The rows are always rebound.
     */
    public void updateData(Reservation r) {
        if (reservation.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && (r.isAirportPU() && r.isCustomerArrived() || (!r.isAirportPU()))) {
            if (getActivity() instanceof IReservationActivity) {
                ((IReservationActivity) getActivity()).showJobMap(reservation);
            }
        } else if (reservation != null && reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF && reservation.isRated()) {
            boolean ratingFieldFound = false;
            for (int i = 0; i < summaryItemList.size(); i++) {
                if (summaryItemList.get(i).getType() == ReservationSummaryItemType.RATING_INFO) {
                    ratingFieldFound = true;
                    break;
                }
            }
            if (ratingFieldFound == false) {
                createRatingInfoFinal();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A null message hides the progress and any other text shows it; hosts that do not implement
     * IProgressActivity show nothing.
     */
    private void showProgress(String msg){
        if (getActivity() instanceof IProgressActivity) {
            if (msg != null) {
                ((IProgressActivity) getActivity()).showProgress(msg, 0, null);
            } else {
                ((IProgressActivity) getActivity()).hideProgress();
            }
        }
    }

    /**
     * The stored fare id for this job and car class is looked up only when the current id is null
     * or an empty string. A found id then fills it in.
     */
    private void setFareId(Reservation reservation){
        if (reservation != null && (reservation.getJobObj().getAlephFareId() == null || reservation.getJobObj().getAlephFareId().equals(""))) {
            DbProvider db = new DbProvider(getActivity());
            // The lookup key is the job id and the selected class id;
            // ReservationFragmentUtils.saveFareIds is called after each successful submit and
            // update.
            JobFareObj jobFareObj = db.getFareId(reservation.getJobId(), reservation.getCarClass().getCarClass().getCarClassId());
            if (jobFareObj != null) {
                reservation.getJobObj().setAlephFareId(jobFareObj.getFareId());
            }
        }
    }

    /**
     * Posted so it runs after the misc charge screen returns. Selected charges that do not fit the
     * class open the car class dialog filtered by them; OK stores the class and its fare, and
     * cancel lets the reservation check its misc charges. The rows are rebound in every case.
     */
    public void setMiscChargesSelected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!doesCarClassMiscChargesMatchSelectedMiscCharges() && doesSelectedMiscOptionsExist()){
                    CarClassDlg dlg = new CarClassDlg(getActivity(),reservation.getCarPriceMap(), reservation.isBTH(), reservation.getDOAddress() != null ? reservation.getDOAddress().getHours() : 0, reservation.isFOPCompanyAcct(), reservation.getAccountDisplayId(), reservation.getPayment());
                    dlg.setMiscChargeFilter(reservation.getSelectedMiscChargeList());
                    dlg.show(reservation.getCarClass(), true, reservation.getJobObj().getPassengers(), reservation.getJobObj().getLuggage(), true, new CarClassDlg.Callback() {
                        @Override
                        public void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage) {
                            reservation.setCarClass(carClass);

                            Ws_CarPrice price = reservation.getCarPriceMap().get(carClass.getCarClass().getCarClassId());
                            if (price != null) {
                                reservation.getJobObj().setFare(new Ws_Fare(price.getPrice()));
                            }
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancel() {
                            reservation.checkMiscCharges();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes all buttons, then adds them by status. NEW gets "SAVE RIDE" for a scheduled ride or
     * "REQUEST A CAR" for ASAP, both wired to the request listener. FUTURE_SUBMITTED may get the
     * arrival, reorder and ride-back buttons, and finished rides always get reorder.
     * LOOKING_FOR_A_DRIVER adds nothing in the first block; it can still get the cancel button
     * below.
     */
    private void setCurrentActionButton(){
        removeAllActionButtons();

        if (reservation.getStatus() == Reservation.ReservationStatus.NEW){
            Logger.print(TAG, "request car button was added");
            if (!reservation.isASAP()) {
                requestACarActionBtn = addActionButton("SAVE RIDE", requestCarBtnOnClickListener);
            }else{
                requestACarActionBtn = addActionButton("REQUEST A CAR", requestCarBtnOnClickListener);
            }
        }else if (reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED){
            // The arrival button needs job info, an airport pickup without the arrived flag, the
            // feature flag, and no request time or a pickup within the configured minutes.
            // Example: with 30 minutes configured, a pickup 20 minutes away (1,200,000 ms <
            // 1,800,000 ms) shows it and one 45 minutes away does not.
            if (reservation.hasJobInfo() && reservation.isAirportPU() && !reservation.isCustomerArrived() && (reservation.getReqDatetime() == null || (reservation.getReqDatetime().getTime() - System.currentTimeMillis())<(AppState.getInitParameters(getActivity()).getShowCustArrivedBeforeMinutes()*60*1000)) && AppState.getInitParameters(getActivity()).isShowArrivedGotLuggage()){
                gotLuggageActionBtn = addActionButton("Arrived and got luggage", customerArrivedClickListener);
            }

            if (AppState.getInitParameters(getActivity()).isShowReorderRideOnCurrentJob()){
                reorderRideActionBtn = addActionButton("REORDER RIDE", orderRideOnClickListener);
            }
            // Ride-back buttons are never added when the drop-off address is flagged as directed.
            if (!reservation.getDOAddress().isAsDirected() && AppState.getInitParameters(getActivity()).isShowOrderRideBackCurrentJob()){
                orderRideBackActionBtn = addActionButton("ORDER A RIDE BACK", orderRideBackOnClickListener);
            }
        }else if (reservation.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER){

        }else if (reservation.getStatus() == Reservation.ReservationStatus.CANCELLED || reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF){
            reorderRideActionBtn = addActionButton("REORDER RIDE", orderRideOnClickListener);
            if (!reservation.getDOAddress().isAsDirected()){
                orderRideBackActionBtn = addActionButton("ORDER A RIDE BACK", orderRideBackOnClickListener);
            }
        }

        // Cancel is offered for future and searching rides, for car-assigned and on-location rides
        // only when their own flags allow it, and in every case only when the general cancel flag
        // is set.
        if (reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED
                || reservation.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER
                || (reservation.getStatus() == Reservation.ReservationStatus.CAR_ASSIGNED && AppState.getInitParameters(getActivity()).isShowCancelCarAssigned())
                || (reservation.getStatus() == Reservation.ReservationStatus.ON_LOCATION && AppState.getInitParameters(getActivity()).isShowCancelCarOnLocation())
                ){
            if (AppState.getInitParameters(getActivity()).isShowCancelCurrentJob()){
                cancelReservation = addActionButton("CANCEL RIDE", cancelReservationOnClickListener);
            }
        }
    }

    /**
     * Posted to the handler so callers on any callback can change the buttons; the button fields
     * still null are skipped.
     */
    private void setActionButtonsEnabled(final boolean enabled){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (requestACarActionBtn != null){
                    requestACarActionBtn.setEnabled(enabled);
                }
                if (gotLuggageActionBtn != null){
                    gotLuggageActionBtn.setEnabled(enabled);
                }
                if (reorderRideActionBtn != null){
                    reorderRideActionBtn.setEnabled(enabled);
                }
                if (orderRideBackActionBtn != null){
                    orderRideBackActionBtn.setEnabled(enabled);
                }
                if (cancelReservation != null){
                    cancelReservation.setEnabled(enabled);
                }
            }
        });
    }

    /**
     * An IReservationActivity shows the message itself. Other hosts show a MessageDlg only for a
     * non-blank message, titled "Error" when the title is null or empty.
     */
    private void showMsg(String title, String msg){
        Activity activity = getActivity();
        if (activity != null){
            if (activity instanceof IReservationActivity){
                ((IReservationActivity)activity).showMessage(title, msg);
            }else if (msg != null && !msg.trim().isEmpty()){
                if (title != null && !title.isEmpty()){
                    new MessageDlg(activity).show(title, msg);
                }else{
                    new MessageDlg(activity).show("Error", msg);
                }
            }
        }
    }

    /**
     * Posted so the normal buttons are rebuilt first and the extra button is appended after them.
     */
    public void setSaveReservationButton() {
        Logger.print(TAG, "setSaveReservationButton() was called");
        handler.post(new Runnable() {
            @Override
            public void run() {
                setCurrentActionButton();
                // A changed future ride gets the button that saves the changes (SaveReservationYesNoDlg);
                // after the save, setCurrentActionButton drops it again.
                if (reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
                    requestACarActionBtn = addActionButton("SAVE CHANGES", updateReservationOnClickListener);
                }
            }
        });
    }

    public boolean isMakingReservation() {
        return isMakingReservation;
    }

    public IReservationButton.ReservationButtonType getType() {
        return type;
    }

    public void setType(IReservationButton.ReservationButtonType type) {
        this.type = type;
    }

    /**
     * Re-runs the full request flow with the request button as the view; SMSCallback calls it
     * after the profile is activated.
     */
    public void saveCurrentData() {
        requestCarBtnOnClickListener.onClick(requestACarActionBtn);
    }

    @Override
    public boolean onBackButton() {
        return false;
    }

    /**
     * Keeps only digits and '+' in the stored phone number before activation. Example: "+1 (234)
     * 56-78" becomes "+12345678". Success dismisses the dialog if it is shown, unregisters the
     * receiver, re-runs the request and shows a toast; an error shows a dialog while a context
     * exists.
     */
    private SmsReceiver.SmsReceiverCallback SMSCallback = new SmsReceiver.SmsReceiverCallback() {
        @Override
        public void receivedActivationCode(String code) {
            Ws_Profile curProfile = AppState.getCurrentProfile(getContext());
            curProfile.setPhoneNumber(curProfile.getPhoneNumber().replaceAll("[^0-9+]", ""));
            ProfileUtils.activateProfile(getContext(), curProfile, code, new ProfileUtils.ActivateProfileCallback() {
                @Override
                public void onSuccess() {
                    if (activationCodeDialog != null && activationCodeDialog.isOnScreen()){
                        activationCodeDialog.dismissActivationDialog();
                    }
                    setSmsReciverRegistred(false);
                    saveCurrentData();
                    if (getActivity() != null){
                        ToastUtils.showNotification(getActivity(), "Profile has been activated", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onError(String msg) {
                    if (getContext() != null){
                        new MessageDlg(getContext()).show("Error", msg);
                    }
                }
            });
        }
    };

    /**
     * After a successful rating the ride is saved and fetched again by the given ride's customer
     * and job ids. The fetched job is saved as a new Reservation and copied into the fragment's
     * reservation, then updateData adds the rating row and createReservationMap requests the route
     * map. Rating failures, returned or thrown, show an error dialog.
     */
    public void showRateRide(final Reservation r){
        SetRideRatingDlg dlg = new SetRideRatingDlg(getContext());
        dlg.show(new SetRideRatingDlg.Callback() {
            @Override
            public void onOk(int newRating, String comment, Double gratuityAmount, double gratuityPercentage) {
                try {
                    ReservationUtils.rateReservation(r, newRating, comment, gratuityPercentage, gratuityAmount, new ReservationUtils.RateReservationCallback() {
                        @Override
                        public void onSuccess(Reservation r1) {
                            DbProvider db = new DbProvider(getContext());
                            db.saveReservation(r1);
                            if (getActivity() != null) {
                                ToastUtils.showNotification(getActivity(), "Ride " + r1.getJobId() + " is rated", Toast.LENGTH_SHORT);
                            }
                            ReservationUtils.GetJob(getContext(), DeviceUtils.getDeviceId(getContext()), r.getCustId(), r.getJobId(), new ReservationUtils.GetJobCallback() {
                                @Override
                                public void onSuccess(Ws_JobObj jobObj) {
                                    if (jobObj != null) {
                                        Reservation r2 = new Reservation(getContext(), jobObj);
                                        DbProvider db = new DbProvider(getContext());
                                        db.saveReservation(r2);
                                        reservation.updateReservation(jobObj);
                                        updateData(reservation);
                                        createReservationMap();
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    if (getActivity() != null) {
                                        ToastUtils.showError(getActivity(), "Can not load ride", Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Reservation r, String msg) {
                            new MessageDlg(getContext()).show("Error", "Can not rate ride " + msg);
                        }
                    });
                } catch (Exception e) {
                    new MessageDlg(getContext()).show("Error", "Can not rate ride " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, false, r);
    }
}
