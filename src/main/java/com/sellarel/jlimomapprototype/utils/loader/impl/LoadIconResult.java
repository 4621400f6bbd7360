package com.sellarel.jlimomapprototype.utils.loader.impl;

import com.sellarel.jlimomapprototype.utils.loader.BatchResult;

/**
 * The outcome of a LoadIconBatch.
 */
public class LoadIconResult implements BatchResult {
}
