/*
 * AutoCompleteTextView whose hint can be set in untranslated form and is shown translated. The
 * translation manager and language code are read once at construction, and no language-change
 * callback is registered, so later language switches do not change a hint already set.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;

public class TrAutoCompleteTextView extends AutoCompleteTextView {

	private TranslationManager translationManager;
	/**
	 * Used as is only when init finds no context.
	 */
	private String currentLanguageCode = "EN";

	public TrAutoCompleteTextView(final Context context) {
		super(context);
		init();
	}

	public TrAutoCompleteTextView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrAutoCompleteTextView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Without a context, translationManager stays null and currentLanguageCode keeps "EN".
		if (getContext() != null) {
			translationManager = TranslatorFactory
					.getTranslationManager(getContext());
			currentLanguageCode = AppState.getCurrentLangCode(getContext());
		}
	}

	/**
	 * The hint is translated with the language code read at construction.
	 */
	public void setTrHint(String originalHint) {
		String currentHint = translationManager.getTranslation(currentLanguageCode, originalHint);
		setHint(currentHint);
	}
}
