package com.sellarel.ws.obj.param;

import java.util.List;

/**
 * Request of GetTranslations: the codes of the languages wanted.
 */
public class Ws_ParamTranslation {

    private List<String> languages;

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }
}
