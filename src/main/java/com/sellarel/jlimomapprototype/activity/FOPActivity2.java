/*
 * Hosts the payments screen, where a customer lists, adds, edits, removes, defaults and picks
 * forms of payment, each step shown as a fragment in one frame layout. Launch arguments choose
 * between plain editing and picking a payment for a company account. Fragments call back through
 * IFOPActivity methods, which switch the fragments and keep the mode and the pending account in
 * fields. Server changes go through PaymentUtils or CompanyAccountUtils first, and the local
 * DbProvider copy is updated only in their success callbacks, followed by a list refresh. The card
 * scanner and the profile screen return through onActivityResult, matched by this class's own
 * request codes.
 */
package com.sellarel.jlimomapprototype.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.StringListDlg;
import com.sellarel.jlimomapprototype.fragment.AccountEditorFragment;
import com.sellarel.jlimomapprototype.fragment.AddAccountFragment;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.CCEditorFragment;
import com.sellarel.jlimomapprototype.fragment.FOPFragment;
import com.sellarel.jlimomapprototype.fragment.FOPListFragment;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.CompanyAccountUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CreditCardInfoObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.ws.obj.payment.Ws_CreditCardInfo;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_SavePaymentResult;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;

public class FOPActivity2 extends ActionBarActivity implements IFOPActivity {


    public static final String TAG = ActionBarActivity.class.getCanonicalName();
    /**
     * Each intent key is TAG plus a dotted suffix, so the caller and this class must build keys
     * from the same TAG value.
     */
    public static final String MODE = TAG +".MODE";
    public static final String ID = TAG +".ID";
    public static final String ACCT_PAYMENT_ID = TAG +".ACCT_PAYMENT_ID";
    public static final String WS_MOBILE_ACCT_JSON = TAG +".WS_MOBILE_ACCT_JSON";
    public static final String ACCT_NAME = TAG +".ACCT_NAME";

    private Toolbar toolbar;
    private ToolbarLayout toolbarLayout;

    private boolean isContinueRequestACarAfterFinish = false;

    // 1: default mode, 2: account payment selection mode
    private int currentMode = MODE_EDIT;
    /**
     * Value that onBackPressed puts back into currentMode. It is only set from the launch
     * arguments, so it holds the mode the screen was opened in, not one entered later through an
     * account check.
     */
    private int previousMode = currentMode;

    /**
     * Account whose payment is being picked. It is set when an account check passes, read by
     * selectPayment to build the account result, and cleared on every back press.
     */
    private Ws_MobileAccount tmpAcct = null;

    /**
     * Request codes are private to this activity and only compared in onActivityResult, so they
     * just need to differ from each other.
     */
    private final int CARD_IO_REQUEST_CODE = 100;
    private final int HANDLE_NO_PROFILE_ON_DEVICE_CODE = 101;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fop_v2);

        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        setActivityTitle("Payments");
        // A tap anywhere on the toolbar closes the screen directly, skipping the mode and
        // back-stack handling in onBackPressed.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle("");

        Bundle extras = getIntent().getExtras();
        currentMode = MODE_EDIT;
        // Launch options come nested in a bundle under "ARGS", not as top-level extras. With no
        // such bundle the screen stays in edit mode and the car-request flag stays false.
        if(extras !=null && extras.containsKey("ARGS")){
            Bundle args = extras.getBundle("ARGS");
            currentMode = args.getInt(MODE, MODE_EDIT);
            previousMode = currentMode;
            isContinueRequestACarAfterFinish = args.getBoolean("CONTINUE_REQUESTING_CAR_AFTER_FINISH_ACCOUNT_SELECTION", false);
            // In account-selection mode with an account name, a payment stored under that name for
            // the current customer skips the list and opens the account editor in CHECK mode.
            // Example: a name that matches a stored payment for a customer with id 42 opens the
            // editor, and the early return means no list fragment is added beneath it, so back
            // closes the activity.
            if(currentMode == MODE_SELECT_FOP_FOR_ACCOUNT && args.containsKey(ACCT_NAME)){
                String acctName = DeviceUtils.getStringFromBundle(args, ACCT_NAME, null);
                if(acctName != null){
                    setActivityTitle(acctName);
                    DbProvider db = new DbProvider(this);
                    PaymentObj pObj = null;
                    if (AppState.getCurrentProfile(this) != null
                            && AppState.getCurrentProfile(this).getCustId() > 0) {
                        pObj = db.getPaymentObjByName(AppState.getCurrentProfile(this).getCustId(),
                                acctName);
                    }
                    if(pObj != null){
                        editAccount(pObj, AccountEditorFragment.AccountEditorFragmentMode.CHECK);
                        return;
                    }

                }
            }
        }
        // Mode 2 hides the add-payment option. tmpAcct is still null at this point. A list restored
        // with the activity is kept, and as its flag is not saved it is given the mode again.
        FOPListFragment restoredList = (FOPListFragment) getSupportFragmentManager().findFragmentByTag(FOPListFragment.TAG);
        if(restoredList == null){
            startFOPListFragment(false, currentMode != MODE_SELECT_FOP_FOR_ACCOUNT, tmpAcct);
        } else {
            restoredList.setShowAddPayment(currentMode != MODE_SELECT_FOP_FOR_ACCOUNT);
        }
    }

    /**
     * Adds the list on first display; replace is used when switching an open screen to
     * account-payment selection. Both use the list tag so refreshCurrentFragment and onBackPressed
     * can find it, and neither goes on the back stack.
     */
    private void startFOPListFragment(boolean replace, boolean showAddPayment, Ws_MobileAccount acct){
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if(replace){
            t.replace(R.id.fa_frame_layout, AppFragmentFactory.getFOPListFragment(showAddPayment, acct), FOPListFragment.TAG).commit();
        } else {
            t.add(R.id.fa_frame_layout, AppFragmentFactory.getFOPListFragment(showAddPayment, acct), FOPListFragment.TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here; returning true only lets the options menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's up arrow follows the same path as the hardware back key, so mode and
            // pending account are reset too.
            onBackPressed();
        } else if (id == R.id.action_add_fop){
            startPaymentDlg(new AddPaymentDlgCallback() {
                @Override
                public void onOk() {
                    // The add item is hidden only after the user picks an option, not when the
                    // dialog is dismissed.
                    item.setVisible(false);
                }
            });
        } else{
            res = super.onOptionsItemSelected(item);
        }
        return res;

    }


    /**
     * Options are added in a fixed order and the chosen option's text picks the editor. When both
     * options are off, no dialog appears and the callback never runs. The callback runs after any
     * choice.
     */
    private void startPaymentDlg(final AddPaymentDlgCallback c){
        StringListDlg dlg = new StringListDlg(this);
        List<String> options = new ArrayList<>();
        if (AppState.getInitParameters(this).isEnableCCFOP()) {
            options.add("Credit Card");
        }
        if (AppState.getInitParameters(this).isCorpAccountsEnabled()) {
            options.add("Company Account");
        }
        if (!options.isEmpty()) {
            dlg.show(options, new StringListDlg.Callback() {
                @Override
                public void onOk(int position, String text) {
                    // Position is ignored and the label text chooses the editor, so labels here
                    // must match the strings added above. Example: with only company accounts
                    // enabled the list is just "Company Account" at position 0, and that text
                    // opens the add-account fragment.
                    switch (text) {
                        case "Credit Card":
                            openCCEditorFragment(null, true);
                            break;
                        case "Company Account":
                            openAddAccountFragment();
                            break;
                        default:
                            break;
                    }
                    if(c != null){
                        c.onOk();
                    }
                }
            });
        }
    }

    @Override
    public void addPayment(){
        startPaymentDlg(new AddPaymentDlgCallback() {
            @Override
            public void onOk() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A card.io result is used whenever the intent carries a scan result, whatever the result
        // code.
        if (requestCode == CARD_IO_REQUEST_CODE
                && data != null
                && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {

            CreditCard scanResult = data
                    .getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            Ws_CreditCardInfo cci = new Ws_CreditCardInfo();
            cci.setCvv(scanResult.cvv);
            cci.setNumber(scanResult.cardNumber);
            // Month and year are joined as plain numbers, so month 7 and year 2027 give "7/2027"
            // with no leading zero.
            cci.setExpire(scanResult.expiryMonth+"/"+scanResult.expiryYear);
            CreditCardInfoObj ccObj = new CreditCardInfoObj(cci);
            ccObj.setZipCode(scanResult.postalCode);
            List<Fragment> fList = getSupportFragmentManager().getFragments();
            // The scanned card is handed to every credit card editor the fragment manager holds,
            // not only a visible one.
            for(Fragment f : fList){
                if(f instanceof CCEditorFragment){
                    CCEditorFragment cFragment = (CCEditorFragment)f;
                    cFragment.setCreditCardInfoObj(ccObj);
                }
            }

        } else if(requestCode == HANDLE_NO_PROFILE_ON_DEVICE_CODE && resultCode == RESULT_OK){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(CCEditorFragment.TAG);
            if( fragment != null && fragment instanceof FOPFragment && fragment.isVisible()){
                ((FOPFragment)fragment).saveCurrentData();
            }
            Fragment fragment1 = getSupportFragmentManager().findFragmentByTag(AddAccountFragment.TAG);
            if( fragment1 != null && fragment1 instanceof FOPFragment && fragment1.isVisible()){
                ((FOPFragment)fragment1).saveCurrentData();
            }
        }
    }

    private void openAddAccountFragment(){
        setActivityTitle("Add Company Account");
        // The editor is added over the list rather than replacing it, and the back-stack entry
        // lets back pop it to reveal the list. The four animations cover enter, exit, pop enter
        // and pop exit.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
                .add(R.id.fa_frame_layout, AppFragmentFactory.getAddAccountFragment(), AddAccountFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void openCCEditorFragment(CreditCardInfoObj ccObj, boolean createNew){
        setActivityTitle("Add Credit Card");
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
                .add(R.id.fa_frame_layout, AppFragmentFactory.getCCEditorFragment(ccObj, createNew), CCEditorFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void startCardIOActivity() {
        Intent scanIntent = new Intent(getApplicationContext(), CardIOActivity.class);

        // Expiry, CVV and postal code are all requested, so the scan result can fill every field
        // that onActivityResult copies, with the postal code used as the zip code.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);

        startActivityForResult(scanIntent, CARD_IO_REQUEST_CODE);
    }

    @Override
    public void setPaymentDefault(final PaymentObj pObj, boolean isDefault) {
        // Type "CH" marks a company account, which is identified by its display string through the
        // company account service. Every other type is a stored payment identified by its sequence
        // number.
        if (!pObj.getPaymentType().equals("CH")) {
            Ws_Payment payment = new Ws_Payment();
            payment.setSeq((int) pObj.getFopSeqNum());
            payment.setType(pObj.getPaymentType());
            payment.setIsDefault(isDefault);
            PaymentUtils.savePayment(this, AppState.getCurrentProfile(this).getCustId(),
                    payment, new PaymentUtils.SavePaymentCallback() {
                        @Override
                        public void onSuccess(Ws_SavePaymentResult res) {
                            DbProvider db = new DbProvider(FOPActivity2.this);
                            // The local default changes only after the server accepts it, so a
                            // failed call leaves the device copy as it was and just shows the
                            // error.
                            db.setDefaultPayment(AppState.getCurrentProfile(FOPActivity2.this).getCustId(), (int) pObj.getFopSeqNum());
                            refreshCurrentFragment();
                        }

                        @Override
                        public void onError(String msg) {
                            new MessageDlg(FOPActivity2.this).show("Error", "Can't set payment as default " + msg);
                        }
                    });
        } else {
            Ws_MobileAccount acct = new Ws_MobileAccount();
            acct.setDefault(isDefault);
            acct.setAccountDispId(pObj.getDisplayStr());
            acct.setCompId(AppState.getCurrentProfile(this).getCompId());
            // The account is sent with an empty requirement list; only the default flag, display
            // id and company id are set.
            acct.setReqs(new ArrayList<>());
            CompanyAccountUtils.editCompanyAccount(this,
                    AppState.getCurrentProfile(this).getCustId(), acct, new CompanyAccountUtils.EditCompanyAccountCallback() {
                        @Override
                        public void onSuccess() {
                            DbProvider db = new DbProvider(FOPActivity2.this);
                            db.setDefaultPayment(AppState.getCurrentProfile(FOPActivity2.this).getCustId(), pObj.getDisplayStr());
                            refreshCurrentFragment();
                        }

                        @Override
                        public void onError(String msg) {
                            new MessageDlg(FOPActivity2.this).show("Error", "Can't set payment as default " + msg);
                        }
                    });
        }
    }

    /**
     * The list is refreshed whenever it exists, even when covered by an editor, so it is current
     * once the editor is popped. The card editor is refreshed only while visible.
     */
    private void refreshCurrentFragment(){
        FOPListFragment flFragment = (FOPListFragment)getSupportFragmentManager().findFragmentByTag(FOPListFragment.TAG);
        if( flFragment != null){
            flFragment.refresh();
        }
        CCEditorFragment ccEditorFragment = (CCEditorFragment)getSupportFragmentManager().findFragmentByTag(CCEditorFragment.TAG);
        if( ccEditorFragment != null && ccEditorFragment.isVisible()){
            ccEditorFragment.refresh();
        }
    }

    @Override
    public void removePayment(final PaymentObj pObj) {
        // Same split as setPaymentDefault: the server removal must succeed before the local row,
        // found by the payment's local id, is deleted.
        if (!pObj.getPaymentType().equals("CH")) {
            PaymentUtils.removePayment(this, AppState.getCurrentProfile(this).getCustId(),
                    (int) pObj.getFopSeqNum(), new PaymentUtils.RemovePaymentCallback() {
                        @Override
                        public void onSuccess() {
                            DbProvider db = new DbProvider(FOPActivity2.this);
                            db.removePayment(pObj.getId());
                            refreshCurrentFragment();
                        }

                        @Override
                        public void onError(String msg) {
                            new MessageDlg(FOPActivity2.this).show("Error", "Can't remove payment" + msg);
                        }
                    });
        } else {
            CompanyAccountUtils.removeCompayAccount(this, AppState.getCurrentProfile(this).getCompId(),
                    AppState.getCurrentProfile(this).getCustId(),
                    pObj.getDisplayStr(), new CompanyAccountUtils.RemoveCompanyAccountCallback() {
                        @Override
                        public void onSuccess() {
                            DbProvider db = new DbProvider(FOPActivity2.this);
                            db.removePayment(pObj.getId());
                            refreshCurrentFragment();
                        }

                        @Override
                        public void onError(String msg) {
                            new MessageDlg(FOPActivity2.this).show("Error",
                                    "Can't remove payment" + msg);
                        }
                    });
        }
    }

    @Override
    public int getCurrentMode(){
        return currentMode;
    }

    @Override
    public void selectPayment(PaymentObj paymentObj){
        Intent i = new Intent();

        // An account result needs both selection mode and a pending account. Opened in selection
        // mode without an account check, tmpAcct is null and only the plain payment id is returned
        // under ID.
        if(currentMode == MODE_SELECT_FOP_FOR_ACCOUNT && tmpAcct != null){
            i.putExtra(ACCT_PAYMENT_ID, paymentObj.getId());
            i.putExtra(WS_MOBILE_ACCT_JSON, GsonUtils.toJson(tmpAcct));
        } else {
            i.putExtra(ID, paymentObj.getId());
        }

        // The car-request flag from the launch arguments is passed back only when true, so a
        // caller that checks for the key sees it only then.
        if(isContinueRequestACarAfterFinish){
            i.putExtra("CONTINUE_REQUESTING_CAR_AFTER_FINISH_ACCOUNT_SELECTION", isContinueRequestACarAfterFinish);
        }

        // RESULT_OK plus finish hands the chosen payment to the calling activity; nothing is saved
        // here.
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back always discards a pending account and returns to the launch mode, even when the
        // activity is about to close.
        currentMode = previousMode;
        tmpAcct = null;
        FOPListFragment flFragment = (FOPListFragment)getSupportFragmentManager().findFragmentByTag(FOPListFragment.TAG);
        // With the list on screen, default handling pops the top back-stack entry, such as an
        // editor added over the list, or closes the activity when nothing is stacked. With no
        // visible list, as when the editor opened straight from onCreate, the activity closes.
        if(flFragment != null && flFragment.isVisible()){
            super.onBackPressed();
            setActivityTitle("Payments");
        } else {
            finish();
        }

    }

    @Override
    public void onBackPressed(boolean refresh){
        onBackPressed();
        // The refresh runs after going back so the revealed list shows the change just saved.
        if(refresh){
            refreshCurrentFragment();
        }
    }

    @Override
    public void editAccount(PaymentObj pObj, AccountEditorFragment.AccountEditorFragmentMode mode) {
        // A payment with no display string cannot be titled or edited, so the call does nothing.
        if(pObj == null || pObj.getDisplayStr() == null){
            return;
        }
        setActivityTitle(pObj.getDisplayStr());
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
                .add(R.id.fa_frame_layout, AppFragmentFactory.getAccountEditorFragment(pObj, accountEditorFragmentListener, mode), AccountEditorFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private AccountEditorFragment.AccountEditorFragmentListener accountEditorFragmentListener =
            new AccountEditorFragment.AccountEditorFragmentListener() {

                @Override
                public void onSaveButtonPressed(Ws_MobileAccount acct,
                                                AccountEditorFragment.AccountEditorFragmentMode mode) {
                    switch (mode) {
                        // CHECK means the account details were confirmed, so the screen turns into
                        // picking a payment for that account. The list is replaced and shown
                        // without the add-payment option.
                        case CHECK:
                            tmpAcct = acct;
                            currentMode = MODE_SELECT_FOP_FOR_ACCOUNT;
                            startFOPListFragment(true, false, tmpAcct);
                            break;
                        case EDIT:
                            // EDIT saves to the server and goes back with a refresh only on
                            // success; on failure the editor stays open with an error dialog.
                            CompanyAccountUtils.editCompanyAccount(FOPActivity2.this,
                                    AppState.getCurrentProfile(FOPActivity2.this).getCustId(), acct,
                                    new CompanyAccountUtils.EditCompanyAccountCallback() {
                                        @Override
                                        public void onSuccess() {
                                            onBackPressed(true);
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            new MessageDlg(FOPActivity2.this).show("Error",
                                                    "Can not save account details");
                                        }
                                    });
                            break;
                        default:
                            break;
                    }
                }
            };


    @Override
    public void checkAccountReqAndFop(PaymentObj pObj){
        Ws_MobileAccount acct = null;
        try {
            acct = GsonUtils.fromJson(pObj.getJsonObj(), Ws_MobileAccount.class);
        } catch (Exception e){
            e.printStackTrace();
        }
        if(acct != null){
            if(acct.getReqs() != null && !acct.getReqs().isEmpty()){
                editAccount(pObj, AccountEditorFragment.AccountEditorFragmentMode.CHECK);
            } else {
                tmpAcct = acct;
                currentMode = MODE_SELECT_FOP_FOR_ACCOUNT;
                startFOPListFragment(true, false, tmpAcct);
            }
        } else {
            Logger.print(TAG, "Unknown fop nothing to do");
        }


    }

    @Override
    public void setActivityTitle(String title){
        // A null title is shown as an empty string.
        toolbarLayout.setActionBarTitle(title == null ? "" : title);
    }


    @Override
    public void onSaveInstanceState(Bundle state){
        // Only the default state is saved; currentMode, previousMode and tmpAcct are not, so a
        // recreated activity takes its mode from the launch arguments in onCreate again.
        Logger.print(TAG, "onSaveInstanceState was called");
        super.onSaveInstanceState(state);
    }

    @Override
    public void handleNoProfileOnDevice() {
        MessageDlg dlg = new MessageDlg(this);
        dlg.show("Warning", Html.fromHtml("You are not registered user for this application. Would you like to logging or create new profile?"),
                "Login or create profile", new MessageDlg.Callback() {
                    @Override
                    public void onOk() {
                        // The flag marks the profile screen as opened to check for a profile. Its
                        // result comes back under HANDLE_NO_PROFILE_ON_DEVICE_CODE, and
                        // onActivityResult then retries the pending save.
                        Bundle args = new Bundle();
                        args.putBoolean(ProfileActivityUtils.CHECK_PROFILE_CALLER, true);
                        ActivityUtils.startActivity(FOPActivity2.this,
                                ProfileActivityUtils.getProfileActivityClass(), args, true,
                                HANDLE_NO_PROFILE_ON_DEVICE_CODE);
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
    }


    /**
     * Run by startPaymentDlg after the user picks any option in the add-payment dialog.
     */
    public interface AddPaymentDlgCallback {

        void onOk();


    }
}
