/*
 * Drop-down adapter for a list of strings that draws one chosen row in darker, fake-bold text and
 * every other row in lighter, normal text.
 */
package com.qq.e.union.tools.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DropDownAdapter extends ArrayAdapter {

    /**
     * Set by the caller. It defaults to 0, so the first row is highlighted until it is changed.
     */
    public int selectedPosition;

    public DropDownAdapter(Context context, int res, List<String> list) {
        super(context, res, list);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The row layout's root view must be a TextView, or this cast fails.
        TextView tv = (TextView) view;
        if (selectedPosition == position) {
            tv.setTextColor(0xff373741);
            // Both branches set the colour and the bold flag, because recycled views still carry
            // the style of their previous row.
            tv.getPaint().setFakeBoldText(true);
        } else {
            tv.setTextColor(0xff6d6d6d);
            tv.getPaint().setFakeBoldText(false);
        }
        return view;
    }
}
