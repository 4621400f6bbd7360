/*
 * WebView subclass that holds a PageRenderedListener. Each constructor installs a no-op listener,
 * and the setter maps null back to a fresh no-op one, so the field is never null once a
 * constructor has run.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Timer;

public class TestWebView extends WebView {

	public static final String TAG = TestWebView.class.getCanonicalName();

	/**
	 * Set in every constructor and replaced only through setPageRendredListener.
	 */
	private PageRenderedListener pageRenderedListener;


    
	public TestWebView(Context context) {
		super(context);
		 pageRenderedListener = new SimplePageRenderedListener();
		 
	}

	public TestWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 pageRenderedListener = new SimplePageRenderedListener();
	}
	
	

	public TestWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		 pageRenderedListener = new SimplePageRenderedListener();
		
	}
	
	/**
	 * Callback meant to signal that a loaded page has been drawn.
	 */
	public static interface PageRenderedListener {
		public void onPageRendered();
	}
	
	/**
	 * No-op default, so code that holds a listener needs no null check.
	 */
	public static class SimplePageRenderedListener implements PageRenderedListener {
		public void onPageRendered() {}
	}
	
	/**
	 * Passing null puts back a new no-op listener rather than storing null.
	 */
	public void setPageRendredListener(PageRenderedListener listener) {
		this.pageRenderedListener = (listener != null) ? listener : new SimplePageRenderedListener();
	}
	
	 private Timer pageVisibleTimer;
	 private boolean isPageVisibleTimer = false;
	  private final long PAGE_VISIBLE_DELAY = 300;
    
}
