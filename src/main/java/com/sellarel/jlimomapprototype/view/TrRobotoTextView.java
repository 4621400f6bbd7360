/*
 * A Roboto-font text view that shows a translation of a stored source string for the current
 * language. Construction takes the layout text as the source, registers a language-change callback
 * with the shared translation manager and shows the translation at once. The setTr methods replace
 * the source and any format arguments. Each later language change re-translates from that stored
 * source and posts the new text to the thread that built the view.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.AttributeSet;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.font.RobotoTextView;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.Logger;

public class TrRobotoTextView extends RobotoTextView {

    public static final String TAG = TrRobotoTextView.class.getCanonicalName();

    private TranslationManager translationManager;
    /**
     * This is the translation key. Only the setTr methods and init change it, so a plain setText
     * is replaced by this source's translation on the next language change.
     */
    private String originalText = "";
    private String currentLangCode = "EN";
    /**
     * This is non-null only after setFormatTrText. It decides whether a language change formats
     * the source with these arguments.
     */
    private Object[] formatArgs = null;

    /**
     * The handler is created during construction, so it posts to that thread's looper.
     */
    private Handler handler = new Handler();

    public TrRobotoTextView(Context context) {
        super(context);
        init();
    }

    public TrRobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrRobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        translationManager = TranslatorFactory.getTranslationManager(getContext());
        translationManager.addTranslationManagerCallback(translationManagerCallback);

        // A view built in code has no layout text, so its key starts as an empty string.
        originalText = this.getText().toString();
        currentLangCode = AppState.getCurrentLangCode(getContext());

        String translatedText = translationManager.getTranslation(currentLangCode, this.originalText);
        Logger.print(TAG, "current language is " + currentLangCode + ", originalText = " + originalText + ", translatedText = " + translatedText);
        setText(translatedText);

    }

    private TranslationManagerCallback translationManagerCallback = new TranslationManagerCallback() {

        @Override
        public void onCurrentLanguageChanged(String newLangCode) {
            currentLangCode = newLangCode;
            // The translation is computed on the calling thread. Only setText and invalidate are
            // posted, because the view must be updated on the thread that owns it.
            final String translatedText = formatArgs != null
                    ? translationManager.getTranslation(currentLangCode, originalText, formatArgs)
                    : translationManager.getTranslation(currentLangCode, originalText);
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
        // Clearing the arguments stops a later language change from formatting this plain text
        // with arguments from an earlier setFormatTrText call.
        formatArgs = null;
        String translatedText = translationManager.getTranslation(currentLangCode, this.originalText);
        setText(translatedText);
    }

    public void setTrText(Spanned text) {
        // Only the characters serve as the key. The translation is wrapped as a SpannedString that
        // carries none of the source's spans.
        originalText = text.toString();
        formatArgs = null;
        String translatedText = translationManager.getTranslation(currentLangCode, originalText);
        setText(new SpannedString(translatedText));
    }

    /**
     * The format and its arguments are kept, so a later language change translates this formatted
     * text again.
     */
    public void setFormatTrText(String format, Object... args){
        originalText = format;
        formatArgs = args;
        String translatedText = translationManager.getTranslation(currentLangCode, format, args);
        setText(translatedText);
    }

}
