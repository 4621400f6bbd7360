/*
 * Toolbar wrapper that looks up its child views in onFinishInflate, once the XML children exist,
 * and sets the company logo and title icon there. The title setters switch between two modes. A
 * null title shows only the title icon. A non-null title hides that icon and shows the logo and
 * the translated title text. All setters use the child fields, so they must be called after
 * inflation has finished.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.IconUtils;

public class ToolbarLayout extends RelativeLayout  {
	/**
	 * Context passed to the constructor; the methods shown use getContext() instead.
	 */
	private Context context ;
	private Toolbar toolbar;
	private IconView toolbarLeftLogo;
	private  TrRobotoTextView toolbarTitle;
	private IconView toolbarTitleIcon;
	private IconView toolbarRightMenuIcon;

	
	
	
	public ToolbarLayout(Context _context) {
		super(_context);
		context = _context;		
	    // In the layout editor the constructor stops here; no setup follows it in any case.
	    if (isInEditMode()) {
	    	return;
	    }
	    
	    
	}

	public ToolbarLayout(Context _context, AttributeSet _attrib) {
		super(_context, _attrib);
		context = _context;
	    if (isInEditMode()) {
	    	return;
	    }
	}
 


	public ToolbarLayout(Context _context, AttributeSet _attrib, int defStyle)
	{
		super(_context,_attrib,defStyle);
		context = _context;
		   if (isInEditMode()) {
		    	return;
		    }
	}
	
	/**
	 * Children declared in XML are added before this callback, so findViewById finds them here;
	 * before it, every view field is null.
	 */
	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		toolbar = (Toolbar) findViewById(R.id.general_toolbar);
		
		toolbarLeftLogo = (IconView) findViewById(R.id.general_toolbar_left_logo);
		toolbarTitleIcon = (IconView) findViewById(R.id.general_toolbar_title_icon);
		
		
		toolbarTitle = (TrRobotoTextView) findViewById(R.id.general_toolbar_title);
	

		toolbarLeftLogo.setIcon("company_logo.png");
		toolbarTitleIcon.setIcon(IconUtils.loadIcon(getContext(), "company_title_icon.png"));
		// Alpha 00 makes the icon's back paint fully transparent.
		toolbarTitleIcon.setBackPaintColor(Color.parseColor("#00ffffff"));
		

	}	
	
	
	
	/**
	 * null means "branding only": the title icon is shown and the text title and left logo are
	 * hidden.
	 */
	public void setActionBarTitle(String title) {
		if (title == null) {
			toolbarTitleIcon.setVisibility(View.VISIBLE);
			toolbarTitle.setVisibility(View.GONE);
			toolbarLeftLogo.setVisibility(View.GONE);
		} else {
			toolbarTitleIcon.setVisibility(View.GONE);
			toolbarTitle.setVisibility(View.VISIBLE);
			toolbarLeftLogo.setVisibility(View.VISIBLE);

			// The text goes through the translation lookup of TrRobotoTextView.
			toolbarTitle.setTrText(title);
		}
	}
	
	
	/**
	 * Same mode switch as the single-argument form, but the title is passed as a format with
	 * arguments to setFormatTrText.
	 */
	public void setActionBarTitle(String title, Object... params) {
		if (title == null) {
			toolbarTitleIcon.setVisibility(View.VISIBLE);
			toolbarTitle.setVisibility(View.GONE);
			toolbarLeftLogo.setVisibility(View.GONE);
		} else {
			
			toolbarTitleIcon.setVisibility(View.GONE);
			toolbarTitle.setVisibility(View.VISIBLE);
			toolbarLeftLogo.setVisibility(View.VISIBLE);
			
			toolbarTitle.setFormatTrText(title, params);
			
		}
	}
	
	

	
	/**
	 * Changes only the text; null is ignored and visibility is left as it is.
	 */
	public void setToolbarTitleText(String text) {
		if (text != null) {
			toolbarTitle.setTrText(text);
		}
	}
	
	/**
	 * TextView.setTextSize(float) reads the value as scaled pixels (sp).
	 */
	public void setToolbarTitleTextSize(float dimension) {
		toolbarTitle.setTextSize(dimension);
	}


}
