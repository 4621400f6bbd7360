package com.sellarel.jlimomapprototype.activity.profile;

import java.util.Locale;

/**
 * Which profile screen the app uses: V1 ProfileActivity, V2 ProfileActivity2, V3
 * ProfileActivity3 (see ProfileActivityUtils).
 */
public enum ProfileActivityVersion {
    V1,
    V2,
    V3;

    /**
     * The version by its name, ignoring case and surrounding spaces ("v2" gives V2).
     *
     * @throws IllegalArgumentException for null or an unknown name
     */
    public static ProfileActivityVersion parse(String str) {
        if (str == null) {
            throw new IllegalArgumentException("No profile activity version");
        }
        return valueOf(str.trim().toUpperCase(Locale.US));
    }
}
