/*
 * EditText whose hint, not its text, follows the current language. init keeps the untranslated
 * hint in originalHint, shows its translation and registers a callback with the translation
 * manager. On a language change the callback retranslates originalHint and posts setHint through a
 * Handler. setTrText translates text once without storing the source, so entered or set text is
 * not retranslated when the language changes.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;

public class TrEditText extends EditText {

	private TranslationManager translationManager;
	private String originalHint = "";
	private String currentLangCode = "EN";
	/**
	 * Tied to the constructing thread's looper; language-change hint updates are posted to it.
	 */
	private Handler handler = new Handler();

	public TrEditText(Context context) {
		super(context);
		init();
	}

	public TrEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Declared after the constructors but initialized before their bodies run, so init registers a
	 * non-null callback.
	 */
	private TranslationManagerCallback translationManagerCallback = new TranslationManagerCallback() {

		@Override
		public void onCurrentLanguageChanged(String newLangCode) {
			currentLangCode = newLangCode;
			final String translation = translationManager.getTranslation(
					currentLangCode, originalHint);
			// The hint is applied on the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setHint(translation);
					invalidate();
				}
			});
		}
	};

	private void init() {
		translationManager = TranslatorFactory
				.getTranslationManager(getContext());
		translationManager
				.addTranslationManagerCallback(translationManagerCallback);

		// A view with no hint uses "" as the source, and that is what gets translated.
		if (getHint() != null) {
			originalHint = getHint().toString();
		} else {
			originalHint = "";
		}
		currentLangCode = AppState.getCurrentLangCode(getContext());

		String translation = translationManager.getTranslation(currentLangCode,
				originalHint);
		setHint(translation);
	}

	/**
	 * Translates once with the current language code; the source text is not kept, so later
	 * language changes leave it as is.
	 */
	public void setTrText(String text) {
		String translation = translationManager.getTranslation(currentLangCode,
				text);
		setText(translation);
	}

	/**
	 * Stores the untranslated hint so the language-change callback can retranslate it.
	 */
	public void setTrHint(String hint) {
		originalHint = hint;
		String translation = translationManager.getTranslation(currentLangCode,
				originalHint);
		setHint(translation);
	}

}
