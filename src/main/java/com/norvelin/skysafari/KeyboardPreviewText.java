/*
 * Text view whose rounded-corner background follows the night-vision state. Each visibility change
 * picks the night or day drawable, but only on API 21 and above.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class KeyboardPreviewText extends AppCompatTextView {

    public KeyboardPreviewText(Context context) {
        super(context);
    }

    public KeyboardPreviewText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardPreviewText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Because the choice is redone on every visibility change, a night-vision switch takes
        // effect the next time the view is shown or hidden.
        setBackgroundSkysafari();
    }

    private void setBackgroundSkysafari() {
        // Below API 21, whatever background the layout or style gave is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SkySafariActivity.isNightVision()) {
                setBackground(getResources().getDrawable(R.drawable.rounded_corner_night));
            }
            else if (!SkySafariActivity.isNightVision()) {
                setBackground(getResources().getDrawable(R.drawable.rounded_corner));
            }
        }
    }
}
