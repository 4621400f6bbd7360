package com.sellarel.jlimomapprototype.translator;

/**
 * Told when the current language changes, so translated views can update their text.
 */
public interface TranslationManagerCallback {

    void onCurrentLanguageChanged(String newLangCode);
}
