/*
 * Lets a checkbox preference's title wrap onto several lines. The constructors pass straight
 * through to the superclass. After the normal binding, onBindViewHolder turns off single-line mode
 * on the title view.
 */
package com.ixlerel.dev664634.app1098552;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

// This class allows to change the number of lines of the CheckboxPreference title
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // If the bound layout has no android.R.id.title view, the title is left as the superclass
        // set it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
