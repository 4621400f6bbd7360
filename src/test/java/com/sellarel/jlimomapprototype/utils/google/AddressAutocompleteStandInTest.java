/*
 * Checks that AddressAutocomplete, built on the inherited app context, turns part of a street name
 * into a list of place results, each with a full address and a place id.
 */
package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressAutocompleteStandInTest extends GoogleStandInTestBase {

    /** Part of a street lists the places on it, with the place ids Place Details takes. */
    @Test
    public void partOfAStreetListsMatchingPlaces() throws Exception {
        List<AddressAutocomplete.GooglePlaceResult> found = new AddressAutocomplete(app).autocomplete("42nd");

        // Exactly two matches are expected for "42nd", in this order.
        assertEquals(2, found.size());
        assertEquals("89 East 42nd Street, New York, NY 10017, USA", found.get(0).address);
        // The place id is checked only on the first result.
        assertEquals("nyc-p02", found.get(0).googlePlaceId);
        assertEquals("405 East 42nd Street, New York, NY 10017, USA", found.get(1).address);
    }
}
