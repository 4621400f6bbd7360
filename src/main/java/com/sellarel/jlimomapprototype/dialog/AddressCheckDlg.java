/*
 * Shows a dialog that has the user pick one building number when an address's building is a range,
 * or enter one when it has none. show normalises the building and parses it into part1, part2,
 * numeric bounds and partsCount, then chooses a mode. A numeric range of width 20 or less becomes
 * a wheel of at most 21 entries; wider or lettered ranges use a validated text field. A building
 * without a dash is returned through the callback without showing anything. On OK, the entry is
 * validated, refused if it repeats the original range, and written into the address passed to
 * show. The mode lives only in the two body layouts' visibility, and the parsed fields are shared
 * state written by show and read on OK.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_Address;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Not a Dialog subclass: it owns one Dialog built in the constructor and reused on every call to
 * show.
 */
public class AddressCheckDlg
{
   public static final String TAG = AddressCheckDlg.class.getCanonicalName();

   /**
    * Receives the address after the user confirms, or the unchanged input address when show finds
    * no dash in the building and skips the dialog.
    */
   public interface Callback
   {
      public void onOk(Ws_Address address);
   };

   /**
    * LIST picks the building from the wheel and ENTER_FIELD from the text field; getDialogMode
    * reads the current mode back from layout visibility instead of storing it.
    */
   enum DialogMode
   {
      LIST, ENTER_FIELD
   };

   /**
    * Default that show uses when no callback is given: it ignores the address and only closes the
    * dialog. As an inner class it reaches this instance's dialog.
    */
   public class SimpleCallback implements Callback
   {
      @Override
      public void onOk(Ws_Address res)
      {
         if (dialog != null)
         {
            // we dont care about the results
            hideKeyboard();
            dialog.dismiss();
         }
      }
   }

   private Dialog dialog;
   private Callback callback;

   private WheelView addrWheelView;
   /**
    * Wheel entries built by parseNumbersDashes. Each parse method resets it to empty first, so a
    * list from an earlier show is not reused; the show listener reads it.
    */
   private String[] addrStrArray = {};

   // Arrays for Address
   private ArrayList<String> arrayList;
   /**
    * Building from the input address after removeAndReplace, or an empty string when the address
    * has none; both validation and the duplicate check compare the entry with it.
    */
   private String initialBuilding;
   /**
    * Inclusive numeric bounds of the range, e.g. 5 and 200 for 1-5-1-200; only parseNumbersDashes
    * sets them.
    */
   private int maxRange = 0;
   private int minRange = 0;
   /**
    * Bounds for entries typed without the dash, made by joining the first piece to each bound, so
    * 1-5-1-200 gives 15 and 1200.
    */
   private int condensedMaxRange = 0;
   private int condensedMinRange = 0;
   /**
    * Width of the numeric range: 20 or less selects the wheel, anything wider the text field.
    */
   private int diff = 0;
   /**
    * First two dash-separated pieces of the initial building, used in sample hints and to put the
    * dash back in condensed entries.
    */
   private String part1;
   private String part2;

   /**
    * Number of dash-separated pieces in the initial building. Validation and handleException act
    * only on 2 or 4.
    */
   private int partsCount = 0;

   /**
    * Set when a digits-only entry passed the condensed check, and cleared at the start of each
    * ENTER_FIELD validation. getAddress reads it, so validation must run before getAddress.
    */
   private boolean isCondensedFormat = false;
   // Regular expressions
   private Pattern pattern;
   /**
    * Together with pattern, scratch state overwritten by each letter check; no other method reads
    * either.
    */
   private Matcher matcher;

   private final Context context;

   protected Context getContext()
   {
      return context;
   }

   /**
    * Builds the whole dialog once; nothing appears until show is called.
    */
   public AddressCheckDlg(Context context)
   {
      this.context = context;
      init();
   }

   private TrButton okButton;
   private TrRobotoTextView title;

   private TrEditText buildingNumberEt;
   private TrRobotoTextView buildingCurrentNumberTv;
   private TrRobotoTextView chooseNumberLabelTv;

   private CharSequence defaultTitleText;
   private CharSequence defaultChooseNumberLabelText;
   private int defaultCurrentNumberVisibility;

   private LinearLayout bodyBuildingListLayout;
   private LinearLayout bodyBuildingEnterLayout;

   /**
    * This is to be invoked only via the constructor.
    */
   @SuppressLint("InflateParams")
   private void init()
   {
      // Inflated with no parent; setContentView below makes the dialog its container.
      LayoutInflater inflater = LayoutInflater.from(getContext());
      RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_address_check, null);

      arrayList = new ArrayList<String>();
      bodyBuildingListLayout = (LinearLayout) rootView.findViewById(R.id.ac_dlg_body_building_list);
      bodyBuildingEnterLayout = (LinearLayout) rootView.findViewById(R.id.ac_dlg_body_building_edit);

      okButton = (TrButton) rootView.findViewById(R.id.ac_dlg_ok_btn);
      title = (TrRobotoTextView) rootView.findViewById(R.id.ac_dlg_title);
      buildingNumberEt = (TrEditText) rootView.findViewById(R.id.ac_dlg_bldng_num_et);
      chooseNumberLabelTv = (TrRobotoTextView) rootView.findViewById(R.id.ac_dlg_bldng_num_tv);
      buildingCurrentNumberTv = (TrRobotoTextView) rootView.findViewById(R.id.ac_dlg_current_bldng_num_tv);
      // Captured before any show changes them; show restores these whenever isBuildingNumberError
      // is false.
      defaultTitleText = title.getText();
      defaultChooseNumberLabelText = chooseNumberLabelTv.getText();
      defaultCurrentNumberVisibility = buildingCurrentNumberTv.getVisibility();

      addrWheelView = (WheelView) rootView.findViewById(R.id.ac_wheel_addr);

      dialog = new Dialog(getContext());
      // Removes the window's own title bar so the layout's title view is the only heading; Android
      // requires this before setContentView.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(rootView);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); // transparent background

      // Wait until the dialog is showing and then initialize the adapter,
      // so it uses the array prepared in show().
      dialog.setOnShowListener(new DialogInterface.OnShowListener()
      {
         @Override
         public void onShow(DialogInterface dialog)
         {
            // Rebuilt on every showing from whatever array the latest show left in addrStrArray;
            // an empty array gives an empty wheel.
            addrAdapter = new ArrayWheelAdapter<String>(getContext(), addrStrArray);
            addrAdapter.setItemResource(R.layout.wheel_addr_text_item);
            addrAdapter.setItemTextResource(R.id.wheel_text_item_textview);
            addrWheelView.setViewAdapter(addrAdapter);
            addrWheelView.setVisibleItems(7);
         }
      });

      okButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Order matters: isPassingCriteria sets isCondensedFormat before getAddress reads it.
            // A failed check has already cleared the field and set a red hint, while a match with
            // the original building only logs and leaves the dialog open.
            if (isPassingCriteria())
            {
               Logger.print(TAG, "Criteria Passed");
               if (!isBuildingMatching())
               {
                  // Good
                  if (callback != null)
                  {
                     // The callback runs before the dialog is closed here; SimpleCallback also
                     // hides the keyboard and dismisses on its own.
                     callback.onOk(getAddress());

                     hideKeyboard();
                     dialog.dismiss();
                  }
               }
               else
               {
                  Logger.print(TAG, "The Addresses Matched - ERROR");
               }
            }
            else
            {
               Logger.print(TAG, "Critera Did Not Pass");
            }
         }
      });
   }

   /**
    * The Ws_Address passed to show; getAddress sets the building on this same object.
    */
   private Ws_Address address;
   /**
    * Null until the dialog is first shown, because only the show listener creates it.
    */
   private ArrayWheelAdapter<String> addrAdapter;

   /**
    * Writes the current choice into the address and returns it. LIST mode takes the wheel's
    * selected text and returns null if the wheel has never been shown. ENTER_FIELD takes the
    * trimmed field text, with the dash restored for a condensed entry, e.g. 150 becomes 1-50 when
    * part1 is 1. An empty choice keeps the existing building. prepareAddress runs whenever a value
    * is returned, including when the mode is neither.
    */
   public Ws_Address getAddress()
   {
      if (getDialogMode() == DialogMode.LIST)
      {
         if (addrWheelView != null)
         {
            if (addrAdapter == null)
            {
               return null;
            }
            String buildingStr = (String) addrAdapter.getItemText(addrWheelView.getCurrentItem());
            if (buildingStr != null && !buildingStr.isEmpty())
            {
               address.setBuilding(buildingStr);
            }
         }
      }
      else if (getDialogMode() == DialogMode.ENTER_FIELD)
      {

         String buildingStr = buildingNumberEt.getText().toString().trim();

         if (buildingStr != null && !buildingStr.isEmpty())
         {
            if (isCondensedFormat)
            {
               address.setBuilding(reverseCondensedBuildingStr());
            }
            else
            {
               address.setBuilding(buildingStr);
            }
         }
      }

      address.prepareAddress();
      return address;
   }

   /**
    * Validates the typed building in ENTER_FIELD mode; any other mode passes. Empty input fails,
    * and an address with no building accepts any non-empty entry. Otherwise partsCount and the
    * initial building's shape pick the check: four pieces use the lettered or the numeric dash
    * check; two pieces use the letter check or, for a digits-only entry, the range check. A parts
    * count other than 2 or 4 fails with no hint. Number parsing errors end in handleException.
    */
   private boolean isPassingCriteria()
   {
      boolean result = true;

      if (getDialogMode() == DialogMode.ENTER_FIELD)
      {
         result = false;
         // Reset first so a condensed result from an earlier attempt cannot carry into this one.
         isCondensedFormat = false;
         try
         {
            if (!isBuildingStrNullOrEmpty())
            {
               // Missing-building case: there is no range to compare with, so any non-empty entry
               // passes.
               if (address.getBuilding() == null)
               {
                  return true;
               }

               if (partsCount == 4)
               {
                  // Contains letters?
                  if (isInitialBuildingContainingLetters() && isInitialBuildingContainingDashes())
                  {
                     // -- A-2-A-3
                     // Check string contains letters and digits and dash
                     result = handleContainsLettersDashes();
                  }
                  else if (!isInitialBuildingContainingLetters() && isInitialBuildingContainingDashes())
                  {
                     // --1-5-1-200
                     // Compare with initial & make sure it is within range.
                     result = handleContainsDashes();
                  }
               }
               else if (partsCount == 2)
               {
                  // Check existence of letters
                  // Check only digits range or letters
                  if (isInitialBuildingContainingLetters())
                  {
                     // --A-G
                     // Check string contains letters
                     result = handleContainsLetters();
                  }
                  else if (isOnlyNumbers())
                  {
                     // --100
                     result = handleContainsOnlyNumbers();
                  }
                  else
                  {
                     // update view
                     buildingNumberEt.getText().clear();
                     // Reached for a numeric two-piece range when the entry is not digits only,
                     // e.g. 1-50 for 1-100.
                     buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
                     buildingNumberEt.setTrHint("Invalid building, e.g. " + part1);

                     result = false;
                  }
               }
            }
         }
         catch (Exception e)
         {
            Logger.print(TAG, e.getMessage());
            handleException();
            result = false;
         }
      }
      return result;
   }

   /**
    * Prepares and opens the dialog for one address. A null callback becomes SimpleCallback, and a
    * null address only dismisses. A building is normalised and parsed, which may switch the mode
    * to ENTER_FIELD; if it has no dash, the callback gets the input address at once and nothing is
    * shown. A null building opens the text field with nothing to compare against.
    */
   public void show(Ws_Address inputAddress, boolean isBuildingNumberError, Callback callback)
   {
      if (dialog != null)
      {
         this.callback = callback;

         if (this.callback == null)
         {
            this.callback = new SimpleCallback();
         }

         // The missing-building case changes these texts; other shows restore the defaults.
         if (isBuildingNumberError)
         {
            title.setText("Building Number Missing");
            chooseNumberLabelTv.setText("Enter Building Number");
            buildingCurrentNumberTv.setVisibility(View.GONE);
         }
         else
         {
            title.setText(defaultTitleText);
            chooseNumberLabelTv.setText(defaultChooseNumberLabelText);
            buildingCurrentNumberTv.setVisibility(defaultCurrentNumberVisibility);
         }

         if (inputAddress != null)
         {
            address = inputAddress;

            if (inputAddress.getBuilding() != null)
            {
               initialBuilding = removeAndReplace(inputAddress.getBuilding());
               // LIST is the starting mode; the parse methods may switch it to ENTER_FIELD.
               setDialogMode(DialogMode.LIST);

               if (!checkAddressTypeNSetValues())
               {
                  // skip this dialog, return the result
                  this.callback.onOk(inputAddress);
                  return;
               }
            }
            else
            {
               // building is null
               initialBuilding = "";
               setDialogMode(DialogMode.ENTER_FIELD);
            }
            // Sized after showing so the window spans the full display width while its height
            // follows the content.
            dialog.show();
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, LayoutParams.WRAP_CONTENT);
         }
         else
         {
            // Address is null, close the dialog
            dialog.dismiss();
         }
      }
   }

   /**
    * Sends the initial building to a parser by whether it has letters and a dash, or only a dash.
    * It returns false when there is no dash, which makes show skip the dialog; e.g. 12A returns
    * false.
    */
   private boolean checkAddressTypeNSetValues()
   {
      boolean result = true;

      // Format 1: 1-100
      // Check for e.g. 1-200, ensure string contains dash and digits, add the
      // max and min values as upper and lower values.

      // Format 2: A-G
      // Check existence of letters

      if (isInitialBuildingContainingLetters() && isInitialBuildingContainingDashes())
      {
         // Format 2
         parseLettersNumbersDashes();
      }
      else if (isInitialBuildingContainingDashes())
      {
         // Format 1
         parseNumbersDashes();
      }
      else
      {
         result = false;
      }

      return result;
   }

   /**
    * True when the ENTER_FIELD entry repeats the original building, compared as typed and again
    * with all dashes removed. With initial 1-5-1-200, both 1-5-1-200 and 151200 match. It is
    * always false in other modes and for an empty entry.
    */
   private boolean isBuildingMatching()
   {
      boolean result = false;

      if (getDialogMode() == DialogMode.ENTER_FIELD)
      {
         String buildingStr = buildingNumberEt.getText().toString().trim();

         if (buildingStr != null && !buildingStr.isEmpty())
         {
            // logic of detection of duplications

            if (!buildingStr.equals(initialBuilding) && !buildingStr.replaceAll("-", "").equals(initialBuilding.replaceAll("-", "")))
            {
               // good
               result = false;
            }
            else
            {
               // bad
               result = true;
            }
         }
         else
         {
            result = false;
         }
      }
      return result;
   }

   private Boolean isOnlyNumbers()
   {
      // True only when the trimmed entry is one or more ASCII digits, so signs, inner spaces and
      // dashes fail.
      String buildingStr = buildingNumberEt.getText().toString().trim();

      if (buildingStr != null && !buildingStr.isEmpty())
      {
         if (buildingStr.matches("[0-9]+"))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
   }

   private boolean isBuildingStrNullOrEmpty()
   {
      String buildingStr = buildingNumberEt.getText().toString().trim();

      if (buildingStr == null || buildingStr.isEmpty())
      {
         return true;
      }

      return false;
   }

   private boolean isBuildingStrContainingDashes()
   {
      // A dash anywhere counts, including a leading or trailing one.
      String buildingStr = buildingNumberEt.getText().toString().trim();

      if (buildingStr != null && !buildingStr.isEmpty() && buildingStr.contains("-"))
      {
         return true;
      }
      return false;
   }

   public boolean isBuildingStrContainingLetters()
   {
      // find succeeds on a single ASCII letter anywhere in the entry; letters outside a-z and A-Z
      // do not count.
      String buildingStr = buildingNumberEt.getText().toString().trim();
      pattern = Pattern.compile("[a-zA-Z]+");
      matcher = pattern.matcher(buildingStr);

      boolean found = matcher.find();

      return found;
   }

   public boolean isInitialBuildingContainingLetters()
   {
      pattern = Pattern.compile("[a-zA-Z]+");
      matcher = pattern.matcher(initialBuilding);

      boolean found = matcher.find();

      return found;
   }

   private boolean isInitialBuildingContainingDashes()
   {
      if (initialBuilding != null && !initialBuilding.isEmpty() && initialBuilding.contains("-"))
      {
         return true;
      }
      return false;
   }

   private void hideKeyboard()
   {
      // The text field supplies the window token, which belongs to the dialog's window, whichever
      // layout is visible.
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(buildingNumberEt.getWindowToken(), 0);
   }

   private void setDialogMode(DialogMode mode)
   {
      // Sets the mode only through the two body layouts' visibility, the same state getDialogMode
      // reads.
      switch (mode)
      {
      case ENTER_FIELD:
         bodyBuildingEnterLayout.setVisibility(View.VISIBLE);
         bodyBuildingListLayout.setVisibility(View.GONE);
         break;
      case LIST:
         bodyBuildingEnterLayout.setVisibility(View.GONE);
         bodyBuildingListLayout.setVisibility(View.VISIBLE);
         break;
      default:
         break;
      }
   }

   private DialogMode getDialogMode()
   {
      // Returns null for any other visibility combination; callers then skip their mode-specific
      // work.
      DialogMode res = null;

      if (bodyBuildingEnterLayout != null && bodyBuildingListLayout != null)
      {
         if (bodyBuildingEnterLayout.getVisibility() == View.VISIBLE && bodyBuildingListLayout.getVisibility() == View.GONE)
         {
            res = DialogMode.ENTER_FIELD;
         }
         else if (bodyBuildingEnterLayout.getVisibility() == View.GONE && bodyBuildingListLayout.getVisibility() == View.VISIBLE)
         {
            res = DialogMode.LIST;
         }
      }
      return res;
   }

   private String removeAndReplace(String buildingStr)
   {
      // Collapses each run of two or more dashes into one, e.g. 1--5---1-200 becomes 1-5-1-200,
      // then passes the result and a dash to StringUtils.removeEnd. Null and empty strings come
      // back unchanged.
      if (buildingStr != null && !buildingStr.isEmpty())
      {
         return StringUtils.removeEnd(buildingStr.replaceAll("--+", "-"), "-");
      }
      return buildingStr;
   }

   private boolean handleContainsOnlyNumbers()
   {
      String buildingStr = buildingNumberEt.getText().toString().trim();

      // Inclusive range check, e.g. 50 passes for 1-100 and 150 fails. A number too large for an
      // int throws, and isPassingCriteria turns that into handleException.
      if (Integer.valueOf(buildingStr) >= minRange && Integer.valueOf(buildingStr) <= maxRange)
      {
         // Good
         return true;
      }
      else
      {
         // Bad
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid building, not within range");

         return false;
      }
   }

   private boolean handleContainsLetters()
   {
      // Needs at least one letter in the entry; no range of letters is checked. On failure the
      // hint shows part1 as a sample.
      if (isBuildingStrContainingLetters())
      {
         // Good
         return true;
      }
      else
      {
         // Bad
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid building, e.g. " + part1);
         return false;
      }
   }

   private boolean handleContainsLettersDashes()
   {
      // Needs at least one letter and one dash; on failure the hint shows the first endpoint, e.g.
      // A-2.
      if (isBuildingStrContainingLetters() && isBuildingStrContainingDashes())
      {
         // Good
         return true;
      }
      else
      {
         // Bad
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid building, e.g. " + part1 + "-" + part2);
         return false;
      }
   }

   private boolean handleContainsDashes()
   {
      // Numeric four-piece ranges accept two forms: with a dash, checked by
      // isWithinMaxMinRangeNContainsDashes, or digits only, checked against the condensed bounds.
      // An entry with letters takes the last branch.
      if (!isBuildingStrContainingLetters() && isBuildingStrContainingDashes())
      {
         if (isWithinMaxMinRangeNContainsDashes())
         {
            // Good
            return true;
         }

         // Bad
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid building, e.g. " + part1 + "-" + part2);
         return false;
      }
      else if (!isBuildingStrContainingLetters() && !isBuildingStrContainingDashes())
      {
         // Digits only: the user typed the building without the dash,
         // e.g. 150 for 1-50.
         if (isWithinCondensedMaxMinRanges())
         {
            // Good
            // stored later with the dash put back after part1
            isCondensedFormat = true;
            return true;
         }

         // Bad
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid building, e.g. " + part1 + "-" + part2);
         return false;
      }
      else
      {
         // Bad
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid building, e.g. " + part1 + "-" + part2);
         return false;
      }
   }

   private boolean isWithinMaxMinRangeNContainsDashes()
   {
      boolean res = true;
      String buildingStr = buildingNumberEt.getText().toString().trim();
      // Needs exactly two pieces, and only the second is checked against minRange and maxRange.
      // With 1-5-1-200, 1-50 passes while 1-250, 1-2-3 and 1- fail. A non-numeric second piece
      // throws and is handled by isPassingCriteria.
      String parts[] = buildingStr.split("-");

      if (parts.length == 2)
      {
         if ((Integer.valueOf(parts[1]) >= minRange) && (Integer.valueOf(parts[1]) <= maxRange))
         {
            // Good
         }
         else
         {
            // Bad
            res = false;
         } 
      }
      else
      {
         res = false;
      }
      return res;
   }

   private boolean isWithinCondensedMaxMinRanges()
   {
      String buildingStr = buildingNumberEt.getText().toString().trim();

      // The entry must begin with part1 and, read as one number, lie within the condensed bounds.
      // With 1-5-1-200 the bounds are 15 and 1200, so 150 passes, 250 fails the prefix test and
      // 1201 the upper bound.
      if (buildingStr.startsWith(part1) && (Integer.valueOf(buildingStr) >= condensedMinRange) && (Integer.valueOf(buildingStr) <= condensedMaxRange))
      {
         // Good
         return true;
      }
      return false;
   }

   private String reverseCondensedBuildingStr()
   {
      String buildingStr = buildingNumberEt.getText().toString().trim();

      // Inserts the dash after the first occurrence of part1, which is the start since validation
      // required that prefix. Quoting keeps any regex characters in part1 literal.
      String newStr = buildingStr.replaceFirst(Pattern.quote(part1), Matcher.quoteReplacement(part1 + "-"));
      return newStr;
   }

   private void parseLettersNumbersDashes()
   {
      // Lettered ranges leave the wheel empty. Four pieces with equal first and third, e.g.
      // A-2-A-30, switch to the text field with the range shown and the first endpoint as hint;
      // two pieces, e.g. A-G, do the same using part1. Other shapes keep LIST mode.
      String parts[] = initialBuilding.split("-");
      partsCount = parts.length;
      addrStrArray = new String[] {};

      try
      {
         if (parts.length == 4)
         {
            part1 = parts[0];
            part2 = parts[1];

            if (parts[0].equals(parts[2]))
            {
               // e.g. A-2-A-30
               buildingCurrentNumberTv.setTrText(parts[0] + "-" + parts[1] + " to " + parts[2] + "-" + parts[3]);

               setDialogMode(DialogMode.ENTER_FIELD);

               buildingNumberEt.setTrHint("e.g. " + parts[0] + "-" + parts[1]);

            }
         }
         else if (parts.length == 2)
         {
            part1 = parts[0];
            part2 = parts[1];

            setDialogMode(DialogMode.ENTER_FIELD);
            buildingCurrentNumberTv.setTrText(parts[0] + " to " + parts[1]);
            buildingNumberEt.setTrHint("e.g. " + parts[0]);
         }
      }
      catch (Exception e)
      {
         Logger.print(TAG, e.getMessage());
      }
   }

   private void parseNumbersDashes()
   {
      // Numeric ranges. With two pieces, 3-7 has diff 4 and lists 3 to 7, while 1-100 has diff 99
      // and uses the text field. Four pieces need equal first and third pieces: 1-5-1-10 lists 1-5
      // through 1-10, and 1-5-1-200 sets bounds 5 to 200 and condensed 15 to 1200, then uses the
      // text field. Parse errors are logged and can leave fields partly set.
      String parts[] = initialBuilding.split("-");
      partsCount = parts.length;
      addrStrArray = new String[] {};
      arrayList.clear();

      try
      {
         if (parts.length == 4)
         {
            part1 = parts[0];
            part2 = parts[1];

            if (parts[0].equals(parts[2]))
            {
               diff = Integer.parseInt(parts[3]) - Integer.parseInt(parts[1]);
               maxRange = Integer.parseInt(parts[3]);
               minRange = Integer.parseInt(parts[1]);

               condensedMaxRange = Integer.parseInt(parts[2] + parts[3]);
               condensedMinRange = Integer.parseInt(parts[0] + parts[1]);

               if (diff <= 20)
               {
                  setDialogMode(DialogMode.LIST);
                  for (int i = minRange; i <= maxRange; i++)
                  {
                     // parseInt drops leading zeros from the prefix, so 01-5-01-8 lists 1-5 to
                     // 1-8.
                     arrayList.add(Integer.parseInt(parts[0]) + "-" + i);
                  }
                  addrStrArray = arrayList.toArray(new String[arrayList.size()]);
               }
               else
               {
                  setDialogMode(DialogMode.ENTER_FIELD);
                  buildingCurrentNumberTv.setTrText(parts[0] + "-" + parts[1] + " to " + parts[2] + "-" + parts[3]);

                  buildingNumberEt.setTrHint("e.g. " + parts[0] + "-" + parts[1]);
               }

            }
         }
         else if (parts.length == 2)
         {
            part1 = parts[0];
            part2 = parts[1];
            diff = Integer.parseInt(parts[1]) - Integer.parseInt(parts[0]);
            maxRange = Integer.parseInt(parts[1]);
            minRange = Integer.parseInt(parts[0]);

            if (diff <= 20)
            {
               setDialogMode(DialogMode.LIST);

               for (int i = minRange; i <= maxRange; i++)
               {
                  arrayList.add("" + i);
               }
               addrStrArray = arrayList.toArray(new String[arrayList.size()]);
            }
            else
            {
               setDialogMode(DialogMode.ENTER_FIELD);
               buildingCurrentNumberTv.setTrText(parts[0] + " to " + parts[1]);

               buildingNumberEt.setTrHint("e.g. " + parts[0]);
            }
         }
      }
      catch (Exception e)
      {
         Logger.print(TAG, e.getMessage());
      }
   }

   private void handleException()
   {
      // Clears the field and shows a sample hint suited to the parsed shape; for any other parts
      // count the entry is left as typed.
      if (partsCount == 4)
      {
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid Building, eg. " + part1 + "-" + part2);

      }
      else if (partsCount == 2)
      {
         buildingNumberEt.getText().clear();
         buildingNumberEt.setHintTextColor(getContext().getResources().getColor(R.color.material_red_300));
         buildingNumberEt.setTrHint("Invalid building, e.g. " + part1);
      }
   }
}
