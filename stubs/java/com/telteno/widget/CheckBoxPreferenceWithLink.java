package com.telteno.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

/**
 * Stand-in for the maker's widget library (not available): a check box preference whose summary
 * ends with a tappable link line.
 */
public class CheckBoxPreferenceWithLink extends CheckBoxPreference {
    public String linkText;
    public View.OnClickListener linkClickListener;

    public CheckBoxPreferenceWithLink(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a changed linkText or linkClickListener.
     */
    public void notifyLinkChanged() {
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.findViewById(android.R.id.summary);
        if (!(view instanceof TextView) || TextUtils.isEmpty(linkText)) {
            return;
        }
        TextView summary = (TextView) view;
        SpannableStringBuilder text = new SpannableStringBuilder(summary.getText());
        if (text.length() > 0) {
            text.append('\n');
        }
        int start = text.length();
        text.append(linkText);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (linkClickListener != null) {
                    linkClickListener.onClick(widget);
                }
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        summary.setText(text);
        summary.setMovementMethod(LinkMovementMethod.getInstance());
        summary.setVisibility(View.VISIBLE);
    }
}
