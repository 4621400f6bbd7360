/*
 * Declares an empty result item type with no fields or behavior.
 */
package com.sellarel.jlimomapprototype.view.addressbar.model;

public class LSAutoCompleteResultItem {
}
