/*
 * Keeps the app's translated phrases and language list in memory, loaded from DbProvider, and
 * looks phrases up by language code. The constructor loads the data at once, and
 * reloadTranslationsFromDb rebuilds the phrase index. Writes made through updateTranslation or
 * removeTranslation go only to the database, so lookups see them only after a reload.
 * setCurrentLanguage saves the code in AppState and then notifies every registered
 * TranslationManagerCallback. Phrases are keyed in upper case, so lookups ignore letter case.
 */
package com.sellarel.jlimomapprototype.translator.impl;

import android.content.Context;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.utils.TranslatorUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.Ws_Language;
import com.sellarel.ws.obj.Ws_Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TranslationManagerImpl implements TranslationManager {

    private final Context context;
    private List<Ws_Language> lngList = new ArrayList<>();
    /**
     * Keys are phrases upper-cased with Locale.US; each list holds every stored row for that
     * phrase, in load order, across all languages.
     */
    private Map<String, List<Ws_Translation>> translationMap = new HashMap<>();
    /**
     * A HashSet, so registering the same callback twice keeps one entry and it is notified once.
     */
    private Set<TranslationManagerCallback> callbackSet = new HashSet<>();

    public TranslationManagerImpl(Context context) {
        this.context = context;
        reloadTranslationsFromDb();
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public synchronized void reloadTranslationsFromDb() {
        DbProvider db = new DbProvider(getContext());
        lngList = db.getLanguageList();
        List<Ws_Translation> trList = db.getTranslations();
        translationMap.clear();
        for (int i = 0; i < trList.size(); i++) {
            Ws_Translation tr = trList.get(i);
            String phrase = tr.getPhrase();
            // Rows with a null phrase are skipped because they have no key.
            if (phrase != null) {
                // Locale.US keeps case folding independent of the device locale, where Turkish
                // rules would turn "i" into a dotted capital and break matching.
                if (!translationMap.containsKey(phrase.toUpperCase(Locale.US)))
                    translationMap.put(phrase.toUpperCase(Locale.US), new ArrayList<>());
                translationMap.get(phrase.toUpperCase(Locale.US)).add(tr);
            }
        }
    }

    @Override
    public List<Ws_Language> getLanguageList() {
        return lngList;
    }

    @Override
    public String getTranslation(String lngCode, String phrase, Object... args) {
        String translated = null;
        if (lngCode != null && phrase != null) {
            if (translationMap.containsKey(phrase.toUpperCase(Locale.US))) {
                List<Ws_Translation> trList = translationMap.get(phrase.toUpperCase(Locale.US));
                for (Ws_Translation tr : trList) {
                    if (lngCode.equals(tr.getLanguageCode())) {
                        translated = tr.getTranslated();
                        break;
                    }
                }
            }
        }

        // A missing translation, a null code or a null phrase falls back to the phrase itself and
        // reports the miss through TranslatorUtils.sendFeedback.
        if (translated == null) {
            // Send untranslated feedback
            translated = phrase;
            TranslatorUtils.sendFeedback(getContext(), lngCode, phrase);
        }

        // Formatting runs only when args are given, so a phrase with a bare "%" comes back
        // unchanged without args; "%d km" with arg 5 gives "5 km".
        if (translated != null && args != null && args.length > 0) {
            translated = String.format(translated, args);
        }

        return translated;
    }

    @Override
    public void updateTranslation(Ws_Language lang, List<Ws_Translation> translationList) {
        DbProvider db = new DbProvider(getContext());
        db.updateTranslation(lang, translationList);
    }

    @Override
    public void removeTranslation(String lngCode) {
        DbProvider db = new DbProvider(getContext());
        db.removeTranslation(lngCode);
    }

    @Override
    public void setCurrentLanguage(String lngCode) {
        AppState.setCurrentLangCode(getContext(), lngCode);
        // Listeners are notified after the code is saved, so they can read the new code from
        // AppState.
        fireCurrentLangChanged(lngCode);
    }
    
    @Override
    public void addTranslationManagerCallback(TranslationManagerCallback c) {
        callbackSet.add(c);
    }

    @Override
    public void removeTranslationManagerCallback(TranslationManagerCallback c) {
        callbackSet.remove(c);
    }

    @Override
    public void removeAllCallbacks() {
        callbackSet.clear();
    }

    private void fireCurrentLangChanged(String code) {
        for(TranslationManagerCallback c : callbackSet) {
            c.onCurrentLanguageChanged(code);
        }
    }
}
