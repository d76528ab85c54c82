/*
 * Builds and shows a floating dialog from which the user can aim the chart at a compass direction,
 * step the star and deep-sky magnitude limits, and switch the chart's coordinate system. The
 * constructor prepares a self-reposting task that steps whichever magnitude button is held.
 * showLeftPopupPanel must run before that task or either update helper, because it inflates the
 * layout and assigns the button and label fields they compare against and write to. Each handler
 * changes SkyChart's static state, refreshes this panel's labels or button selection, and asks the
 * chart view to redraw.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LeftPopupController implements Constants {
    private SkySafariActivity skySafari;
    private Dialog dialog;
    private ChartView chartView;
    private Settings settings;
    private Button northBtn;
    private Button eastBtn;
    private Button southBtn;
    private Button westBtn;
    private TextView starMagLabel;
    private TextView dsoMagLabel;
    private String starMagStr;
    private String dsoMagStr;
    private Button starMagMinusBtn;
    private Button starMagPlusBtn;
    private Button dsoMagMinusBtn;
    private Button dsoMagPlusBtn;
    private Button horizonCoordsBtn;
    private Button equatorialCoordsBtn;
    private Button eclipticCoordsBtn;
    private Button galacticCoordsBtn;
    /**
     * The magnitude button currently held down, or null once the touch ends; the repeat task
     * compares it against the four magnitude buttons to pick which limit to step.
     */
    private View viewPressed;
    private Handler repeatHandler;
    private Runnable repeatTask;

    public LeftPopupController(SkySafariActivity newSkySafari) {
        skySafari = newSkySafari;
        chartView = skySafari.chartView;
        settings = skySafari.settings;

        repeatHandler = new Handler();
        // Steps the limit tied to viewPressed by 0.1 magnitude, refreshes the labels and chart,
        // then re-posts itself after 300 ms, so a held button keeps stepping (for example 6.0,
        // 6.1, 6.2 …) until the touch listener removes the callback. If viewPressed matches none
        // of the buttons, no limit changes but the refresh and re-post still happen.
        repeatTask = new Runnable() {
            @Override
            public void run() {
                if (viewPressed == starMagMinusBtn) {
                    float newMag = SkyChart.getStarMagnitudeLimit() - 0.1f;
                    SkyChart.setStarMagnitudeLimit(newMag);
                } else if (viewPressed == starMagPlusBtn) {
                    float newMag = SkyChart.getStarMagnitudeLimit() + 0.1f;
                    SkyChart.setStarMagnitudeLimit(newMag);
                }
                if (viewPressed == dsoMagMinusBtn) {
                    float newMag = SkyChart.getDeepSkyMagnitudeLimit() - 0.1f;
                    SkyChart.setDeepSkyMagnitudeLimit(newMag);
                } else if (viewPressed == dsoMagPlusBtn) {
                    float newMag = SkyChart.getDeepSkyMagnitudeLimit() + 0.1f;
                    SkyChart.setDeepSkyMagnitudeLimit(newMag);
                }
                updateMagLimits();
                chartView.setNeedsDisplay();
                repeatHandler.postDelayed(this, 300);
            }
        };
    }

    public void showLeftPopupPanel() {
        // A new Dialog is built on every call, so the button and label fields always refer to the
        // most recently shown panel.
        dialog = new Dialog(skySafari);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

        View.OnTouchListener magTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    viewPressed = view;
                    // Pending runs are cleared before the immediate run, so a tap steps once at
                    // once and only one repeat chain is ever queued.
                    repeatHandler.removeCallbacks(repeatTask);
                    repeatTask.run();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    repeatHandler.removeCallbacks(repeatTask);
                    viewPressed = null;
                }
                // Returning false leaves the event unconsumed, so the button still runs its own
                // touch handling, such as its pressed state.
                return false;
            }
        };

        // Coordinate codes: 1 = equatorial, 2 = horizon, 3 = ecliptic, 4 = galactic
        View.OnClickListener compassClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float az;
                // If another system is active, the chart is switched to code 2 and the selection
                // buttons are refreshed before the field is set to 90 degrees and the chart is
                // recentred.
                if (SkyChart.getCoordinates() != 2) {
                    SkyChart.setCoordinates(2);
                    updateCoordsBtns();
                }
                SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(90.0f));

                // North, east, south and west map to azimuths 0, 90, 180 and 270 degrees, and any
                // other view falls back to 0. The centre is then set to that azimuth with 25
                // degrees as the second coordinate, both in radians; East, for example, gives
                // (90°, 25°).
                if (v == northBtn) {
                    az = 0.0f;
                } else if (v == eastBtn) {
                    az = 90.0f;
                } else if (v == southBtn) {
                    az = 180.0f;
                } else if (v == westBtn) {
                    az = 270.0f;
                } else {
                    az = 0.0f;
                }
                // The selected-object lock is cleared before recentring, and the activity is told
                // that both the centre and the field of view changed.
                SkyChart.setSelectedObjectLocked(false);
                SkyChart.setChartCenter(AstroLib.DEG_TO_RAD(az), AstroLib.DEG_TO_RAD(25.0f));
                skySafari.centerCoordsChanged();
                skySafari.fovChanged();
                updateMagLimits();
                chartView.setNeedsDisplay();
            }
        };

        View.OnClickListener coordsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int coords;
                // Maps the tapped button to its coordinate code, and an unrecognised view defaults
                // to code 2.
                if (v == horizonCoordsBtn) {
                    coords = 2;
                } else if (v == equatorialCoordsBtn) {
                    coords = 1;
                } else if (v == eclipticCoordsBtn) {
                    coords = 3;
                } else if (v == galacticCoordsBtn) {
                    coords = 4;
                } else {
                    coords = 2;
                }
                SkyChart.setCoordinates(coords);
                skySafari.updateHUD();
                updateCoordsBtns();
                chartView.setNeedsDisplay();
            }
        };

        LinearLayout content = (LinearLayout) skySafari.getLayoutInflater().inflate(R.layout.left_popup_panel, null, false);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);

        northBtn = (Button) dialog.findViewById(R.id.leftPopupNorthBtn);
        eastBtn = (Button) dialog.findViewById(R.id.leftPopupEastBtn);
        southBtn = (Button) dialog.findViewById(R.id.leftPopupSouthBtn);
        westBtn = (Button) dialog.findViewById(R.id.leftPopupWestBtn);
        northBtn.setOnClickListener(compassClickListener);
        eastBtn.setOnClickListener(compassClickListener);
        southBtn.setOnClickListener(compassClickListener);
        westBtn.setOnClickListener(compassClickListener);

        starMagLabel = (TextView)dialog.findViewById(R.id.leftPopupStarMagLabel);
        dsoMagLabel = (TextView)dialog.findViewById(R.id.leftPopupDSOMagLabel);
        // The label texts from the layout are read once as format templates, before
        // updateMagLimits first overwrites them; a later read would return the formatted text
        // instead of the template.
        starMagStr = starMagLabel.getText().toString();
        dsoMagStr = dsoMagLabel.getText().toString();
        starMagMinusBtn = (Button)dialog.findViewById(R.id.leftPopupStarMagMinus);
        starMagPlusBtn = (Button)dialog.findViewById(R.id.leftPopupStarMagPlus);
        dsoMagMinusBtn = (Button)dialog.findViewById(R.id.leftPopupDSOMagMinus);
        dsoMagPlusBtn = (Button)dialog.findViewById(R.id.leftPopupDSOMagPlus);

        starMagMinusBtn.setOnTouchListener(magTouchListener);
        starMagPlusBtn.setOnTouchListener(magTouchListener);
        dsoMagMinusBtn.setOnTouchListener(magTouchListener);
        dsoMagPlusBtn.setOnTouchListener(magTouchListener);
        // The labels are first filled only after the templates and magnitude buttons exist, since
        // updateMagLimits uses both.
        updateMagLimits();

        horizonCoordsBtn = (Button)dialog.findViewById(R.id.leftPopupHorizonBtn);
        equatorialCoordsBtn = (Button)dialog.findViewById(R.id.leftPopupEquatorialBtn);
        eclipticCoordsBtn = (Button)dialog.findViewById(R.id.leftPopupEclipticBtn);
        galacticCoordsBtn = (Button)dialog.findViewById(R.id.leftPopupGalacticBtn);
        horizonCoordsBtn.setOnClickListener(coordsClickListener);
        equatorialCoordsBtn.setOnClickListener(coordsClickListener);
        eclipticCoordsBtn.setOnClickListener(coordsClickListener);
        galacticCoordsBtn.setOnClickListener(coordsClickListener);

        // In orbit mode every coordinate and compass button is disabled, while the magnitude
        // buttons stay active.
        if (SkyChart.inOrbitMode()) {
            horizonCoordsBtn.setEnabled(false);
            equatorialCoordsBtn.setEnabled(false);
            eclipticCoordsBtn.setEnabled(false);
            galacticCoordsBtn.setEnabled(false);

            northBtn.setEnabled(false);
            eastBtn.setEnabled(false);
            southBtn.setEnabled(false);
            westBtn.setEnabled(false);
        }

        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
            galacticCoordsBtn.setVisibility(View.GONE);
        }

        // The coordinate buttons exist by now, so the current system can be marked as selected.
        updateCoordsBtns();

        // Vertical offset is the status view height plus 20 dp converted to pixels; for example, a
        // 48 px status view at density 2 gives y = 88. Charts narrower than 500 px use TOP gravity
        // alone, and wider ones pin the dialog to the top-left with x = 0. A zero dimAmount leaves
        // the chart behind the dialog undimmed.
        float scale = skySafari.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.y = (int)(skySafari.getStatusView().getHeight() + 20.0f * scale);
        if (chartView.getWidth() < 500) {
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
        }
        params.dimAmount = 0.0f;

        dialog.getWindow().setAttributes(params);

        dialog.show();

        // Colouring is applied after show(), to the root of the shown content.
        Utility.colorize(content.getRootView(), true, true);
    }

    /**
     * Selects exactly one of the four buttons when the code is 1–4; any other code leaves all four
     * unselected.
     */
    private void updateCoordsBtns() {
        int coords = SkyChart.getCoordinates();
        horizonCoordsBtn.setSelected(coords == 2);
        equatorialCoordsBtn.setSelected(coords == 1);
        eclipticCoordsBtn.setSelected(coords == 3);
        galacticCoordsBtn.setSelected(coords == 4);
    }

    /**
     * Formats the current limits into the templates saved in showLeftPopupPanel, so it must not
     * run before that method.
     */
    private void updateMagLimits() {
        starMagLabel.setText(String.format(starMagStr, SkyChart.getStarMagnitudeLimit()));
        dsoMagLabel.setText(String.format(dsoMagStr, SkyChart.getDeepSkyMagnitudeLimit()));
    }
}
