package com.sellarel.jlimomapprototype.translator;

import com.sellarel.ws.obj.Ws_Language;
import com.sellarel.ws.obj.Ws_Translation;

import java.util.List;

/**
 * Translates the app's phrases into the current language. Obtained through TranslatorFactory.
 */
public interface TranslationManager {

    void reloadTranslationsFromDb();

    List<Ws_Language> getLanguageList();

    /**
     * @param args values for the phrase's placeholders
     */
    String getTranslation(String lngCode, String phrase, Object... args);

    void updateTranslation(Ws_Language lang, List<Ws_Translation> translationList);

    void removeTranslation(String lngCode);

    void setCurrentLanguage(String lngCode);

    void addTranslationManagerCallback(TranslationManagerCallback c);

    void removeTranslationManagerCallback(TranslationManagerCallback c);

    void removeAllCallbacks();
}
