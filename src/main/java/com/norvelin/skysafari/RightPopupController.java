/*
 * Builds a title-less dialog with one button per preset angle from 1° to 180°; a tap clamps the
 * angle to the chart's zoom range, sets it in radians under the renderer lock, tells the activity
 * the field changed and redraws. Tapping outside dismisses it.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Popup panel over the chart, the counterpart of LeftPopupController: buttons that set the
 * field of view to a preset angle, within the chart's zoom limits.
 */
public class RightPopupController {
    private static final float[] FIELDS_OF_VIEW = { 1.0f, 5.0f, 10.0f, 30.0f, 60.0f, 90.0f, 180.0f };

    private SkySafariActivity skySafari;
    private ChartView chartView;

    public RightPopupController(SkySafariActivity newSkySafari) {
        skySafari = newSkySafari;
        chartView = skySafari.chartView;
    }

    public void showRightPopupPanel() {
        Dialog dialog = new Dialog(skySafari);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

        View.OnClickListener fovClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preset comes from the button's tag; if getkZoomMaximum returned 120, the
                // 180° button would set 120°.
                float degrees = Math.max(chartView.getkZoomMinimum(), Math.min(chartView.getkZoomMaximum(), (Float) v.getTag()));
                synchronized (chartView.renderer) {
                    SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(degrees));
                }
                skySafari.fovChanged();
                chartView.setNeedsDisplay();
            }
        };

        LinearLayout content = new LinearLayout(skySafari);
        content.setOrientation(LinearLayout.VERTICAL);
        for (float fov : FIELDS_OF_VIEW) {
            Button button = new Button(skySafari);
            // Labels have no decimals, so 30 shows as 30°.
            button.setText(String.format("%.0f\u00B0", fov));
            // The tag is a boxed Float, which the shared click listener reads back to learn the
            // button's angle.
            button.setTag(fov);
            button.setOnClickListener(fovClickListener);
            content.addView(button);
        }
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);

        float scale = skySafari.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Below the status view, at the top-right corner, with the chart left undimmed.
        params.y = (int)(skySafari.getStatusView().getHeight() + 20.0f * scale);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = 0;
        params.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(params);

        dialog.show();

        // Coloured after show, when the content is attached, so getRootView reaches the dialog
        // window's root rather than stopping at content.
        Utility.colorize(content.getRootView(), true, true);
    }
}
