/*
 * Feeds a dialog's list from two parallel arrays: the platform's select_dialog_item row shows each
 * string, and getView puts the drawable at the same index before the text.
 */
package com.telsario.jemmel.utils.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of a dialog's list, each text with its icon before it.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final Drawable[] icons;

    public ArrayAdapterWithIcon(Context context, String[] items, Drawable[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // The icons array must be at least as long as the items, since position indexes both; a
        // null entry leaves that row without an icon.
        textView.setCompoundDrawablesWithIntrinsicBounds(icons[position], null, null, null);
        // The 12 dp gap is turned into pixels, e.g. 24 px at a density of 2.0.
        textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return textView;
    }
}
