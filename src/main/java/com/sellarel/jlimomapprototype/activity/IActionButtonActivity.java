package com.sellarel.jlimomapprototype.activity;

import android.view.View;
import android.widget.Button;

import com.sellarel.jlimomapprototype.view.TrButton;

/**
 * An activity that shows action buttons its fragments can add and remove.
 */
public interface IActionButtonActivity {
    public TrButton addActionButton(String text, View.OnClickListener l);
    public void removeActionButton(Button b);
    public void removeAllActionButtons();
}
