/*
 * Shows one piece of equipment (telescope, eyepiece, binoculars, camera or barlow/reducer) in a
 * form whose visible section, title and name label are chosen from the equipment's type string.
 * onCreateView looks up only that type's fields, registers this fragment as their focus and text
 * listener, disables them when the equipment is not editable, and fills them from the model
 * through initializeFields. When any field loses focus, onFocusChange copies every field of that
 * type back into currentEquipment, marks needSave and rewrites the fields from the model. onPause
 * commits the focused field and persists the model if anything was committed, while the add button
 * wraps a StaticEquipment in a new Equipment and adds it to the user's data.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.StaticEquipment;
import com.norvelin.skysafari.scparse.UserData;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * EquipmentFragment.java
 * 
 * This fragment manages editing (if allowed) a telescope, eyepiece,
 * camera, binoculars, or barlow/reducer.  It is given an instance of a StaticEquipment
 * or Equipment subclass and allows the user to view and edit
 * it according to the type.
 */
public class EquipmentFragment extends CustomTitleFragment implements Constants, View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

	
	// Parse a float from an EditText, falling back to the default value
    private float getFloatValue(EditText inEditText, float inDefVal) {
    	// The default is what the caller gets back whenever the text cannot be parsed, so callers
    	// pass the model's current value to leave it unchanged on bad input.
    	float retVal = inDefVal;
    	try {
			// NumberFormat.getInstance() follows the default locale, so "3,5" reads as 3.5 where
			// the comma is the decimal mark, and parse reads only a leading number: "25 mm" gives
			// 25.0, while "" or "abc" throw ParseException and fall back to the default.
			retVal = NumberFormat.getInstance().parse(inEditText.getText().toString()).floatValue();
		} catch (ParseException e) {
		}
    	return retVal;
    }

	/**
	 * Must be assigned by whoever shows this fragment before its view is created, because
	 * onCreateView dereferences it at once; both StaticEquipment and Equipment instances are
	 * accepted.
	 */
	public EquipmentBase currentEquipment;
    
    private TextView equipmentNameL, manufacturerL;
    /**
     * Name and manufacturer fields exist for every type; the per-type fields below are looked up
     * only for the matching type and stay null otherwise.
     */
    private EditText equipmentNameTF, manufacturerTF;
    private Button addToMyEquipmentBtn;
    // scope fields
    private EditText scopeApertureTF, scopeFocalLengthTF;
    // eyepiece fields
    private EditText eyepieceAFOVTF, eyepieceFocalLengthTF;
    // binocular fields
    private EditText binocularApertureTF, binocularMagnificationTF, binocularTFOVTF;
    // camera fields
    private EditText cameraSensorWidthTF, cameraSensorHeightTF, cameraPixelWidthTF, cameraPixelHeightTF, cameraSensorOffsetXTF, cameraSensorOffsetYTF;
    // barlow/reducer fields
    private EditText barlowReducerMagnificationTF;

    /**
     * Set by every focus loss, whether or not a value actually changed, and read in onPause to
     * decide whether to persist.
     */
    private boolean needSave;
    private Settings settings;
    
    // private void initializeFields() : set the input field values from the equipment instance
    private void initializeFields() {
    	// Writes model values into the fields of the current type only; it relies on onCreateView
    	// having looked those fields up, since the other types' fields are null.
    	equipmentNameTF.setText(currentEquipment.getName());
    	manufacturerTF.setText(currentEquipment.getMake());
    	if (currentEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
        	// Values are shown rounded to one decimal, and because onFocusChange parses the
        	// displayed text back, a stored 4.25 shown as "4.3" is saved as 4.3 after the next
        	// focus loss.
        	scopeApertureTF.setText(String.format("%.1f", currentEquipment.getAperture()));
        	scopeFocalLengthTF.setText(String.format("%.1f", currentEquipment.getFocalLength()));
    	} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
    		eyepieceFocalLengthTF.setText(String.format("%.1f", currentEquipment.getFocalLength()));
    		eyepieceAFOVTF.setText(String.format("%.1f", currentEquipment.getApparentFOV()));
    	} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
    		binocularApertureTF.setText(String.format("%.1f", currentEquipment.getAperture()));
    		binocularMagnificationTF.setText(String.format("%.1f", currentEquipment.getMagnification()));
    		binocularTFOVTF.setText(String.format("%.1f", currentEquipment.getFieldOfView()));
    	} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
    			// Camera and barlow/reducer values use two decimals instead of one, so less
    			// precision is lost on the round trip through the text.
    			cameraSensorWidthTF.setText(String.format("%.2f", currentEquipment.getSensorWidthInPixels()));
    			cameraSensorHeightTF.setText(String.format("%.2f", currentEquipment.getSensorHeightInPixels()));
    			cameraPixelWidthTF.setText(String.format("%.2f", currentEquipment.getSensorPixelWidth()));
    			cameraPixelHeightTF.setText(String.format("%.2f", currentEquipment.getSensorPixelHeight()));
    			cameraSensorOffsetXTF.setText(String.format("%.2f", currentEquipment.getSensorOffsetX()));
    			cameraSensorOffsetYTF.setText(String.format("%.2f", currentEquipment.getSensorOffsetY()));
    	} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
    		barlowReducerMagnificationTF.setText(String.format("%.2f", currentEquipment.getMagnification()));
    	}
    }
    
	@Override
	public void onClick(View v) {
		// Only the add button is handled here; it is the only view that gets this listener, and
		// only when the equipment is a StaticEquipment.
		if (v == addToMyEquipmentBtn) {
	    	Equipment equipmentToPersist = null;
			// A StaticEquipment is not added itself: a new Equipment of the same type is created
			// and linked to it, while an existing Equipment is added as is; anything else leaves
			// equipmentToPersist null and nothing happens.
			if (currentEquipment instanceof StaticEquipment) {
				equipmentToPersist = Equipment.createForType(currentEquipment.getType());
				equipmentToPersist.setStaticEquipment((StaticEquipment) currentEquipment);
			} else if (currentEquipment instanceof Equipment) {
				equipmentToPersist = (Equipment) currentEquipment;
			}
			if (equipmentToPersist != null) {
		    	// The activity indicator is turned on before the asynchronous add and turned off
		    	// in the callback on both success and failure.
		    	SkySafariActivity.currentInstance.showActivity(true);
				UserData.currentUserData().addObject(equipmentToPersist, new SaveCallback() {
					@Override
					public void done(com.parse.ParseException e) {
				    	SkySafariActivity.currentInstance.showActivity(false);
						// On success the back stack is popped to the scope equipment screen,
						// leaving this fragment.
						if (e == null) {
							// The save succeeded
							popToFragmentNamed(ScopeEquipmentFragment.class.getName());
						} else {
							// On failure the user stays here and sees the save error text appended
							// after a blank line to the fixed message.
							String title = getString(R.string.setscopeequipment_addToMyEquipment);
							String message = getString(R.string.setscopeequipment_unableToAddToMyEquipment) + "\n\n" + e.getLocalizedMessage();
							Utility.showAlert(getActivity(), title, message, null);
						}
					}
				});
			}
		} 
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mainView = inflater.inflate(R.layout.equipment, container, false);

		installCustomTitle(getString(R.string.setscopeequipment_equipment));
		
		// Read-only equipment keeps all its fields visible but disabled, so values can be viewed
		// and not changed.
		boolean readOnly = !currentEquipment.isEditable();

		settings = SkySafariActivity.currentInstance.settings;
		
		equipmentNameL = (TextView) mainView.findViewById(R.id.equipmentEdit_nameL);
		equipmentNameTF = (EditText) mainView.findViewById(R.id.equipmentEdit_nameTF);
		// Each field gets this fragment as both focus and text listener; the text callbacks do
		// nothing, so edits reach the model only when a field loses focus.
		equipmentNameTF.setOnFocusChangeListener(this);
		equipmentNameTF.addTextChangedListener(this);
		manufacturerL = (TextView) mainView.findViewById(R.id.equipmentEdit_manufacturerL);
		manufacturerTF = (EditText) mainView.findViewById(R.id.equipmentEdit_manufacturerTF);
		manufacturerTF.setOnFocusChangeListener(this);
		manufacturerTF.addTextChangedListener(this);
		if (readOnly) {
			equipmentNameTF.setEnabled(false);
			manufacturerTF.setEnabled(false);
		}
			
		// The same type check chain appears in initializeFields and onFocusChange, and the three
		// must select the same branch, or they would touch fields that were never looked up here.
		if (currentEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
		    setTitle(getString(R.string.setscopeequipment_telescope));
	        // Only the section for this type is made visible; the others are left as the layout
	        // defines them.
	        mainView.findViewById(R.id.equipmentEdit_scopeEditView).setVisibility(View.VISIBLE);
	    	scopeApertureTF = (EditText) mainView.findViewById(R.id.equipmentEdit_scopeApertureTF);
	    	scopeFocalLengthTF = (EditText) mainView.findViewById(R.id.equipmentEdit_scopeFocalLengthTF);
	    	scopeApertureTF.setOnFocusChangeListener(this);
	    	scopeFocalLengthTF.setOnFocusChangeListener(this);
	    	scopeApertureTF.addTextChangedListener(this);
	    	scopeFocalLengthTF.addTextChangedListener(this);
	    	equipmentNameL.setText(R.string.setscopeequipment_telescopename);
	    	if (readOnly) {
	    		scopeApertureTF.setEnabled(false);
	    		scopeFocalLengthTF.setEnabled(false);
	    	}
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
		    setTitle(getString(R.string.setscopeequipment_eyepiece));
	        mainView.findViewById(R.id.equipmentEdit_eyepieceView).setVisibility(View.VISIBLE);
	    	eyepieceAFOVTF = (EditText) mainView.findViewById(R.id.equipmentEdit_eyepieceAFOVTF);
	    	eyepieceFocalLengthTF = (EditText) mainView.findViewById(R.id.equipmentEdit_eyepieceFocalLengthTF);
	    	eyepieceAFOVTF.setOnFocusChangeListener(this);
	    	eyepieceFocalLengthTF.setOnFocusChangeListener(this);
	    	eyepieceAFOVTF.addTextChangedListener(this);
	    	eyepieceFocalLengthTF.addTextChangedListener(this);
	    	equipmentNameL.setText(R.string.setscopeequipment_eyepiecename);
	    	if (readOnly) {
	    		eyepieceAFOVTF.setEnabled(false);
	    		eyepieceFocalLengthTF.setEnabled(false);
	    	}
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
		    setTitle(getString(R.string.setscopeequipment_binocular));
	        mainView.findViewById(R.id.equipmentEdit_binocularView).setVisibility(View.VISIBLE);
	    	binocularApertureTF = (EditText) mainView.findViewById(R.id.equipmentEdit_binocularApertureTF);
	    	binocularMagnificationTF = (EditText) mainView.findViewById(R.id.equipmentEdit_binocularMagnificationTF);
	    	binocularTFOVTF = (EditText) mainView.findViewById(R.id.equipmentEdit_binocularTFOVTF);
	    	binocularApertureTF.setOnFocusChangeListener(this);
	    	binocularMagnificationTF.setOnFocusChangeListener(this);
	    	binocularTFOVTF.setOnFocusChangeListener(this);
	    	binocularApertureTF.addTextChangedListener(this);
	    	binocularMagnificationTF.addTextChangedListener(this);
	    	binocularTFOVTF.addTextChangedListener(this);
	    	equipmentNameL.setText(R.string.setscopeequipment_binocularname);
	    	if (readOnly) {
	    		binocularApertureTF.setEnabled(false);
	    		binocularMagnificationTF.setEnabled(false);
	    		binocularTFOVTF.setEnabled(false);
	    	}
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
		    setTitle(getString(R.string.setscopeequipment_camera));
	        mainView.findViewById(R.id.equipmentEdit_cameraView).setVisibility(View.VISIBLE);
	    	cameraSensorWidthTF = (EditText) mainView.findViewById(R.id.equipmentEdit_cameraSensorWidthTF);
	    	cameraSensorHeightTF = (EditText) mainView.findViewById(R.id.equipmentEdit_cameraSensorHeightTF);
	    	cameraPixelWidthTF = (EditText) mainView.findViewById(R.id.equipmentEdit_cameraPixelWidthTF);
	    	cameraPixelHeightTF = (EditText) mainView.findViewById(R.id.equipmentEdit_cameraPixelHeightTF);
	    	cameraSensorOffsetXTF = (EditText) mainView.findViewById(R.id.equipmentEdit_cameraSensorXOffsetTF);
	    	cameraSensorOffsetYTF = (EditText) mainView.findViewById(R.id.equipmentEdit_cameraSensorYOffsetTF);
	    	cameraSensorWidthTF.setOnFocusChangeListener(this);
	    	cameraSensorHeightTF.setOnFocusChangeListener(this);
	    	cameraPixelWidthTF.setOnFocusChangeListener(this);
	    	cameraPixelHeightTF.setOnFocusChangeListener(this);
	    	cameraSensorOffsetXTF.setOnFocusChangeListener(this);
	    	cameraSensorOffsetYTF.setOnFocusChangeListener(this);
	    	cameraSensorWidthTF.addTextChangedListener(this);
	    	cameraSensorHeightTF.addTextChangedListener(this);
	    	cameraPixelWidthTF.addTextChangedListener(this);
	    	cameraPixelHeightTF.addTextChangedListener(this);
	    	cameraSensorOffsetXTF.addTextChangedListener(this);
	    	cameraSensorOffsetYTF.addTextChangedListener(this);
	    	equipmentNameL.setText(R.string.setscopeequipment_cameraname);
	    	if (readOnly) {
	    		cameraSensorWidthTF.setEnabled(false);
	    		cameraSensorHeightTF.setEnabled(false);
	    		cameraPixelWidthTF.setEnabled(false);
	    		cameraPixelHeightTF.setEnabled(false);
	    		cameraSensorOffsetXTF.setEnabled(false);
	    		cameraSensorOffsetYTF.setEnabled(false);
	    	}
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
		    setTitle(getString(R.string.setscopeequipment_barloworfocal));
	        mainView.findViewById(R.id.equipmentEdit_barlowReducerView).setVisibility(View.VISIBLE);
	    	barlowReducerMagnificationTF = (EditText) mainView.findViewById(R.id.equipmentEdit_barlowReducerMagnificationTF);
	    	barlowReducerMagnificationTF.setOnFocusChangeListener(this);
	    	barlowReducerMagnificationTF.addTextChangedListener(this);
	    	equipmentNameL.setText(R.string.setscopeequipment_barloworfocalname);
	    	if (readOnly) {
	    		barlowReducerMagnificationTF.setEnabled(false);
	    	}
		}
		
		// For equipment that is already an Equipment, the button is removed from the layout with
		// GONE instead of being disabled.
		addToMyEquipmentBtn = (Button) mainView.findViewById(R.id.equipmentEdit_addToMyEquipmentBtn);
		if (currentEquipment instanceof StaticEquipment) {
			addToMyEquipmentBtn.setOnClickListener(this);
		} else {
			addToMyEquipmentBtn.setVisibility(View.GONE);
		}
		    
		// Runs after every field lookup above, because it writes into those fields.
		initializeFields();
		
	    Utility.colorize(mainView, true, false);

        return mainView;
    }

	// OnFocusChangeListener interface
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Acting only on focus loss means a value is committed once, when the user leaves a field,
		// not on each keystroke.
		if (!hasFocus) {
			// handle field edits
			currentEquipment.setName(equipmentNameTF.getText().toString());
			// Name and make are copied for every type, regardless of which field lost focus.
			currentEquipment.setMake(manufacturerTF.getText().toString());
			if (currentEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
				// Each setter gets the model's own value as the fallback: with aperture 80.0 and
				// the text "abc", parsing fails, 80.0 is set again, and initializeFields then puts
				// "80.0" back in the field.
				currentEquipment.setAperture(getFloatValue(scopeApertureTF, currentEquipment.getAperture()));
				currentEquipment.setFocalLength(getFloatValue(scopeFocalLengthTF, currentEquipment.getFocalLength()));
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
				currentEquipment.setFocalLength(getFloatValue(eyepieceFocalLengthTF, currentEquipment.getFocalLength()));
				currentEquipment.setApparentFOV(getFloatValue(eyepieceAFOVTF, currentEquipment.getApparentFOV()));
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
				currentEquipment.setAperture(getFloatValue(binocularApertureTF, currentEquipment.getAperture()));
				currentEquipment.setMagnification(getFloatValue(binocularMagnificationTF, currentEquipment.getMagnification()));
				currentEquipment.setFieldOfView(getFloatValue(binocularTFOVTF, currentEquipment.getFieldOfView()));
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
					// All six camera values are copied on every focus loss, so a blank field keeps
					// its old model value instead of becoming zero.
					currentEquipment.setSensorWidthInPixels(getFloatValue(cameraSensorWidthTF, currentEquipment.getSensorWidthInPixels()));
					currentEquipment.setSensorHeightInPixels(getFloatValue(cameraSensorHeightTF, currentEquipment.getSensorHeightInPixels()));
					currentEquipment.setSensorPixelWidth(getFloatValue(cameraPixelWidthTF, currentEquipment.getSensorPixelWidth()));
					currentEquipment.setSensorPixelHeight(getFloatValue(cameraPixelHeightTF, currentEquipment.getSensorPixelHeight()));
					currentEquipment.setSensorOffsetX(getFloatValue(cameraSensorOffsetXTF, currentEquipment.getSensorOffsetX()));
					currentEquipment.setSensorOffsetY(getFloatValue(cameraSensorOffsetYTF, currentEquipment.getSensorOffsetY()));
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
				currentEquipment.setMagnification(getFloatValue(barlowReducerMagnificationTF, currentEquipment.getMagnification()));
			}
			// Marks the model dirty even when nothing changed, so leaving a field untouched still
			// leads to a save in onPause.
			needSave = true;
			// Rewriting the fields from the model normalises what the user typed, so "102" becomes
			// "102.0" and an unparsable entry reverts to the stored value.
			initializeFields();
			
		}
	}

    @Override
    public void onPause() {
    	super.onPause();
    	// The focused field may hold an edit that was never committed, because commits happen only
    	// on focus loss; calling onFocusChange directly copies all fields, whichever view has
    	// focus.
    	View currentFocus = this.getActivity().getCurrentFocus();
    	if (currentFocus != null) {
    		onFocusChange(currentFocus, false);
    	}
    	// Persisting happens only after at least one commit in this fragment, either from a real
    	// focus loss or from the commit just above.
    	if (needSave) {
    		// Taken now, while the fragment is attached: the save may end after it is detached.
    		final Activity activity = getActivity();
    		// Only failures show an alert, using the title captured here; a successful save gives
    		// no feedback.
    		final String alertTitle = getString(R.string.setscopeequipment_editEquipment);
        	currentEquipment.persistForUserData(new SaveCallback() {
				@Override
				public void done(com.parse.ParseException e) {
					if (e != null) {
						Utility.showAlert(activity, alertTitle, e.getLocalizedMessage(), null);
					}
				}
    		});
    	}
    }
    
    @Override
    public void onResume() {
    	// Nothing is refreshed on resume; the fields keep whatever the last initializeFields call
    	// wrote.
    	super.onResume();
    }

	// TextWatcher interface
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	/**
	 * All three TextWatcher callbacks are empty, so registering them has no effect on the model;
	 * only onFocusChange moves edits into currentEquipment.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
