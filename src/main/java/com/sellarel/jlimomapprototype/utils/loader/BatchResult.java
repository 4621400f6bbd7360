package com.sellarel.jlimomapprototype.utils.loader;

/**
 * Marker for the outcome of a Batch; each kind of batch has its own.
 */
public interface BatchResult {
}
