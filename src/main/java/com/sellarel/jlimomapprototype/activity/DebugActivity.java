/*
 * Shows a debug screen that lists every ".log" file under the app's private "log" folder, newest
 * first, and lets the user view, delete or share each one. A switch saves whether logging to file
 * is on through DeviceUtils, and a second switch decides whether a file is zipped before sharing.
 * LogFilesAdapter reports item actions back through onClickLogItemCallback, which deletes, shares
 * or opens a file. Opening a file reads it into a card that slides in over a dimming mask, and the
 * close button reverses that fade. The mask's alpha and the two card animations are shared between
 * showDisplayCard and hideDisplayCard.
 */
package com.sellarel.jlimomapprototype.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.LogFilesAdapter;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.CompressUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.OnAnimationEndListener;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DebugActivity extends ActionBarActivity {
    private String TAG = DebugActivity.class.getCanonicalName();
    private Toolbar toolbar;
    private ToolbarLayout toolbarLayout;
    private SwitchCompat enableFileLogging;
    private SwitchCompat zipFilesWhenSend;
    private ListView fileList;
    private LogFilesAdapter adapter;
    private CardView displayLogCardView;
    private RelativeLayout interrupterRelativeLayout;
    private TextView cardViewTextField;
    private Animation showAnimation;
    private Animation hideAnimation;
    private TextView cardViewFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        // The toolbar is looked up inside ToolbarLayout rather than on the activity, so the id
        // only has to be unique within that layout.
        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        this.toolbarLayout.setActionBarTitle("Debug options");
        // A tap anywhere on the toolbar closes the screen, separately from the up arrow, which
        // onOptionsItemSelected handles.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugActivity.this.finish();
            }
        });


        // The toolbar must be set as the support action bar before getSupportActionBar returns it
        // for the display flags below.
        setSupportActionBar(toolbar);
        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false); // disable the default title element here
        ab.setDisplayHomeAsUpEnabled(true); // set the left caret
        ab.setDisplayShowHomeEnabled(false); // hide the home icon
        ab.setDisplayUseLogoEnabled(false); // remove the icon
        ab.setDisplayShowCustomEnabled(true); // enable overriding the default toolbar layout

        ab.setHomeAsUpIndicator(R.drawable.ic_back);

        setTitle("");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        init();
    }

    private void init() {
        // The views are looked up after setContentView in onCreate, so init must not run earlier.
        this.enableFileLogging = (SwitchCompat) findViewById(R.id.debug_activity_write_logs_to_file_switchcompat);
        this.zipFilesWhenSend = (SwitchCompat) findViewById(R.id.debug_activity_zip_files_when_send);
        this.fileList = (ListView) findViewById(R.id.debug_activity_files_list_view);
        // The listener is attached before setChecked, so restoring a stored true value fires it
        // once and writes the same value back; a stored false causes no callback because the state
        // does not change.
        this.enableFileLogging.setOnCheckedChangeListener(onCheckedChangeListener);
        this.enableFileLogging.setChecked(DeviceUtils.isWriteLogToFile(this));

        this.displayLogCardView = (CardView) findViewById(R.id.display_log_file_card_view);
        this.displayLogCardView.setVisibility(View.GONE);
        // Returning true consumes every touch on the card, so taps on the card never reach the
        // list underneath it.
        this.displayLogCardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        cardViewTextField = (TextView) findViewById(R.id.card_view_debug_activity_text_view);
        cardViewFileName = (TextView) findViewById(R.id.card_view_file_name_debug_activity);
        // Fills the card with "Text " plus 300 more " Text" words until showDisplayCard replaces
        // it with the contents of a file.
        String s = "Text ";
        for (int i = 0; i < 300; i++) {
            s += " Text";
        }
        cardViewTextField.setText(s);
        this.showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_log_card_animation);
        this.hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_log_card_animation);

        ImageButton closeCardButton = (ImageButton) findViewById(R.id.close_card_button_debug_activity);
        closeCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDisplayCard();
            }
        });

        interrupterRelativeLayout = (RelativeLayout) findViewById(R.id.interrupter_relative_layout);
        // The mask starts opaque white at full alpha; showDisplayCard later fades it to 0.6 over a
        // black parent to darken the screen.
        interrupterRelativeLayout.setBackgroundColor(Color.WHITE);

        updateListViewInfo();
    }

    /**
     * The listener is a field initialized when the instance is built, so it already exists when
     * init attaches it in onCreate.
     */
    private SwitchCompat.OnCheckedChangeListener onCheckedChangeListener = new SwitchCompat.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.debug_activity_write_logs_to_file_switchcompat: {
                    DeviceUtils.setWriteLogToFile(DebugActivity.this, isChecked);
                    break;
                }
                case R.id.debug_activity_zip_files_when_send: {

                    break;
                }
            }
        }
    };

    /**
     * The list and adapter are rebuilt from disk on every call, so the list reflects deletions
     * without the adapter tracking removed items.
     */
    private void updateListViewInfo() {
        ArrayList<File> listOfFiles = getListFiles(new File(getFilesDir() + "/log/"));
        Collections.sort(listOfFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Comparing rhs to lhs sorts in descending order of modification time, so a file
                // changed at 200 ms comes before one changed at 100 ms.
                return new Date(rhs.lastModified()).compareTo(new Date(lhs.lastModified()));
            }
        });
        this.adapter = new LogFilesAdapter(this, R.layout.log_file_item_view, listOfFiles);
        this.adapter.setLogFileAdapterCallback(onClickLogItemCallback);
        this.fileList.setAdapter(adapter);
    }

    private LogFilesAdapter.LogFilesAdapterCallback onClickLogItemCallback = new LogFilesAdapter.LogFilesAdapterCallback() {
        @Override
        public void removeLogFile(File file) {
            // The list is reloaded whether or not the delete succeeded, so a file that could not
            // be removed simply stays listed.
            file.delete();
            updateListViewInfo();
        }

        @Override
        public void sendLogFile(File file) {
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            File fileToSend;
            // The zip name keeps the text before the first dot, so "session.1.log" is shared as
            // "session.zip".
            if (zipFilesWhenSend.isChecked()) {
                try {
                    fileToSend = CompressUtils.zip(new String[]{file.getName()}, file.getName().split("\\.")[0] + ".zip", true);
                } catch (Exception e) {
                    e.printStackTrace();
                    fileToSend = null;
                }
            } else {
                fileToSend = file;
            }
            // A failed zip leaves fileToSend null, and then nothing is shared and only a log line
            // is written.
            if (fileToSend == null) {
                com.sellarel.jlimomapprototype.utils.Logger.print(TAG, "can not create output file");
            } else {
                // The authority string must match a FileProvider declared for the app, and the
                // file must lie in a path that provider exposes, or getUriForFile throws.
                final Uri uri = FileProvider.getUriForFile(DebugActivity.this, "com.sellarel.jlimomapprototype.fileprovider", fileToSend);
                if (uri != null) {
                    sendIntent.setType(getContentResolver().getType(uri));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Read access is granted to each package that can handle this send intent, so
                    // whichever app the user picks in the chooser can open the content URI.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        /*
                         * grant permission to all application that wants to read file with URI
                         */
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(Intent.createChooser(sendIntent, "Share file"));
                }
            }
        }

        @Override
        public void openLogFile(File file) {
            showDisplayCard(file);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and is treated like
            // the back button.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showMsg(String title, String message) {
        // A null or whitespace-only message shows nothing, and a missing or empty title falls back
        // to "Error".
        if( message==null || message.trim().isEmpty() ) return;
        if( title==null || title.isEmpty() )
            new MessageDlg(this).show( "Error", message);
        else
            new MessageDlg(this).show( title, message);
    }

    /**
     * Searches subfolders recursively and keeps only names ending in ".log". listFiles gives null
     * when the folder is missing or unreadable, which results in an empty list.
     */
    private ArrayList<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (file.getName().endsWith(".log")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    private void hideDisplayCard() {
        // The listener is replaced on each call because the same Animation object is reused; the
        // card is only hidden with GONE after the slide-out has finished, so it stays visible
        // while it animates.
        this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                displayLogCardView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ((RelativeLayout) this.interrupterRelativeLayout.getParent()).setBackgroundColor(Color.parseColor("#FFFFFF"));
        // The mask fades back to full alpha over a white parent, so the screen appears at normal
        // brightness again.
        setAlphaWithAnimation(1F, null);
        this.displayLogCardView.startAnimation(hideAnimation);
    }

    private void showDisplayCard(File file) {
        // The card becomes visible when the slide-in starts, because it was left GONE by init or
        // by the last hide.
        this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                displayLogCardView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ((RelativeLayout) this.interrupterRelativeLayout.getParent()).setBackgroundColor(Color.parseColor("#000000"));
        // At 0.6 alpha the white mask lets 40% of the black parent show through, which greys out
        // the list behind the card.
        setAlphaWithAnimation(0.6F, null);
        // The file is read on the calling thread before the animation starts, so a large file
        // delays the card appearing.
        this.cardViewTextField.setText(readFormFile(file));
        this.cardViewFileName.setText(file.getName());
        this.displayLogCardView.startAnimation(showAnimation);
    }

    /**
     * Animates only the mask view's alpha, over 300 ms, starting from its current value, so a call
     * made during a fade continues from wherever that fade reached.
     */
    public void setAlphaWithAnimation(float alpha, final OnAnimationEndListener listener) {
        ValueAnimator va = new ObjectAnimator();
        // Here we create an animator between current alpha of the mask and the final alpha expected
        va = ObjectAnimator.ofFloat(this.interrupterRelativeLayout.getAlpha(), alpha);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animation is running each frame and we are applying the new alpha value to the mask
                interrupterRelativeLayout.setAlpha((float) animation.getAnimatedValue());
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            // A cancelled fade also reports to the listener, so a caller waiting for the fade is
            // notified even when the fade is cut short.
            @Override
            public void onAnimationCancel(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    ProgressDialog progress;

    /**
     * Reads the whole file line by line and ends each line with '\n', so a file without a final
     * newline gains one. On an IOException the text read so far is returned.
     */
    private String readFormFile(File file) {
        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Loading log file...");
        progress.setCancelable(false);
        // The dialog is shown and dismissed within this same call on the calling thread.
        progress.show();
        StringBuilder text = new StringBuilder();
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        progress.dismiss();
        return text.toString();
    }
}
