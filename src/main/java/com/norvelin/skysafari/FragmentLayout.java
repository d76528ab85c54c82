package com.norvelin.skysafari;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Root layout of a fragment's view. A fragment may set backgroundColor before the view is
 * attached, e.g. a transparent colour for a pop-over that lets the chart show through; left at
 * 0, the layout keeps its own background.
 */
public class FragmentLayout extends LinearLayout {
    int backgroundColor;

    public FragmentLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A vertical fragment layout holding the title bar that CustomTitleFragment wires up. */
    static FragmentLayout withTitleBar(LayoutInflater inflater) {
        FragmentLayout layout = new FragmentLayout(inflater.getContext());
        // opaque and taking the touches, as the screens made from layout files are
        TypedArray theme = inflater.getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        layout.setBackgroundColor(theme.getColor(0, 0));
        theme.recycle();
        layout.setClickable(true);
        layout.addView(inflater.inflate(R.layout.done_titlebar, layout, false));
        return layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (backgroundColor != 0)
            setBackgroundColor(backgroundColor);
    }
}
