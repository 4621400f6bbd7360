/*
 * Shows a toast from a custom layout whose text is formatted from a resource key and arguments.
 * Error toasts use red text, while notification and warning toasts use the primary color resource.
 * The two shortcuts fix the toast type and then call showToast.
 */
package com.sellarel.jlimomapprototype.utils.reservation;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrTextView;

public class ToastUtils {

  public enum ToastType {
    NOTIFICATION,
    WARNING,
    ERROR,
  }

  private ToastUtils() {
  }

  public static void showError(final Context context, final String error, final int duration, final Object... formatArgs) {
    showToast(context, ToastType.ERROR, error, duration, formatArgs);
  }

  public static void showNotification(final Context context, final String notification, final int duration, final Object... formatArgs) {
    showToast(context, ToastType.NOTIFICATION, notification, duration, formatArgs);
  }

  public static void showToast(
          final Context context,
          final ToastType toastType,
          final String text,
          final int duration,
          final Object... formatArgs) {

    // A null context or type fails fast instead of failing later while inflating the layout.
    if ((context == null) || (toastType == null)) {
      throw new IllegalArgumentException();
    }

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    int layoutId = R.layout.layout_toast;
    // The primary color is the default, and only ERROR replaces it.
    int textColor = context.getResources().getColor(R.color.company_primary);

    switch (toastType) {
      case NOTIFICATION:
        break;

      case WARNING:
        break;

      case ERROR:
        textColor = Color.RED;
        break;

      default:
        throw new IllegalArgumentException();
    }

    View layout = inflater.inflate(layoutId, null);
    TrTextView textView = (TrTextView) layout.findViewById(R.id.layout_toast_text_view);
    // The text and its format arguments are passed to TrTextView as given, and that view builds
    // the displayed string.
    textView.setFormatTrText(text, formatArgs);
    textView.setTextColor(textColor);
    Toast toast = new Toast(context);
    // The toast sits at the bottom, raised by 100 dp converted to pixels for the current display.
    toast.setGravity(Gravity.BOTTOM, 0, (int) DisplayUtils.dp2pixel(context, 100.0F));
    toast.setDuration(duration);
    toast.setView(layout);
    toast.show();
  }

}
