/*
 * Lets the user pick the telescope or binoculars, eyepiece or camera, guide chip and barlow or
 * reducer that feed fovIndicator, or type a custom circular or rectangular field. Each tap or text
 * edit updates fovIndicator and applies the FOVs through the settings. reloadData then rebuilds
 * every radio group from the user's equipment lists, so a button's position in its group matches
 * list order, and onClick depends on that. The typed numbers are committed when a field loses
 * focus, on Done, before any tap, and on pause. fovIndicator must be set before onResume, because
 * reloadData reads it.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.UserData;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class FOVEquipmentPickerFragment extends CustomTitleFragment  implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener  {
		
	private RadioGroup scopeBinosAndFindersGroup;
	private RadioGroup eyepiecesAndCamerasGroup;
	private RadioGroup guideChipsGroup;
	private RadioGroup barlowsAndReducersGroup;
	private RadioButton customFOVRB;
	private EditText customFOVText;
	private TextView customFOVHeightPreLabel;
	private EditText customFOVHeightText;
	private TextView customFOVHeightPostLabel;
	private Button customFOVCircleBtn;
	private Button customFOVRectBtn;
	FOVIndicator fovIndicator;
	
    private final static String PADDING="    ";
	
	/**
	 * Appends one button and checks it only when equip is the very same object (==) as the
	 * indicator's current pick of that type. A camera is tested against the camera or the guide
	 * chip depending on the target group, because the same camera list fills both groups.
	 */
	private void addItem(Equipment equip, RadioGroup toGroup) {
		
		RadioButton radioBtn = new SSRadioButton(getActivity());
		toGroup.addView(radioBtn);
		radioBtn.setText(PADDING+equip.getName());  // PADDING for left margin due to radio btn image
		radioBtn.setOnClickListener(this);
		
		if (equip.getType().equals(EquipmentBase.TYPE_TELESCOPE))
			radioBtn.setChecked(equip == fovIndicator.getTelescope());
		else if (equip.getType().equals(EquipmentBase.TYPE_BINOCULARS))
			radioBtn.setChecked(equip == fovIndicator.getBinoculars());
		else if (equip.getType().equals(EquipmentBase.TYPE_EYEPIECE))
			radioBtn.setChecked(equip == fovIndicator.getEyepiece());
		else if (equip.getType().equals(EquipmentBase.TYPE_CAMERA)) {
			if(toGroup==eyepiecesAndCamerasGroup)
				radioBtn.setChecked(equip == fovIndicator.getCamera());
			else if(toGroup==guideChipsGroup)
				radioBtn.setChecked(equip == fovIndicator.getGuideChip());
		}
		else if (equip.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER))
			radioBtn.setChecked(equip == fovIndicator.getBarlowReducer());
		
		Utility.colorize(radioBtn, true, false);  // Color it based on currently-selected color theme.
	}
	
    /**
     * A height of 0 means a circular field. Any nonzero height shows the three height views and
     * highlights Rect instead of Circle; for example, height 0.0 hides them and selects Circle.
     */
    private void adjustUIForRectangular()  {
    	boolean rectangular = fovIndicator.getCustomFOVHeight()!=0.0F;
    	int visibility = rectangular ? View.VISIBLE : View.GONE;
    	
    	customFOVHeightPreLabel.setVisibility(visibility);
    	customFOVHeightText.setVisibility(visibility);
    	customFOVHeightPostLabel.setVisibility(visibility);
    	
    	int   selectedColor = 0xffffffff;
    	int unselectedColor = 0xffBBBBBB;
    	
    	customFOVCircleBtn.setSelected(!rectangular);
    	customFOVCircleBtn.setTextColor(rectangular ? unselectedColor : selectedColor);
    	customFOVRectBtn.setSelected(rectangular);
    	customFOVRectBtn.setTextColor(rectangular ? selectedColor : unselectedColor);
		
		Utility.colorize(customFOVCircleBtn, true, false);  // Color it based on currently-selected color theme.
		Utility.colorize(customFOVRectBtn, true, false);  // Color it based on currently-selected color theme.

    }
    
    public void onClick(View v) {
    	// A tap leaves the text field focused, so what was typed there is taken first: the
    	// rectangle button reads the width, and reloadData below rewrites both fields.
    	parseText();
    	
    	if (v == customFOVRB) {
    		fovIndicator.setUseCustomFOV(!fovIndicator.getUseCustomFOV());
    		
    	} else if (v==customFOVCircleBtn ) {
    		fovIndicator.setCustomFOVHeight(0.0F);
    		
    	} else if (v==customFOVRectBtn ) {
    		// Starting the rectangle as a square makes the height nonzero, which switches the UI
    		// to rectangular mode. If the width is 0, the height stays 0 and the circle layout
    		// remains.
    		fovIndicator.setCustomFOVHeight(fovIndicator.getCustomFOV());
    		
    	} else{
    		// Any other view is an equipment button, and its index maps onto the lists in the
    		// order reloadData added them. For example, with 3 telescopes, index 4 in the first
    		// group is binoculars entry 1.
    		ViewGroup group = (ViewGroup) v.getParent();
    		int clickedButtonIndex = group.indexOfChild(v);
    		if (group==scopeBinosAndFindersGroup) {
    			ArrayList<Equipment> telescopes = UserData.currentUserData().getEquipmentArrayMgr().getTelescopes();
    			if(clickedButtonIndex<telescopes.size()) {
    				Equipment telescope = telescopes.get(clickedButtonIndex);
    				fovIndicator.setTelescope(telescope);
    			} else{
    				Equipment binos = UserData.currentUserData().getEquipmentArrayMgr().getBinoculars().get(clickedButtonIndex-telescopes.size());
    				fovIndicator.setBinoculars(binos);
    			}
    		} else if (group==eyepiecesAndCamerasGroup) {
    			ArrayList<Equipment> eyepieces =  UserData.currentUserData().getEquipmentArrayMgr().getEyepieces();
    			if(clickedButtonIndex<eyepieces.size()) {
    				Equipment eyepiece = eyepieces.get(clickedButtonIndex);
    				fovIndicator.setEyepiece(eyepiece);
    			} else{
    				Equipment cam = UserData.currentUserData().getEquipmentArrayMgr().getCameras().get(clickedButtonIndex-eyepieces.size());
    				fovIndicator.setCamera(cam);
    			}

    		} else if (group==guideChipsGroup) {
    			ArrayList<Equipment> cameras = UserData.currentUserData().getEquipmentArrayMgr().getCameras();
    			// The guide chip group holds only cameras, so the index is used directly with no
    			// offset.
    			Equipment camera = cameras.get(clickedButtonIndex);
    			if(camera==fovIndicator.getGuideChip()) {
    				// Reclick to deselect
    				fovIndicator.setGuideChip(null);
    				guideChipsGroup.clearCheck();  // Only way to get radio button to uncheck
    			} else{
    				fovIndicator.setGuideChip(camera);
    			}
    			
    		} else if (group==barlowsAndReducersGroup) {
				ArrayList<Equipment> barlowReducers = UserData.currentUserData().getEquipmentArrayMgr().getBarlowReducers();
				
				// Tapping the already chosen barlow or reducer clears it. The match here uses
				// equals, while addItem uses identity to check the button.
				if(clickedButtonIndex<barlowReducers.size()) {
					Equipment barlowReducer =  barlowReducers.get(clickedButtonIndex);
					Equipment alreadySelectedReducer = fovIndicator.getBarlowReducer();
					
					if(alreadySelectedReducer!=null && alreadySelectedReducer.equals(barlowReducer)) {
						// Deselected.
						fovIndicator.setBarlowReducer(null);
					} else{
						fovIndicator.setBarlowReducer(barlowReducer);
					}
				}
    		}
    		
    		// Dropping focus from the width field means a later tap on it fires onFocusChange
    		// again, which selects the custom FOV.
    		customFOVText.clearFocus();
    	}
    	
    	// The rebuild in reloadData is what shows the new state on screen, including deselections
    	// such as a cleared barlow.
    	SkySafariActivity.currentInstance.settings.applyFOVs();
    	reloadData();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		// Only finds views and attaches listeners here; the groups and fields are filled in by
		// reloadData from onResume.
		mainView =  inflater.inflate(R.layout.equipment_picker, container, false);
		
		installCustomTitle(""); 

		
		scopeBinosAndFindersGroup = (RadioGroup) mainView.findViewById(R.id.equipmentPicker_ScopesBinosAndFindersGroup);
		eyepiecesAndCamerasGroup = (RadioGroup)    mainView.findViewById(R.id.equipmentPicker_EyepiecesAndCamerasGroup);
		guideChipsGroup = (RadioGroup)    mainView.findViewById(R.id.equipmentPicker_GuideChipsGroup);
		barlowsAndReducersGroup = (RadioGroup)    mainView.findViewById(R.id.equipmentPicker_BarlowsAndReducersGroup);
		customFOVRB   = (RadioButton)  mainView.findViewById(R.id.equipmentPicker_customFOVRB);
		customFOVText =     (EditText) mainView.findViewById(R.id.equipmentPicker_customFOVText);
		customFOVCircleBtn =     (Button) mainView.findViewById(R.id.equipmentPicker_customFOVCircleBtn);
		customFOVRectBtn =     (Button) mainView.findViewById(R.id.equipmentPicker_customFOVRectBtn);
		customFOVHeightPreLabel =   (TextView) mainView.findViewById(R.id.equipmentPicker_customFOVHeightPreLabel);
		customFOVHeightText =     (EditText) mainView.findViewById(R.id.equipmentPicker_customFOVHeightText);
		customFOVHeightPostLabel =   (TextView) mainView.findViewById(R.id.equipmentPicker_customFOVHeightPostLabel);
		
		customFOVText.setOnFocusChangeListener(this);
		customFOVText.setOnEditorActionListener(this);
		
		customFOVHeightText.setOnFocusChangeListener(this);
		customFOVHeightText.setOnEditorActionListener(this);
		
		customFOVRB.setOnClickListener(this);
		customFOVCircleBtn.setOnClickListener(this);
		customFOVRectBtn.setOnClickListener(this);
		
		Utility.colorize(mainView, true, false);  // Background
				
		return mainView;
	}
	
	
	// TextView.OnEditorActionListener interface method
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
		
		// Done commits the typed values; returning false leaves the event to the default handling
		// as well. The width field's focus is cleared after a 100 ms delay.
		if (actionId==EditorInfo.IME_ACTION_DONE) {
			// If user hit Enter/Done software keyboard button, accept it...
			parseText();
			reloadData();
			
			Utility.runAfterDelay(new Runnable() {
				  public void run() {
					  customFOVText.clearFocus();
				  }
				}, 100);
		}
		
		return false;
	}

	/**
	 * Focusing either field makes the custom FOV active, and leaving it commits the number.
	 * reloadData then rewrites both fields with one decimal place.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus)
			fovIndicator.setUseCustomFOV(true);
		else{
			// Lost focus.  Parse the text.
			parseText();
		}
		reloadData();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Commits any half-typed value so it is not lost when the fragment leaves the screen.
		parseText();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		reloadData();
	}
	
	public void finish() {
		
	}
	
	/**
	 * Parses with the default locale, so "1,5" reads as 1.5 where the comma is the decimal mark.
	 * Each value is rounded to one decimal, e.g. 2.46 → 24.6 → 25 → 2.5. An empty width throws
	 * ParseException, which skips the height and applyFOVs. A bad height leaves the new width set
	 * but still skips applyFOVs.
	 */
	private void parseText() {
		try {
			NumberFormat numberFormat = NumberFormat.getInstance();
			float fov = numberFormat.parse(customFOVText.getText().toString().trim()).floatValue()*10.0f;
			fov = Math.round(fov)/10.0f;
			fovIndicator.setCustomFOV(fov);
			
			
			float rectHeight = numberFormat.parse(customFOVHeightText.getText().toString().trim()).floatValue()*10.0f;
			rectHeight = Math.round(rectHeight)/10.0f;
			fovIndicator.setCustomFOVHeight(rectHeight);
			
			SkySafariActivity.currentInstance.settings.applyFOVs();
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	private void reloadData() {
		
		customFOVRB.setChecked(fovIndicator.getUseCustomFOV());
		
		// String.format uses the default locale, so the decimal mark written here matches what
		// parseText expects.
		customFOVText.setText(String.format("%.1f", fovIndicator.getCustomFOV()));

		customFOVHeightText.setText(String.format("%.1f", fovIndicator.getCustomFOVHeight()));
		
		adjustUIForRectangular();
		
		// Emptying and refilling all four groups keeps each button's index equal to its list
		// position, which the index mapping in onClick relies on.
		scopeBinosAndFindersGroup.removeAllViews();
		eyepiecesAndCamerasGroup.removeAllViews();
		guideChipsGroup.removeAllViews();
		barlowsAndReducersGroup.removeAllViews();
		
		for (Equipment equip : UserData.currentUserData().getEquipmentArrayMgr().getTelescopes())
			addItem(equip,scopeBinosAndFindersGroup);
		for (Equipment equip : UserData.currentUserData().getEquipmentArrayMgr().getBinoculars())
			addItem(equip,scopeBinosAndFindersGroup);

		for (Equipment equip : UserData.currentUserData().getEquipmentArrayMgr().getEyepieces())
			addItem(equip,eyepiecesAndCamerasGroup);

		// Cameras are listed twice: after the eyepieces in one group, and alone in the guide chip
		// group.
		ArrayList<Equipment> cams = UserData.currentUserData().getEquipmentArrayMgr().getCameras();
		for (Equipment equip : cams)
			addItem(equip,eyepiecesAndCamerasGroup);
		
		for (Equipment equip : cams)
			addItem(equip,guideChipsGroup);
		
		for (Equipment equip : UserData.currentUserData().getEquipmentArrayMgr().getBarlowReducers())
			addItem(equip,barlowsAndReducersGroup);
	}
	
}
