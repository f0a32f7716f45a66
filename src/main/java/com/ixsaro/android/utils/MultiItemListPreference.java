/*
 * Backs a multi-choice list preference. When the dialog opens, the stored value is split into
 * items, and each entry value found among them starts ticked. Taps update checkedItems. On a
 * positive close, the ticked values are joined back, each followed by SEPARATOR, and saved only if
 * the change listener accepts the new string. getListFromValues is the shared parser for that
 * stored form and can also be used outside the dialog.
 */
package com.ixsaro.android.utils;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose dialog lets the user check several entries. The chosen values are
 * stored as one string, each value followed by SEPARATOR, e.g. "0~~1~~23~~".
 */
public class MultiItemListPreference extends ListPreference {

    public static final String SEPARATOR = "~~";

    /**
     * Holds one flag per entry value, in getEntryValues order. It is rebuilt each time the dialog
     * is prepared and is null before that.
     */
    private boolean[] checkedItems;

    public MultiItemListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entryValues = getEntryValues();
        List<String> chosen = getListFromValues(getValue());
        checkedItems = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            checkedItems[i] = chosen.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog, or a close before any dialog was prepared, leaves the stored value
        // as it was.
        if (!positiveResult || checkedItems == null) {
            return;
        }
        CharSequence[] entryValues = getEntryValues();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < entryValues.length; i++) {
            if (checkedItems[i]) {
                // Output order follows the entry values, not the order of taps. With values
                // ["0","1","23"], ticking "23" and then "0" gives "0~~23~~", and ticking none
                // gives "".
                value.append(entryValues[i]).append(SEPARATOR);
            }
        }
        if (callChangeListener(value.toString())) {
            setValue(value.toString());
        }
    }

    /**
     * Splits a stored value into its items: "" gives an empty list, "none" gives ["none"], and a
     * trailing separator is ignored.
     */
    public static List<String> getListFromValues(String values) {
        List<String> list = new ArrayList<String>();
        // A null value, as from an unset preference, gives an empty list instead of throwing.
        if (values == null) {
            return list;
        }
        // split drops trailing empty strings, and the length check skips empty items from doubled
        // separators. So "0~~1~~" gives ["0","1"] and "0~~~~1" also gives ["0","1"].
        for (String item : values.split(SEPARATOR)) {
            if (item.length() > 0) {
                list.add(item);
            }
        }
        return list;
    }
}
