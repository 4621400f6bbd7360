package com.sellarel.jlimomapprototype.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

import java.util.List;

/**
 * ListAdapter that creates the menu option views Creates a view for the image,
 * and the text in that image Sets the image and text of the view based on the
 * fields of the model object supplied
 */
public class MenuOptionsAdapter extends ArrayAdapter<MenuOption> {

	/**
	 * Class for the holder pattern
	 */
	class ViewHolder {
		private TrRobotoTextView optionText;
		private ImageView imageView;

		public ViewHolder(TrRobotoTextView optionText, ImageView imageView) {
			this.optionText = optionText;
			this.imageView = imageView;
		}

		public TrRobotoTextView getOptionText() {
			return optionText;
		}

		public ImageView getOptionImage() {
			return imageView;
		}
	}

	// Layout inflater
	private LayoutInflater inflater;

	/**
	 * Constructor for the {@link MenuOptionsAdapter}
	 * 
	 * @param context
	 *            from the view
	 * @param optionList
	 *            a list of options to be shown
	 */
	public MenuOptionsAdapter(Context context, List<MenuOption> optionList) {
		// These layout and text view ids are the same ones getView inflates and fills.
		super(context, R.layout.menu_option_layout, R.id.menu_option_text_view,
				optionList);
		this.inflater = LayoutInflater.from(context);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are cached with the holder pattern
		TrRobotoTextView optionText;
		ImageView optionImage;

		if (convertView == null) {
			// The row is inflated without a parent, and the lint warning for that is suppressed at
			// the method.
			convertView = inflater.inflate(R.layout.menu_option_layout, null);

			optionText = (TrRobotoTextView) convertView
					.findViewById(R.id.menu_option_text_view);
			optionImage = (ImageView) convertView
					.findViewById(R.id.menu_option_image_view);
			convertView.setTag(new ViewHolder(optionText, optionImage));
		} else {
			ViewHolder vh = (ViewHolder) convertView.getTag();
			optionText = vh.getOptionText();
			optionImage = vh.getOptionImage();
		}

		MenuOption data = getItem(position);

		optionText.setTrText(data.getOptionText());
		// A resource id above 0 takes precedence. Otherwise the file name is used, including the
		// -1 set by the file-name constructor.
		if (data.getOptionImageId() > 0) {
			// Both image paths recolor the icon to the same gray, #5d5d5d.
			optionImage.setImageDrawable(IconUtils.recolorIcon(getContext(),
					data.getOptionImageId(), Color.parseColor("#5d5d5d")));
		} else if (data.getImageFileName() != null) {
			optionImage.setImageDrawable(IconUtils.recolorIcon(getContext(),
					data.getImageFileName(), Color.parseColor("#5d5d5d")));
		}

		return convertView;
	}
}
