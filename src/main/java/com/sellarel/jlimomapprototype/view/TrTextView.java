package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;

/**
 * Same translate-and-retranslate behaviour as TrRobotoTextView, without the logging or the Spanned
 * setter.
 */
public class TrTextView extends TextView {

    private TranslationManager translationManager;
    private String originalText = "";
    private String currentLangCode = "EN";

    private Handler handler = new Handler();

    public TrTextView(Context context) {
        super(context);
        init();
    }

    public TrTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        translationManager = TranslatorFactory.getTranslationManager(getContext());
        translationManager.addTranslationManagerCallback(translationManagerCallback);

        // XML text is already set by the superclass constructor and becomes the translation
        // source.
        originalText = this.getText().toString();
        currentLangCode = AppState.getCurrentLangCode(getContext());

        String translatedText = translationManager.getTranslation(currentLangCode, this.originalText);
        setText(translatedText);

    }

    /**
     * Translates on the caller's thread and posts only setText to the handler created with this
     * view.
     */
    private TranslationManagerCallback translationManagerCallback = new TranslationManagerCallback() {

        @Override
        public void onCurrentLanguageChanged(String newLangCode) {
            currentLangCode = newLangCode;
            final String translatedText = translationManager.getTranslation(currentLangCode, originalText);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setText(translatedText);
                    invalidate();
                }
            });
        }

    };

    public void setTrText(String text){
        originalText = text;
        String translatedText = translationManager.getTranslation(currentLangCode, this.originalText);
        setText(translatedText);
    }

    /**
     * Does not update originalText, so a language change re-translates the previous source text.
     */
    public void setFormatTrText(String format, Object... args){
        String translatedText = translationManager.getTranslation(currentLangCode, format, args);
        setText(translatedText);
    }

    /**
     * The hint is stored in the same originalText as the text. After this call, a language change
     * puts the translated hint into the view's text.
     */
    public void setTrHint(String text){
        originalText = text;
        String translatedText = translationManager.getTranslation(currentLangCode, this.originalText);
        setHint(translatedText);
    }

}
