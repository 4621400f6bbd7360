package com.sellarel.jlimomapprototype.utils.loader;

public enum BatchStatus {
	/**
	 * Not started yet.
	 */
	IDLE,
	RUNNING
}
