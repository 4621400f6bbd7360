package com.sellarel.jlimomapprototype;

/**
 * An object that holds resources (bitmaps, child views) and can release them when it is no longer shown.
 */
public interface IRecyclable {
    public void recycle();
}
