/*
 * Shows a settings screen with three sections: a language picker, customer affiliate preferences
 * and a charge-account switch. onCreate binds the views and listeners and, when the init
 * parameters enable affiliate usage and a profile with a positive customer id exists, loads
 * affiliate preferences from the server. Edits the affiliate view reports through its callback are
 * sent back with SaveCustAffPrefOnServer. onResume runs after onCreate, so the spinner and
 * charge-account views it uses are already bound; each resume rebuilds the language list and
 * re-derives the charge-account state.
 */
package com.sellarel.jlimomapprototype.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.LangListAdapter;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.CheckCompanyAccountDlg;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.CustAffiliatePrefUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.AffiliateLinearLayoutView;
import com.sellarel.jlimomapprototype.view.IconButton;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.ws.obj.Ws_Language;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPref;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPrefItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as the affiliate view's callback, so affiliate list edits arrive in
 * onAffiliateListChanged.
 */
public class SettingsActivity extends ActionBarActivity implements AffiliateLinearLayoutView.AffiliateLinearLayoutCallback {
    public static final String TAG = SettingsActivity.class.getCanonicalName();

    private AffiliateLinearLayoutView affiliateLayoutView;
    private ToolbarLayout toolbarLayout;
    private Toolbar toolbar;

    private IconButton toolbarBackButton;

    private Spinner languageSpinner;
    /**
     * Rebuilt on every onResume with English at index 0, so spinner positions map directly to this
     * list's indexes.
     */
    private List<Ws_Language> langList;

    private LinearLayout chargeAccountContainer;
    private RelativeLayout chargeAccountDetails;
    private Switch chargeAccountSwitch;
    private TextView chargeAccountAccountIdTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);

        // The toolbar layout draws its own title, which is why the action bar's built-in title is
        // hidden and cleared below.
        toolbarLayout.setActionBarTitle("Settings");

        // A tap anywhere on the toolbar closes the screen, in addition to the home arrow handled
        // in onOptionsItemSelected.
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
        // The up indicator is the back icon; pressing it reaches onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle("");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        languageSpinner = (Spinner) findViewById(R.id.activity_setting_lang_spinner);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the current list are ignored rather than indexed, so a stale
                // position after the list is rebuilt cannot throw.
                if (langList != null && position < langList.size()) {
                    Ws_Language lang = langList.get(position);
                    TranslationManager trManager = TranslatorFactory.getTranslationManager(SettingsActivity.this);
                    // Selections made from code in onResume arrive here the same way as a user's
                    // pick, so restoring the saved language also writes it back to the translation
                    // manager.
                    trManager.setCurrentLanguage(lang.getCode());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        affiliateLayoutView = (AffiliateLinearLayoutView)findViewById(R.id.affiliate_layout_view);
        affiliateLayoutView.setAffiliateLinearLayoutCallback(this);
        if(AppState.getInitParameters(this).isShowMobileAffiliateUsage()) {
            affiliateLayoutView.setVisibility(View.VISIBLE);
            // getCustAffPrefFromServer reads the profile's customer id, so it is only called once
            // a profile with custId > 0 is known to exist; otherwise the view shows its no-profile
            // message.
            if(AppState.getCurrentProfile(this) !=null && AppState.getCurrentProfile(this).getCustId()>0) {
                getCustAffPrefFromServer();
            }else{
                affiliateLayoutView.showNoProfileMessage();
            }
        }else{
            affiliateLayoutView.setVisibility(View.GONE);
        }


        chargeAccountContainer = (LinearLayout) findViewById(R.id.activity_setting_charge_account_ll);
        chargeAccountDetails = (RelativeLayout) findViewById(R.id.activity_setting_charge_account_details);
        chargeAccountSwitch = (Switch) findViewById(R.id.activity_setting_charge_account_user_switch);
        chargeAccountAccountIdTv = (TextView) findViewById(R.id.activity_setting_charge_account_account_id_tv);

        chargeAccountSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }


    private void initChargeAccountViews() {
        // The charge-account section appears only when the init parameters say isLegend and there
        // is no profile or the profile has no customer id (custId <= 0).
        if(AppState.getInitParameters(this).isLegend()){
            if(AppState.getCurrentProfile(this) == null || AppState.getCurrentProfile(this).getCustId()<=0) {
                chargeAccountContainer.setVisibility(View.VISIBLE);
                // A valid stored account turns the switch on. Because the listener is already
                // attached in onCreate, a change in checked state runs onCheckedChanged, which
                // fills in the account id without opening the dialog.
                PaymentUtils.AccountHolder accountHolder = DeviceUtils.getAccount(this);
                if(accountHolder.isValid()){
                    chargeAccountSwitch.setChecked(true);
                }else{
                    // If the switch was on, turning it off here runs the unchecked branch of the
                    // listener, which hides the details and overwrites the stored account with an
                    // empty holder.
                    chargeAccountSwitch.setChecked(false);
                }
            }else{
                chargeAccountContainer.setVisibility(View.GONE);
            }
        }else{
            chargeAccountContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Drives the charge-account details from the switch state. Checking it shows a stored valid
     * account, or else asks for one through the company-account dialog. Unchecking hides the
     * details and stores an empty account.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                PaymentUtils.AccountHolder accountHolder = DeviceUtils.getAccount(SettingsActivity.this);
                if (accountHolder.isValid()) {
                    chargeAccountAccountIdTv.setText(accountHolder.accountId);
                    chargeAccountDetails.setVisibility(View.VISIBLE);
                } else {
                    //show dialog for company account input
                    CheckCompanyAccountDlg dialog = new CheckCompanyAccountDlg(SettingsActivity.this);
                    dialog.show(new CheckCompanyAccountDlg.Callback() {
                        @Override
                        public void onOk(PaymentUtils.AccountHolder accountHolder) {
                            if (accountHolder.isValid()) {
                                // The account is persisted before the details are shown, so the
                                // next initChargeAccountViews finds it valid and keeps the switch
                                // on.
                                DeviceUtils.setAccount(SettingsActivity.this, accountHolder);
                                chargeAccountAccountIdTv.setText(accountHolder.accountId);
                                chargeAccountDetails.setVisibility(View.VISIBLE);
                            } else {
                                if(SettingsActivity.this !=null) {
                                    ToastUtils.showError(SettingsActivity.this, "Invalid account", Toast.LENGTH_SHORT);
                                }
                                // Unchecking here re-enters this listener with isChecked false,
                                // which hides the details and stores an empty account, so a
                                // rejected entry leaves nothing saved.
                                chargeAccountSwitch.setChecked(false);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            if(SettingsActivity.this !=null) {
                                ToastUtils.showError(SettingsActivity.this, "Error", Toast.LENGTH_SHORT);
                            }
                            // A dialog error takes the same reset path as an invalid account: the
                            // switch goes off and the unchecked branch clears the stored account.
                            chargeAccountSwitch.setChecked(false);
                        }
                    });

                }
            } else {
                chargeAccountDetails.setVisibility(View.GONE);
                // Storing a new, empty AccountHolder replaces any account saved earlier.
                DeviceUtils.setAccount(SettingsActivity.this, new PaymentUtils.AccountHolder());
            }

        }

    };




    /**
     * Requests the affiliate preferences for the current profile's customer id and, on success,
     * hands the affiliate items to the affiliate view for display.
     */
    private void getCustAffPrefFromServer() {
        try {
            CustAffiliatePrefUtils.getCustAffPrefByCustId(SettingsActivity.this, AppState.getCurrentProfile(SettingsActivity.this).getCustId(), new CustAffiliatePrefUtils.CustAffPrefCallback() {
                @Override
                public void onSuccess(Ws_CustAffPref custAffPref) {
                    affiliateLayoutView.setAffiliates(custAffPref.getAffiliateCustPrefItems());
                }

                @Override
                public void onError(String msg) {
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }



    /**
     * Sends the full affiliate preference list from the view to the server under the current
     * profile's customer id.
     */
    private void SaveCustAffPrefOnServer(List<Ws_CustAffPrefItem> affiliateCustPrefItems) {
        try {
            CustAffiliatePrefUtils.SaveCustAffPrefByCustId(SettingsActivity.this, AppState.getCurrentProfile(SettingsActivity.this).getCustId(), affiliateCustPrefItems, new CustAffiliatePrefUtils.SaveCustAffPrefCallback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(String msg) {
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        DbProvider db = new DbProvider(this);

        // Reading the database on every resume picks up languages stored while the screen was in
        // the background.
        langList = db.getLanguageList();
        if (langList == null) {
            // A null result becomes an empty list, so the spinner still offers English alone.
            langList = new ArrayList<Ws_Language>();
        }

        if (langList != null) {
            Ws_Language lang = new Ws_Language();
            lang.setCode("EN");
            lang.setName("English");
            lang.setVersion(0);
            // English is not taken from the database but prepended here. For example, a stored
            // list [FR, DE] becomes [EN, FR, DE].
            langList.add(0, lang);

            languageSpinner.setAdapter(new LangListAdapter(this, langList));
        }

        String currentLang = AppState.getCurrentLangCode(this);
        // The first entry whose code equals the saved code is selected. With [EN, FR, DE] and
        // saved code "DE" the spinner moves to index 2. A null or empty saved code skips the
        // search.
        if (currentLang != null && !currentLang.isEmpty()) {
            for (int i = 0; i < langList.size(); i++) {
                if (langList.get(i) != null && langList.get(i).getCode() != null && langList.get(i).getCode().equals(currentLang)) {
                    languageSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Runs after the language setup on every resume, so the charge-account section follows
        // changes to the profile or stored account made elsewhere.
        initChargeAccountViews();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onAffiliateListChanged(List<Ws_CustAffPrefItem> affiliateCustPrefItems) {
        SaveCustAffPrefOnServer(affiliateCustPrefItems);
    }
}
