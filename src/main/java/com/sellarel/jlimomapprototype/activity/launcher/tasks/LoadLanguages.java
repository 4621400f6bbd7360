/*
 * Brings the locally stored translations up to date with the server's language list. It fetches
 * the list through TranslatorUtils and compares it with the languages in the DbProvider database.
 * It then downloads translations only for the languages it needs, writes them to the database and
 * makes the translation manager reload from it. Each failure along the way still reports
 * onSuccess(null), so missing translations do not stop the launcher.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.TranslatorUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.Ws_Language;
import com.sellarel.ws.obj.Ws_Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadLanguages extends LauncherTask {

    public LoadLanguages(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        TranslatorUtils.getLanguageList(getContext(), new TranslatorUtils.GetLanguageListCallback() {
            @Override
            public void onSuccess(final List<Ws_Language> lngList) {
                List<Ws_Language> toLoadList;
                DbProvider db = new DbProvider(getContext());
                List<Ws_Language> localList = db.getLanguageList();
                // With nothing stored locally, every server language is downloaded.
                if (localList == null || localList.isEmpty()) {
                    toLoadList = lngList;
                } else {
                    // Only languages that are missing locally or have a newer version
                    toLoadList = new ArrayList<>();
                    for (int i = 0; i < lngList.size(); i++) {
                        Ws_Language lng = lngList.get(i);
                        boolean found = false;
                        for (int j = 0; j < localList.size(); j++) {
                            // Languages are matched by code, and the inner loop stops at the first
                            // local entry with that code.
                            if (localList.get(j).getCode().equals(lng.getCode())) {
                                found = true;
                                // Example: a local version of 2 against a server version of 3
                                // queues the language; an equal or lower server version skips it.
                                if (localList.get(j).getVersion() < lng.getVersion()) {
                                    toLoadList.add(lng);
                                }
                                break;
                            }
                        }
                        if (!found) {
                            toLoadList.add(lng);
                        }
                    }
                }
                // When every language is current, no translation request is made.
                if (!toLoadList.isEmpty()) {
                    TranslatorUtils.getTranslations(getContext(), toLoadList, new TranslatorUtils.GetTranslationsCallback() {
                        @Override
                        public void onSuccess(Map<Ws_Language, List<Ws_Translation>> res) {
                            if (res != null && !res.isEmpty()) {
                                DbProvider db = new DbProvider(getContext());
                                for (Map.Entry<Ws_Language, List<Ws_Translation>> entry : res.entrySet()) {
                                    // Each language's translations are stored under that language
                                    // entry, with one update call per map entry.
                                    db.updateTranslation(entry.getKey(), entry.getValue());
                                }
                                // The manager may already exist (a launcher dialog made it).
                                TranslatorFactory.getTranslationManager(getContext()).reloadTranslationsFromDb();
                            }
                            // Also reached for a null or empty result, in which case the database
                            // and the manager are left as they were.
                            getLauncherTaskListener().onSuccess(null);
                        }

                        @Override
                        public void onError(String msg) {
                            // A translation download error leaves the old translations in place
                            // and still lets the launcher continue.
                            getLauncherTaskListener().onSuccess(null);
                        }
                    });
                } else {
                    getLauncherTaskListener().onSuccess(null);
                }
            }

            @Override
            public void onError(String msg) {
                getLauncherTaskListener().onSuccess(null);
            }
        });
    }
}
