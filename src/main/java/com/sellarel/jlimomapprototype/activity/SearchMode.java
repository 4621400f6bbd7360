package com.sellarel.jlimomapprototype.activity;

/**
 * What the address search looks through: any address, airports, or the customer's recent
 * addresses.
 */
public enum SearchMode {
    ADDRESS,
    AIRPORT,
    RECENT
}
