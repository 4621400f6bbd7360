/*
 * Contract for a gratuity picker that is configured with options, a value and a listener, and
 * reports each chosen gratuity through GratuityValueChangeListener.
 */
package com.sellarel.jlimomapprototype.view;

public interface IGratuityView {

    interface GratuityValueChangeListener {
        void onGratuityValueChange(int gratuity);
    }




    void setVisibility(int visibility);


    void setUpUIelementsValueandCallback(boolean isEnableChangeGratuity, int[] values, int gratuity, GratuityValueChangeListener listener);
}
