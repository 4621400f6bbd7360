/*
 * A plain bean with a getter and setter for each field and no logic. Ws_Translations groups these
 * items in lists keyed by language code.
 */
package com.sellarel.ws.obj;

/**
 * One phrase and its translation into a language; formatted tells that it holds format
 * placeholders.
 */
public class Ws_Translation {

    /**
     * A primitive, so it reads false until it is set. The getter is named getFormatted rather than
     * isFormatted.
     */
    private boolean formatted;
    private String languageCode;
    private String phrase;
    private String translated;

    public boolean getFormatted() {
        return formatted;
    }

    public void setFormatted(boolean formatted) {
        this.formatted = formatted;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getTranslated() {
        return translated;
    }

    public void setTranslated(String translated) {
        this.translated = translated;
    }
}
