package com.sellarel.ws.obj;

import java.util.List;

/**
 * Result of LanguageList: the languages offered.
 */
public class Ws_LanguageList extends Ws_Base {

    private List<Ws_Language> languages;

    public List<Ws_Language> getLanguages() {
        return languages;
    }
}
