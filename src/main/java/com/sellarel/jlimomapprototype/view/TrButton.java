/*
 * Button that keeps its untranslated text in originalText and shows the translation for the
 * current language. init registers a callback with the translation manager. When the language
 * changes, the callback retranslates originalText and posts setText through a Handler. setTrText
 * replaces originalText, so later language changes translate the new text.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;

public class TrButton extends Button {

	private TranslationManager translationManager;
	private String originalText = "";
	private String currentLangCode = "EN";
	/**
	 * Created at construction, so it posts to the looper of the thread that built the view.
	 */
	private Handler handler = new Handler();

	public TrButton(Context context) {
		super(context);
		init();
	}

	public TrButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Field initializers run after super() and before the constructor body, so this callback and
	 * the handler exist when init registers them.
	 */
	private TranslationManagerCallback translationManagerCallback = new TranslationManagerCallback() {

		@Override
		public void onCurrentLanguageChanged(String newLangCode) {
			currentLangCode = newLangCode;
			final String translation = translationManager.getTranslation(
					currentLangCode, originalText);
			// The UI update is posted to the handler's thread rather than done in the callback's
			// own thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setText(translation);
					invalidate();
				}
			});
		}
	};

	private void init() {
		translationManager = TranslatorFactory
				.getTranslationManager(getContext());
		// Registers this button, so each language change reaches it.
		translationManager
				.addTranslationManagerCallback(translationManagerCallback);

		// Text set by the super constructor, such as from XML attributes, becomes the untranslated
		// source.
		originalText = getText().toString();
		currentLangCode = AppState.getCurrentLangCode(getContext());

		String translation = translationManager.getTranslation(currentLangCode,
				originalText);
		setText(translation);
	}

	/**
	 * Stores the untranslated text so later language changes can retranslate it.
	 */
	public void setTrText(String text) {
		originalText = text;
		String translation = translationManager.getTranslation(currentLangCode,
				originalText);
		setText(translation);
	}

	public void setFormatTrText(String format, Object... parms) {

	}

}
