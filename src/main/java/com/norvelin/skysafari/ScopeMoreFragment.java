/*
 * Shows an overlay of extra telescope controls. It has a go-to form prefilled with the telescope's
 * current equatorial position and reverse north/south and east/west checkboxes written straight to
 * settings. An ASPA button appears only for a CELESTRON_AUX scope whose configuration has
 * telIsEqAlignB set. Tapping the transparent background dismisses it.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norvelin.skysafari.scope.ScopeType;

public class ScopeMoreFragment extends CommonFragment implements View.OnClickListener {
    /**
     * Receives the target typed into the form, with both angles converted to radians.
     */
    interface GoToListener {
        void goToRADec(double raRadians, double decRadians);
    }
    
    GoToListener goToListener;
    
    Button goToBtn;
    Button aspaBtn;
    EditText raEditText;
    EditText decEditText;
    CheckBox reverseNSCB;
    CheckBox reverseEWCB;

    public void onClick(View sender) {
        SkySafariActivity activity = SkySafariActivity.currentInstance;
        if (sender == mainView) {
            CommonFragment.popFragment();
        } else if (sender == goToBtn) {
            // The RA text is parsed as hours and the Dec text as degrees, after the degree sign is
            // normalized. Both are converted to radians. Focus is cleared first so that pending
            // edits are committed. The overlay closes even when no listener is set.
            if (goToListener != null) {
                raEditText.clearFocus();
                decEditText.clearFocus();
                double raHours = SkyChart.parseAngle(Utility.replaceDegreeSign(raEditText.getText().toString()));
                double decDegrees = SkyChart.parseAngle(Utility.replaceDegreeSign(decEditText.getText().toString()));
                double raRadians = AstroLib.HOUR_TO_RAD(raHours);
                double decRadians = AstroLib.DEG_TO_RAD(decDegrees);
                goToListener.goToRADec(raRadians, decRadians);
            }
            CommonFragment.popFragment();
        } else if (sender == reverseNSCB) {
            activity.settings.setScopeReverseNS(reverseNSCB.isChecked());
        } else if (sender == reverseEWCB) {
            activity.settings.setScopeReverseEW(reverseEWCB.isChecked());
        } else if (sender == aspaBtn) {
            // The overlay is popped before ASPA starts, so it is off screen when the alignment
            // begins.
            CommonFragment.popFragment();
            activity.scopeController.startASPA();
        }
    }
    
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        SkySafariActivity activity = SkySafariActivity.currentInstance;

        mainView = inflater.inflate(R.layout.scope_more, container, false);
        
        // Fully transparent white background.
        if (mainView instanceof FragmentLayout)
            ((FragmentLayout)mainView).backgroundColor = 0x00FFFFFF;

        goToBtn = (Button)mainView.findViewById(R.id.scopeMore_goToBtn);
        aspaBtn = (Button)mainView.findViewById(R.id.scopeMore_aspaBtn);
        raEditText = (EditText)mainView.findViewById(R.id.scopeMore_RATextField);
        decEditText = (EditText)mainView.findViewById(R.id.scopeMore_DecTextField);
        reverseNSCB = (CheckBox)mainView.findViewById(R.id.scopeMore_reverseNS);
        reverseEWCB = (CheckBox)mainView.findViewById(R.id.scopeMore_reverseEW);

        goToBtn.setOnClickListener(this);
        aspaBtn.setOnClickListener(this);
        // The root view doubles as a dismiss area; clicks on the background land here.
        mainView.setOnClickListener(this);
        reverseNSCB.setOnClickListener(this);
        reverseEWCB.setOnClickListener(this);

        boolean showASPA = (activity.settings.getScopeType() == ScopeType.CELESTRON_AUX) &&
                    (activity.scopeController.getTelescopeConfig().telIsEqAlignB);
        aspaBtn.setVisibility(showASPA ? View.VISIBLE : View.GONE);
        
        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();
        // The telescope's fundamental-frame position is converted to equatorial coordinates before
        // being formatted, so the fields show what goTo parses back.
        SkyChart.fundamental2Equatorial(Telescope.getTelescopeRA(), Telescope.getTelescopeDec(), ra, dec);
        double equatorialRA = ra.value;
        double equatorialDec = dec.value;
        
        raEditText.setText(SkyChart.formatRightAscension(equatorialRA));
        decEditText.setText(SkyChart.formatDeclination(equatorialDec));
        
        Settings settings = activity.settings;
        // The checkboxes start from the saved settings, and each click writes its value straight
        // back in onClick.
        reverseNSCB.setChecked(settings.isScopeReverseNS());
        reverseEWCB.setChecked(settings.isScopeReverseEW());

        Utility.colorize(mainView, true, false);
        return(mainView);
    }
}
