package com.sellarel.jlimomapprototype.adapter.autocomplete;

/**
 * The filter of an AddressAutoCompleteAdapter: ItemFilter in its ALL mode, the only mode that adapter uses.
 */
public class AddressAutoCompleteItemFilter extends ItemFilter {

    public AddressAutoCompleteItemFilter(AddressAutoCompleteAdapter adapter) {
        super(adapter);
    }
}
