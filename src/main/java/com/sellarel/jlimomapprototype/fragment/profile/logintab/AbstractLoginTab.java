/*
 * Base Android layout for login tabs that captures the hosting activity as its profile and
 * progress callbacks. Each constructor chains to the matching LinearLayout constructor and then
 * runs init, which checks the Context and keeps it for each of the two interfaces it implements.
 * Subclasses reach those hosts through the protected getters, and the public setters can replace
 * them later. The tab returns itself as its view and also stores a touch listener and a lock flag.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;

import java.util.List;

public abstract class AbstractLoginTab extends LinearLayout implements LoginTab
{
    /**
     * One shared no-op listener, used when none is set and again when null is passed to
     * setOnViewTouchedListener, so the listener field is never null.
     */
    private static final OnViewTouchedListener DEFAULT_ON_VIEW_TOUCHED_LISTENER = new SimpleOnViewTouchedListener();
    private OnViewTouchedListener onViewTouchedListener = DEFAULT_ON_VIEW_TOUCHED_LISTENER;
    /**
     * Starts true and is overwritten by each lockView call.
     */
    private boolean locked = true;
    private IProfileActivity profileActivity;
    private IProgressActivity progressActivity;

    public AbstractLoginTab(Context context)
    {
        super(context);
        init();
    }

    public AbstractLoginTab(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public AbstractLoginTab(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the superclass constructor, so getContext() is already set. A Context that
     * implements neither interface leaves the matching field null until a setter assigns one.
     */
    private void init()
    {

        if(getContext() instanceof IProfileActivity)
        {
            profileActivity = (IProfileActivity)getContext();
        }

        if(getContext() instanceof IProgressActivity)
        {
            progressActivity = (IProgressActivity)getContext();
        }

    }

    @Override
    public View getView()
    {
        return this;
    }

    protected void hideKeyboard(List<View> viewList)
    {
    }

    protected IProfileActivity getProfileActivity()
    {
        return profileActivity;
    }

    protected IProgressActivity getProgressActivity()
    {
        return progressActivity;
    }

    public void setProfileActivity(IProfileActivity activity)
    {
        this.profileActivity = activity;
    }

    public void setProgressActivity(IProgressActivity activity)
    {
        this.progressActivity = activity;
    }

    @Override
    public void lockView(boolean lock)
    {
        this.locked = lock;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnViewTouchedListener(OnViewTouchedListener listener)
    {
        this.onViewTouchedListener = listener == null ? DEFAULT_ON_VIEW_TOUCHED_LISTENER : listener;
    }

    public static class SimpleOnViewTouchedListener implements OnViewTouchedListener
    {

        @Override
        public void onViewTouched(LoginTab loginTab, boolean isTouched)
        {
        }
    }
}
