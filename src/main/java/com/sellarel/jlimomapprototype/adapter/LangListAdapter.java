/*
 * Lists Ws_Language items by name, one list_item_lang_layout row each, reusing recycled rows
 * through a ViewHolder kept in the row's tag.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Language;

import java.util.List;

/**
 * <p>
 * {@link ListAdapter} used to display the {@link Ws_Language} objects
 * in a list style
 */
public class LangListAdapter extends ArrayAdapter<Ws_Language> {

    /**
     * Wraps the row's only text view so a recycled row skips the findViewById lookup.
     */
    class ViewHolder {

        private TrTextView langName;

        public ViewHolder(TrTextView langName) {
            this.langName = langName;
        }

        public TrTextView getLangName() {
            return this.langName;
        }
    }

    private LayoutInflater inflater;

    public LangListAdapter(Context context, List<Ws_Language> langList) {
        // The layout and text view ids also go to the superclass, which uses them for any rows it
        // builds itself, such as drop-down rows; getView below inflates its own.
        super(context, R.layout.list_item_lang_layout, R.id.lang_list_item_lang_text_view, langList);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The InflateParams suppression covers the null-parent inflate in this method.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrTextView langName;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_lang_layout, null);

            langName = (TrTextView) convertView.findViewById(R.id.lang_list_item_lang_text_view);
            convertView.setTag(new ViewHolder(langName));
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            langName = vh.getLangName();
        }

        // The name is set on every bind, so a recycled row never keeps the previous language's
        // text.
        Ws_Language lang = getItem(position);

        langName.setTrText(lang.getName());

        return convertView;
    }
}
