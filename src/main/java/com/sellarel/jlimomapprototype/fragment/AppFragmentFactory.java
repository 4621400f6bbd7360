/*
 * Creates the app's fragments, keeping some of them in static fields for reuse and building others
 * new on every call. The reservation map, reservation summary, job map, card editor and
 * misc-charge fragments are cached, and a cached instance is replaced only when the field is null
 * or a createNew flag is true. After a fragment is created or reused, the getters pass the given
 * reservation, card object or listener to it. The account and form-list fragments are built new on
 * each call and are never stored.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragment;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragment6;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragmentDial7;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragmentNewUI;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationSummaryFragment2;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.obj.CreditCardInfoObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

public class AppFragmentFactory {
	public final static String TAG = AppFragmentFactory.class.getCanonicalName();
	
	/**
	 * These fields are static, so every caller of a matching getter shares one instance for the
	 * life of the process, until a createNew call swaps it out.
	 */
	private static ReservationMapFragment reservationMapInstance = null;
	private static ReservationSummaryFragment2 reservationSummaryFragment2 = null;
	private static JobMapFragment jobMapFragment = null;
	private static CCEditorFragment ccEditorFragment = null;
	private static MiscChargeOptionsFragment miscChargeOptionFragment = null;

	private AppFragmentFactory () {
		// not necessary, function as Utility class
	}
		
	public static ReservationMapFragment getReservationMapFragment(Context context, boolean createNew) {
		return getReservationMapFragment(context,  createNew, null) ;		
	}
	
	public static ReservationMapFragment getReservationMapFragment(Context context, ReservationMapFragment.ReservationMapListener l, boolean createNew) {
		return getReservationMapFragment(context,  l, createNew, null) ;		
	}
	
	public static ReservationMapFragment getReservationMapFragment(Context context, ReservationMapFragment.ReservationMapListener l, boolean createNew, Reservation reservation) {
		// The return value is ignored because this call fills reservationMapInstance, which the
		// next line reads. The listener is then set on the instance that is cached at that point.
		getReservationMapFragment(context, createNew, reservation); 
		reservationMapInstance.setReservationMapListener( l);
		return reservationMapInstance;		
	}
	
	public static ReservationMapFragment getReservationMapFragment(Context context, boolean createNew, Reservation reservation) {
		if (reservationMapInstance == null || createNew) {
			// Config.NEW_UI takes priority: when it is set, both branches produce
			// ReservationMapFragmentNewUI. Only when it is off does the Dial7 flag choose between
			// ReservationMapFragmentDial7 and ReservationMapFragment6.
			if (AppState.getInitParameters(context).isDial7()) { 
				reservationMapInstance = Config.NEW_UI ? new ReservationMapFragmentNewUI() : new ReservationMapFragmentDial7() ;
			} else {
				reservationMapInstance = Config.NEW_UI ? new ReservationMapFragmentNewUI() : new ReservationMapFragment6() ;
			}		
		}
		
		// Passing a null reservation leaves a reused instance holding whatever reservation it was
		// given earlier.
		if (reservation != null) {
			reservationMapInstance.setReservation( reservation);;
		}
		return reservationMapInstance;		
	}
	
	
	public static Fragment getReservationSummaryFragment2( boolean createNew) {
		return getReservationSummaryFragment2( IReservationButton.ReservationButtonType.NOW, createNew);
		// In this context,  the type not matter
	}

	public static Fragment getReservationSummaryFragment2(  IReservationButton.ReservationButtonType type, boolean createNew) {
		Logger.print( TAG, "getReservationSummaryFragment2() was called for reservation = "+", createNew = "+createNew);
		if (reservationSummaryFragment2 == null || createNew) {
			reservationSummaryFragment2 = new ReservationSummaryFragment2();
			// The type is set only when the fragment is created. If a call with createNew false
			// follows one that used NOW, the cached fragment keeps NOW whatever type is passed.
			reservationSummaryFragment2.setType( type);
		}
		return reservationSummaryFragment2;
		
	}
	
	/**
	 * This overload never sets a type, so a fragment first created here gets none. An existing
	 * fragment is returned unchanged.
	 */
	public static Fragment getReservationSummaryFragment2() {
		if (reservationSummaryFragment2 == null ) {
			reservationSummaryFragment2 = new ReservationSummaryFragment2();
		}
		
		return reservationSummaryFragment2;
		
	}
	
	
	public static Fragment getJobMapFragment( Reservation reservation) {
		if (jobMapFragment == null ) {
			jobMapFragment = new JobMapFragment();
		}
		// The reservation is passed on every call, including null, so the shared job map always
		// shows the last caller's reservation.
		jobMapFragment.setReservation( reservation);
		return jobMapFragment;		
	}

	public static Fragment getFOPListFragment( boolean showAddPayment, Ws_MobileAccount acct) {		
		FOPListFragment res = new FOPListFragment();
		res.setShowAddPayment( showAddPayment);
		res.setParentAccount( acct);
		return res;		
	}
	
	public static Fragment getCCEditorFragment( CreditCardInfoObj ccObj) {
		// This overload always builds a new editor and writes it into the cache, so the
		// two-argument overload reuses it on later calls.
		ccEditorFragment = new CCEditorFragment();	
		if (ccObj != null) {			
			ccEditorFragment.setCreditCardInfoObj( ccObj);
		}
		return ccEditorFragment;		
	}
	
	public static Fragment getCCEditorFragment( CreditCardInfoObj ccObj, boolean createNew) {
		if (ccEditorFragment == null || createNew) {
			ccEditorFragment = (CCEditorFragment) getCCEditorFragment(ccObj);		
		} else {
			// On reuse, ccObj is passed as given, even when it is null. On creation, a null ccObj
			// is simply not set.
			ccEditorFragment.setCreditCardInfoObj( ccObj);
		}
		return ccEditorFragment;		
	}
	
	public static Fragment getAddAccountFragment() {
		return new AddAccountFragment();		
	}
	
	
	public static Fragment getAccountEditorFragment( PaymentObj pObj, AccountEditorFragment.AccountEditorFragmentListener listener, AccountEditorFragment.AccountEditorFragmentMode mode) {
		AccountEditorFragment res = new AccountEditorFragment();
		res.setListener( listener);
		res.setMode( mode);
		res.setPaymentObj( pObj);
		return res;		
	}
	
	/**
	 * The fragment is cached like the job map, and the reservation is passed to it on each call.
	 */
	public static Fragment getMiscChargeOptionFragment( Reservation reservation) {
		if (miscChargeOptionFragment == null ) {
			miscChargeOptionFragment = new MiscChargeOptionsFragment();
		}
		miscChargeOptionFragment.setReservation( reservation);
		return miscChargeOptionFragment;		
	}
	

}
