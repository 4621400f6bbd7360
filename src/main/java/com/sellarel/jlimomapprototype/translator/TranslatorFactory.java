package com.sellarel.jlimomapprototype.translator;

import android.content.Context;

import com.sellarel.jlimomapprototype.translator.impl.TranslationManagerImpl;

public class TranslatorFactory {

    private TranslatorFactory() {

    }

    /**
     * Volatile makes the double-checked lock below publish a fully constructed manager to other
     * threads.
     */
    private volatile static TranslationManager managerInstance = null;

    /**
     * Returns the shared TranslationManager instance, creating it on first use
     * @param context Android application context
     * @return translation manager instance
     */
    public static TranslationManager getTranslationManager(Context context) {
        if (managerInstance == null)
            synchronized (TranslatorFactory.class) {
                // Rechecked under the lock so two threads that pass the outer check together build
                // only one instance.
                if (managerInstance == null) {
                    managerInstance = new TranslationManagerImpl(context);
                }
            }

        return managerInstance;
    }
}
