/*
 * Shows a title-less, full-width popup that lists strings and reports the tapped row through a
 * callback. The constructor inflates the layout, hides the title, wires the row click handler and
 * builds the Dialog once. Each show call stores either a plain string list or a ready
 * ArrayAdapter, plus a callback, then opens the dialog and stretches it to the display width. The
 * adapter is attached to the ListView only in the on-show listener. A tap reads the item from
 * whichever adapter is set, calls the callback, and then always dismisses the dialog.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.SimpleStringAdapter;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.List;

public class StringListDlg
{
  public interface Callback
  {
    public void onOk(int whichItem, String selectedItem);
  }

  /**
   * Used when show receives a null callback; it only closes the dialog, so the selected row is
   * discarded.
   */
  public class SimpleCallback implements Callback
  {
    @Override
    public void onOk(int whichItem, String selectedItem)
    {
      if (dialog != null)
        dialog.dismiss();
    }
  }

  private final Context           context;
  protected Context getContext()
  {
    return context;
  }

  private TrRobotoTextView             title;
  private TrTextView                   titleSeparator;
  private Layout.Alignment          textAlignment = Layout.Alignment.ALIGN_NORMAL;
  private Dialog                    dialog;
  private ListView                  listView;
  private Callback                  callback;
  /**
   * List passed to show(List, Callback); the on-show listener wraps it in a SimpleStringAdapter
   * stored in adapter.
   */
  private List<String>              strings;
  /**
   * Adapter passed to show(ArrayAdapter, Callback); when set, it takes precedence over strings,
   * both when attaching to the list and when reading a tapped item.
   */
  private ArrayAdapter<String>      arrayAdapter;
  private SimpleStringAdapter       adapter;

  public StringListDlg(Context context)
  {
    this.context = context;
    init();
  }

  @SuppressLint("InflateParams")
  private void init()
  {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_string_list, null);

    title = (TrRobotoTextView) layout.findViewById(R.id.sl_dlg_title);
    titleSeparator = (TrTextView) layout.findViewById(R.id.sl_dlg_title_separator);
    // setTitle is called in this class only with null here, so the title and its separator stay
    // hidden.
    setTitle(null);

    listView = (ListView) layout.findViewById(R.id.sl_dlg_list_view);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id)
      {
        // Checks arrayAdapter first, matching the precedence used when the list was attached, so
        // position indexes the adapter the ListView actually shows.
        if (arrayAdapter != null)
        {
          String res = arrayAdapter.getItem(position);
          if (callback != null)
            callback.onOk(position, res);
        }
        else if (adapter != null)
        {
          String res = adapter.getItem(position);
          if (callback != null)
            callback.onOk(position, res);
        }
        // Runs whether or not an adapter or callback was set, so any tap closes the dialog.
        dialog.dismiss();
      }
    });

    dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    // Clears the default window background so only the inflated layout is drawn.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        if (listView != null)
        {
          // Attaching on show means the list reflects whatever show stored just before
          // dialog.show() fired this listener.
          if (arrayAdapter != null)
          {
            listView.setAdapter(arrayAdapter);
          }
          else if (strings != null)
          {
            adapter = new SimpleStringAdapter(getContext(), strings);
            listView.setAdapter(adapter);
          }
        }
      }
    });
  }

  private void setTitle(String text)
  {
    // Title and separator are hidden or shown together, so the separator never appears without a
    // title.
    if (text == null)
    {
      title.setVisibility(View.GONE);
      titleSeparator.setVisibility(View.GONE);
    }
    else
    {
      title.setVisibility(View.VISIBLE);
      titleSeparator.setVisibility(View.VISIBLE);
      title.setTrText(text);
    }
  }

  public void show(List<String> strings, Callback callback)
  {
    if (dialog != null)
    {
      this.strings = strings;
      this.callback = callback != null ? callback
          : new SimpleCallback();
      dialog.show();
      Point p = new Point();
      DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager()
          .getDefaultDisplay(), p);
      // Width becomes the display width that DisplayUtils fills into p, while height wraps the
      // list. For example, a 1080-pixel-wide display gives a 1080-pixel-wide dialog.
      dialog.getWindow().setLayout(p.x, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  public void show(ArrayAdapter<String> arrayAdapter, Callback callback)
  {
    if (dialog != null)
    {
      this.arrayAdapter = arrayAdapter;
      this.callback = callback != null ? callback : new SimpleCallback();
      dialog.show();
      Point p = new Point();
      DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager()
          .getDefaultDisplay(), p);
      dialog.getWindow().setLayout(p.x, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

}
