/*
 * Loads named icon bitmaps and prepares them for display. A lookup tries the in-memory cache, then
 * the app's internal icon folder, then the bundled assets, and caches any bitmap it finds. The
 * cache is one synchronized map shared by all methods: it holds plain icons under their names and
 * scaled copies under "tag_width_height" keys. Other methods scale bitmaps, attach them to
 * TextViews, draw them on a Canvas, tint them, and render an ETA badge or a map marker into a new
 * bitmap.
 */
package com.sellarel.jlimomapprototype.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("RtlHardcoded")
public class IconUtils {

	private static final String TAG = IconUtils.class.getCanonicalName();

	/**
	 * Entries are never evicted except through deleteIconFromCache, so every cached bitmap stays
	 * in memory for the life of the process.
	 */
	private static Map<String, Bitmap> iconMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private IconUtils() {
	}

	/**
	 * Returns null for a null context. A failed load is not cached, so it is retried on every
	 * call. A file in internal storage takes precedence over an asset with the same name.
	 */
	public static Bitmap loadIcon(Context context, String iconName) {
		Bitmap res;
		if (context == null){
			res = null;
		} else{
			res = iconMap.get(iconName);
			if (res == null) {
				res = loadIconFromInternalStorage(context, iconName);
				if (res == null) {
					res = loadIconFromAssets(context, iconName);
				}
				if (res != null){
					iconMap.put(iconName, res);
				}
			}
		}
		return res;
	}
	
	/**
	 * Only the unscaled icon is cached; a new scaled copy is made on each call. BY_HEIGHT keeps
	 * the aspect ratio: a 100x50 icon with height 25 gives 100*25/50 = 50 wide. Integer division
	 * truncates. EXACTLY ignores the ratio. If scaling throws, the unscaled icon is returned.
	 */
	public static Bitmap loadIcon(Context context, String iconName, int width, int height, ScaleMode mode) {
		Bitmap icon = loadIcon(context, iconName);
		Bitmap res = icon;
		if (icon != null){
			int newWidth = icon.getWidth();
			int newHeight = icon.getHeight();
			if (icon != null) {
				switch (mode) {
					case BY_HEIGHT: {
						newWidth = icon.getWidth() * height / icon.getHeight();
						newHeight = height;
						break;
					}
				
					case BY_WIDTH: {
						newHeight = icon.getHeight() * width / icon.getWidth();
						newWidth = width;
						break;
					}
				
					case EXACTLY: {
						newWidth = width;
						newHeight = height;
						break;
					}
				}
				
				try {
					res = Bitmap.createScaledBitmap(icon, newWidth, newHeight,
							true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		}
		return res;
	}

	/**
	 * Inflates the eta_circle layout, fills in the minutes and renders the view into a bitmap
	 * sized to its natural measurements. A negative etaTime shows blank text in place of the
	 * number and "min".
	 */
	public static Bitmap getETAIcon(Context context, int etaTime){
		LayoutInflater inflater = LayoutInflater.from(context);
		View cluster = inflater.inflate(R.layout.eta_circle, null);
		RelativeLayout layout1 = (RelativeLayout) cluster.findViewById(R.id.eta_text_wrapper);
		TrRobotoTextView etaTextView = (TrRobotoTextView) cluster.findViewById(R.id.eta_layout_circle_text_view);
		TrRobotoTextView minTextView = (TrRobotoTextView) cluster.findViewById(R.id.mins_layout_circle_text_view);

		if (etaTime >= 0) {
			etaTextView.setText(String.format("%d", etaTime));
			minTextView.setText("min");
		} else {
			etaTextView.setText(" " );
			minTextView.setText(" ");
		}

		// Measuring with UNSPECIFIED lets the view take its natural size. The layout call must
		// come before draw, or the children have no position.
		cluster.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		cluster.layout(0, 0, cluster.getMeasuredWidth(), cluster.getMeasuredHeight());
		Bitmap clusterBitmap = Bitmap.createBitmap(cluster.getMeasuredWidth(), cluster.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clusterBitmap);
		cluster.draw(canvas);
		return clusterBitmap;
	}


	/**
	 * Creates the icon folder (one level, via mkdir) if it is missing. Returns null when the file
	 * is absent or cannot be decoded.
	 */
	private static Bitmap loadIconFromInternalStorage(Context context, String iconName) {
		Bitmap res = null;
		File dir = new File(context.getFilesDir(), Config.getStorageIconPath());
		if (!dir.exists()){
			dir.mkdir();
		}
		File bitmap = new File(context.getFilesDir(), Config.getStorageIconPath() + "/" + iconName);
		if (bitmap.exists() && bitmap.isFile()){
			 try {
		        InputStream istr = new BufferedInputStream(new FileInputStream(bitmap));
		        res = BitmapFactory.decodeStream(istr);
		        istr.close();
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		} else{
			res = null;
		}
		return res;
	}
	
	
	/**
	 * Any failure to open or decode is only logged, and null is returned.
	 */
	private static Bitmap loadIconFromAssets(Context context, String iconName) {
		Bitmap bitmap;
		if (context == null){
			bitmap = null;
		} else{
			bitmap = null;
			AssetManager am = context.getAssets();
			
			try {
		        InputStream istr = am.open(Config.getAssetsIconPath() + "/" + iconName);
		        bitmap = BitmapFactory.decodeStream(istr);
		        istr.close();
		    } catch (Exception e) {
		        Logger.print(TAG,"Can't load icon for path : "+ ((iconName==null) ? "null" : iconName));
		    }
		}
		return bitmap;
	}
	
	/**
	 * The key must match exactly how the bitmap was cached: the icon name, or a "tag_width_height"
	 * key for a scaled copy.
	 */
	public static void deleteIconFromCache(String iconPath){
		iconMap.remove(iconPath);
	}
	
	/**
	 * Scales the icon to newHeight and keeps its aspect ratio, then attaches it to the chosen
	 * side. A null icon removes every compound drawable from the view.
	 */
	public static <T extends TextView> void setTextViewIcon(Context context, T view, String iconTag, Bitmap icon, int newHeight, ButtonIconPlace place) {
		if (icon != null) {
			int orWidth = icon.getWidth();
			int orHeight = icon.getHeight();
			int height, width;
			height = newHeight;
			// Example: a 64x32 icon with newHeight 16 gives width 64*16/32 = 32, and the cache key
			// "tag_32_16".
			width = orWidth * newHeight / orHeight;
			String iconKey = iconTag + "_" + String.valueOf(width) + "_" + String.valueOf(height);
			Bitmap b;
			// Scaled copies are looked up by tag and size, so one tag must always refer to the
			// same image, or a stale bitmap will be reused.
			if (iconMap.containsKey(iconKey)) {
				b = iconMap.get(iconKey);
			} else{
				b = Bitmap.createScaledBitmap(icon, width, height, false);
				iconMap.put(iconKey, b);
			}
			Drawable d = new BitmapDrawable(context.getResources(), b);
			// setCompoundDrawables uses the drawable's bounds as given, so they must be set first
			// or the icon will not show.
			d.setBounds(0, 0, width, height);
			switch (place) {
				case BOTTOM: {
					view.setCompoundDrawables(null, null, null, d);
					break;
				}
				case LEFT: {
					view.setCompoundDrawables(d, null, null, null);
					break;
				}
				case RIGHT: {
					view.setCompoundDrawables(null, null, d, null);
					break;
				}
				case TOP: {
					view.setCompoundDrawables(null, d, null, null);
					break;
				}
				default: break;
			}
		} else{
			view.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * The Rect passed in is shrunk in place when ratio changes the size.
	 */
	public static void drawIcon(Canvas canvas, Bitmap icon, Rect iconPlace, float ratio, Paint paint){
		drawIcon(canvas, icon, iconPlace, ratio, paint, null);
	}

	/**
	 * Converts to an integer Rect first, so the caller's RectF is left unchanged.
	 */
	public static void drawIcon(Canvas canvas, Bitmap icon, RectF iconPlace, float ratio, Paint paint){
		Rect rect = new Rect((int)iconPlace.left, (int)iconPlace.top, (int)iconPlace.right, (int)iconPlace.bottom);
		drawIcon(canvas, icon, rect, ratio, paint, null);
	}

	/**
	 * Shrinks the square iconPlace about its center by ratio and draws the icon there, with an
	 * optional circular background behind it. A negative ratio is treated as 0, and a ratio of 0
	 * draws nothing.
	 */
	public static void drawIcon(Canvas canvas, Bitmap icon, Rect iconPlace, float ratio, Paint paint, Paint iconBackPaint){
		if (ratio < 0){
			ratio = 0;
		}

		if (ratio != 0){
			// Size is taken from the width only; the same inset is applied to all four sides, so
			// the area is assumed square.
			int iconSize = iconPlace.right - iconPlace.left;

			//check ratio
			int newIconSize = (int)(iconSize * ratio);
			if (iconSize != newIconSize){
				// Example: width 40 and ratio 0.5 give 20, so d = 10 is trimmed from each side. A
				// ratio above 1 makes d negative and enlarges the area.
				int d = (iconSize - newIconSize) / 2;
				if (d != 0){
					iconPlace.left += d;
					iconPlace.top += d;
					iconPlace.right -= d;
					iconPlace.bottom -= d;
				}
			}
			if (iconBackPaint != null){
				canvas.drawCircle(iconPlace.left + (iconPlace.right - iconPlace.left)/2,
						iconPlace.top + (iconPlace.bottom - iconPlace.top)/2,
						(iconPlace.right - iconPlace.left)/2,
						iconBackPaint);
			}
			canvas.drawBitmap(icon, null, iconPlace, paint);
		}
	}
	
	/**
	 * Draws a pin in an outline style: a stem from the bottom edge to mid-height, a circle in the
	 * top half and the text centered in it. For w = h = 100 the text size is 25, the stem runs
	 * from (50,100) to (50,50) and the circle is centered at (50,33) with radius 17.
	 */
	public static Bitmap getMapPointMarker(int w, int h, String text){
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);

		Paint p = new Paint();
		p.setColor(Color.parseColor("#ff0b0b0b"));
		p.setAntiAlias(true);
		// STROKE style applies to the text too, so the text is drawn outlined.
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(8);
		
		p.setTextSize(h / 4);
		Rect tr = new Rect();
		p.getTextBounds(text, 0, text.length(), tr);
		
		p.setStrokeWidth(2);
		canvas.drawLine(w/2, h, w/2, h/2, p);
		p.setStrokeWidth(8);
		canvas.drawCircle(w/2, h/4 + 8, h/4 - 8 , p );
		p.setStrokeWidth(4);
		canvas.drawText(text, w/2 - ((tr.right - tr.left)/2), h/4 + (tr.bottom - tr.top)/2, p);
		return bmp;
	}
	
	/**
	 * Scale factors come from the size ratios: 200x100 resized to 100x100 gives 0.5 horizontally
	 * and 1.0 vertically.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}

	/**
	 * Uses the app's company_primary color as the tint.
	 */
	public static Drawable recolorIcon(Context context, int resId){
		return recolorIcon(context, resId, context.getResources().getColor(R.color.company_primary));
	}

	/**
	 * MULTIPLY keeps the icon's shading and tints it with the given color. Returns null for a null
	 * context.
	 */
	public static Drawable recolorIcon(Context context, int resId, int color){
		Drawable d;
		if (context == null){
			d = null;
		} else{
			d = context.getResources().getDrawable(resId);
			d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		return d;
	}

	public static Drawable recolorIcon(Context context, String iconName){
		return recolorIcon(context, iconName, context.getResources().getColor(R.color.company_primary));
	}

	/**
	 * Returns null when the icon cannot be loaded from the cache, internal storage or the assets.
	 */
	public static Drawable recolorIcon(Context context, String iconName, int color){
		Bitmap bm = loadIcon(context, iconName);
		Drawable res = null;
		if (bm != null){
			res = new BitmapDrawable(context.getResources(), bm);
			res.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		return res;
	}

	/**
	 * This method sets specific icon (provided as bitmap) into ImageView. If icon is null then default icon id sets instead
	 * @param context
	 * @param iv
	 * @param widthDp
	 * @param heightDp
	 * @param iconName
	 * @param defaultIconId - icon res id
	 */
	public static void setSpecificIcon(Context context, ImageView iv, int widthDp, int heightDp, String iconName, Integer defaultIconId){
		// The dp sizes are converted to pixels and the icon is stretched to exactly that size. If
		// both the icon and defaultIconId are missing, the view is left unchanged.
		Bitmap icon = IconUtils.loadIcon(context, iconName, (int) DisplayUtils.dp2pixel(context, widthDp), (int) DisplayUtils.dp2pixel(context, heightDp), ScaleMode.EXACTLY);
		if (icon != null){
			iv.setImageBitmap(icon);
		} else if (defaultIconId != null){
			iv.setImageDrawable(recolorIcon(context, defaultIconId));
		}
	}

	public static Drawable getDrawableFromBitmap(Context context, Bitmap icon){
		return icon == null ? null : new BitmapDrawable(context.getResources(), icon);
	}
	
	/**
	 * The side of the TextView on which setTextViewIcon places the icon.
	 */
	public static enum ButtonIconPlace {
		TOP, BOTTOM, LEFT, RIGHT
	}
	
	/**
	 * BY_HEIGHT and BY_WIDTH take one target size and derive the other from the aspect ratio;
	 * EXACTLY uses both.
	 */
	public static enum ScaleMode {
		BY_HEIGHT, BY_WIDTH, EXACTLY
	}
}
