/*
 * A plain text view that shows the translation of a stored source string, and optionally of a
 * stored hint, for the current language. On construction it takes the layout text as the source,
 * subscribes to language changes and shows the translation. setTrText and setFormatTrText replace
 * the source, and setTrHint replaces the hint source. A language change re-translates both sources
 * and posts the results to the thread that built the view.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;

public class TrTextView extends TextView {

    private TranslationManager translationManager;
    private String originalText = "";
    /**
     * This is non-null only after setFormatTrText. A language change then formats the source with
     * these arguments.
     */
    private Object[] formatArgs = null;
    /**
     * This stays null until setTrHint is called. Until then, a language change leaves the current
     * hint untouched.
     */
    private String originalHint = null;
    private String currentLangCode = "EN";

    /**
     * The handler is bound to the looper of the constructing thread, where the view updates are
     * posted.
     */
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

        originalText = this.getText().toString();
        currentLangCode = AppState.getCurrentLangCode(getContext());

        String translatedText = translationManager.getTranslation(currentLangCode, this.originalText);
        setText(translatedText);

    }

    private TranslationManagerCallback translationManagerCallback = new TranslationManagerCallback() {

        @Override
        public void onCurrentLanguageChanged(String newLangCode) {
            currentLangCode = newLangCode;
            // The field is copied once, so the null check and the translate call use the same
            // array even if a setter runs in between.
            final Object[] args = formatArgs;
            final String translatedText = args != null
                    ? translationManager.getTranslation(currentLangCode, originalText, args)
                    : translationManager.getTranslation(currentLangCode, originalText);
            // The hint field is captured the same way. A null hint yields a null translation, and
            // the posted runnable then skips setHint.
            final String hint = originalHint;
            final String translatedHint = hint != null ? translationManager.getTranslation(currentLangCode, hint) : null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setText(translatedText);
                    if (translatedHint != null) {
                        setHint(translatedHint);
                    }
                    invalidate();
                }
            });
        }

    };

    public void setTrText(String text){
        originalText = text;
        // Dropping the arguments means a later language change translates this text as plain text,
        // not as a format.
        formatArgs = null;
        String translatedText = translationManager.getTranslation(currentLangCode, this.originalText);
        setText(translatedText);
    }

    /**
     * Stores the format and its arguments, so a language change re-translates the formatted text.
     */
    public void setFormatTrText(String format, Object... args){
        originalText = format;
        formatArgs = args;
        String translatedText = translationManager.getTranslation(currentLangCode, format, args);
        setText(translatedText);
    }

    /**
     * The hint is stored separately from the text. After this call, a language change
     * re-translates the hint and sets it as the view's hint.
     */
    public void setTrHint(String text){
        originalHint = text;
        String translatedText = translationManager.getTranslation(currentLangCode, this.originalHint);
        setHint(translatedText);
    }

}
