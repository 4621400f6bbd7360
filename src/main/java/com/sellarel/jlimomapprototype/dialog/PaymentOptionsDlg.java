/*
 * Builds a borderless payment-choice dialog once per instance and reuses it for every show call.
 * Each show method copies the caller's list into paymentObjList, stores the callback, then
 * displays the dialog. The show listener sets the header text and wraps that list in a fresh
 * PaymentOptionsAdapter. Tapping a row dismisses the dialog and then reports the row to the
 * callback according to its payment type. The dismiss listener calls callback.onDismiss without a
 * null check, so a show method must have stored a callback before any dismissal can happen.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.PaymentOptionsAdapter;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import java.util.ArrayList;
import java.util.List;

public class PaymentOptionsDlg {
	
	public static final String TAG = PaymentOptionsDlg.class.getCanonicalName();
	
	/**
	 * Receiver of the dialog's outcome. A row tap calls onOk, onManagePayments or onAccountOk, a
	 * back key or outside tap calls onCancel, and every dismissal also calls onDismiss.
	 */
	public interface Callback {
		public void onOk(PaymentObj payment);
		public void onCancel();
		public void onDismiss();
		public void onManagePayments();
		public void onAccountOk(PaymentObj aPaymentObj);
	}
	
	/**
	 * Fallback used when a show method receives a null callback. Every handler only dismisses the
	 * outer dialog, which it can reach because this is an inner class.
	 */
	public class SimpleCallback implements Callback {
		
		@Override
		public void onOk(PaymentObj payment) {
			if (dialog != null) {
		    	dialog.dismiss();
		    }	
		}
		
		@Override
		public void onManagePayments() {
			if (dialog != null) {
		    	dialog.dismiss();
		    }	
			
		}
		
		@Override
		public void onDismiss() {
			
			if (dialog != null) {
		    	dialog.dismiss();
		    }	
		}
		
		
		@Override
		public void onCancel() {
			if (dialog != null) {
		    	dialog.dismiss();
		    }	
			
		}

		@Override
		public void onAccountOk(PaymentObj childPayment) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
		
	}

	private final Context context;
	private Dialog dialog;
	private Callback callback;
	private ListView paymentListView;
	private PaymentOptionsAdapter paymentOptionsAdapter;
    private TrRobotoTextView selectPaymentTV;
    /**
     * Backing list for the adapter. The show methods refill it in place, so its contents when the
     * show listener runs are the rows displayed.
     */
    private List<PaymentObj> paymentObjList   = new ArrayList<PaymentObj>();
    private String title = null;
	private Ws_MobileAccount parentAcct = null;
	/**
	 * Set only by the three-argument constructor. When true, show drops a leading CA entry.
	 */
	private boolean noCash;
	/**
	 * Header text that takes priority over title. show resets it to null, while
	 * showWithMessageAndNoCashOption sets a fixed string.
	 */
	private String message = null;
	
	public PaymentOptionsDlg(Context ctx) {
		context = ctx;
		init();
	}
	
    public PaymentOptionsDlg(Context ctx, String aTitle, boolean aNoCash) {
        context = ctx;
        noCash = aNoCash;
        title = aTitle;
        init();
    }
	
	protected Context getContext() {
		return context;
	}
	
	@SuppressLint("InflateParams") 
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout paymentDialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_payment_options, null);
		
		selectPaymentTV = (TrRobotoTextView) paymentDialogView.findViewById(R.id.payment_dlg_select_account_tv);
	    paymentListView = (ListView) paymentDialogView.findViewById(R.id.payment_dlg_list_view);
	    
	    paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> aAdapterView, View aArg1, int aIndex, long aArg3) {
                // Rows exist only after the show listener has set the adapter, so
                // paymentOptionsAdapter is set by the time a tap arrives.
                PaymentObj selectedPayment = paymentOptionsAdapter.getItem(aIndex);
                if( selectedPayment!=null ) {   
                	// Routing example: type MP calls onManagePayments, CH calls onAccountOk with
                	// the row, and any other type, CA included, calls onOk. Each branch dismisses
                	// first, so onDismiss reaches the callback before the specific handler does.
                	if( selectedPayment.getPaymentType().equals("MP")) {
    					dialog.dismiss();
                		callback.onManagePayments();      
                	}
                	else if(selectedPayment.getPaymentType().equals("CH"))
                    {
                    	dialog.dismiss();
                        callback.onAccountOk(selectedPayment);
                    }
                    else {
                		dialog.dismiss();
                		callback.onOk(selectedPayment);
                	}
                }            
            }
            
        });
	    
	    dialog = new Dialog(getContext());
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(paymentDialogView);
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    
	    // The dismissal that follows a cancel also fires onDismiss, so a cancelling callback hears
	    // both.
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg) {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
		
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg) {
			    // The header is hidden whenever neither a fixed message nor a title was given.
			    if(message!=null)
			    {
			        selectPaymentTV.setText(message);
			        selectPaymentTV.setVisibility(View.VISIBLE);
			    }
			    else if(title!=null)
			    {
			        selectPaymentTV.setText(title);	                
			        selectPaymentTV.setVisibility(View.VISIBLE);
			    }
			    else
			    {
			        selectPaymentTV.setVisibility(View.GONE);
			    }
				
				// A new adapter is built on each showing so that it reflects the list as refilled
				// by the latest show call.
				paymentOptionsAdapter = new PaymentOptionsAdapter(getContext(),paymentObjList);
				paymentListView.setAdapter(paymentOptionsAdapter);
				paymentOptionsAdapter.notifyDataSetChanged();	
			}
		});
		
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				callback.onDismiss();
			}
		});
		
	}

	public void show(List<PaymentObj> aPaymentList, Callback aCallback) {
		message = null;
		
	    if (dialog != null) {
			// A null aCallback falls back to SimpleCallback, so the listeners below always find a
			// callback.
			callback = (aCallback != null) ? aCallback : new SimpleCallback();		
			if(aPaymentList!=null)
	           {
			        // Entries replace the previous batch, so only the latest list is shown.
			        paymentObjList.clear();
			        paymentObjList.addAll(aPaymentList);
			    // If noCash option set to true then remove cash option
				    if( noCash && paymentObjList!=null && paymentObjList.size()>1) {
				        if( paymentObjList.get(0)!=null && "CA".equals(paymentObjList.get(0).getPaymentType())) {
				            paymentObjList.remove(0);
				        }
				    }
		            
	           }
			
	        // Showing fires the OnShowListener, which reads message, title and paymentObjList as
	        // set above.
	        dialog.show();

	        Point size = new Point();
			DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), size);
	        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
	}
	
	/**
	 * Shows a fixed header text over the options in aPaymentList, with a leading cash option left
	 * out as in show with noCash. A null list shows what this instance already holds.
	 */
	public void showWithMessageAndNoCashOption(List<PaymentObj> aPaymentList, Callback aCallback) {
        // A non-null message wins over title when the show listener picks the header.
        message = "Select form of payment";
        if (dialog != null) {
            callback = (aCallback != null) ? aCallback : new SimpleCallback();      
            if (aPaymentList != null) {
                paymentObjList.clear();
                paymentObjList.addAll(aPaymentList);
                // Unlike show, this removes a leading CA entry whatever noCash holds, again only
                // when more than one entry is present.
                if (paymentObjList.size() > 1 && paymentObjList.get(0) != null && "CA".equals(paymentObjList.get(0).getPaymentType())) {
                    paymentObjList.remove(0);
                }
            }
            
            // The show listener sets the same text again from message once the dialog appears.
            selectPaymentTV.setText("Select form of payment");                  
            selectPaymentTV.setVisibility(View.VISIBLE);
            
            dialog.show();

            Point size = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), size);
            dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }
	
}
