package com.sellarel.ws.obj;

import java.util.List;
import java.util.Map;

/**
 * Result of GetTranslations: the translated phrases, by language code.
 */
public class Ws_Translations extends Ws_Base {

    private Map<String, List<Ws_Translation>> languageTranslations;

    public Map<String, List<Ws_Translation>> getLanguageTranslations() {
        return languageTranslations;
    }
}
