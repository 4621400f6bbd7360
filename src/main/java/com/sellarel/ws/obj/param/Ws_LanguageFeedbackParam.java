package com.sellarel.ws.obj.param;

/**
 * Request of SendLanguageFeedback: a phrase that has no translation in the language.
 */
public class Ws_LanguageFeedbackParam {

    private String code;
    private String phrase;

    public Ws_LanguageFeedbackParam(String code, String phrase) {
        this.code = code;
        this.phrase = phrase;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }
}
