/*
 * Holds one field-of-view indicator as a Parse-backed record. It holds either a custom angular
 * width and height, or references to equipment records (telescope with eyepiece or camera,
 * optional barlow/reducer and guide chip, or binoculars), plus colour, rotation and an on/off
 * flag. The equipment setters keep the selection consistent: they clear conflicting keys through
 * super.put and switch the indicator off when hasValidEquipmentCombination fails, while
 * setUseCustomFOV clears all equipment. The text and geometry methods read the same keys, mostly
 * in the same precedence (custom first, then telescope with eyepiece before camera, then
 * binoculars), and only use equipment whose data is fetched.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;
import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.R;

// A class to indicate a field of view in the Sky View
// this data is stored as part of the overall User data
@ParseClassName("FOVIndicator")
public class FOVIndicator extends SCParseObject {

	// database keys
	public final static String KEY_BARLOW_REDUCER = EquipmentBase.TYPE_BARLOW_REDUCER;
	public final static String KEY_BINOCULARS = EquipmentBase.TYPE_BINOCULARS;
	public final static String KEY_CAMERA = EquipmentBase.TYPE_CAMERA;
	public final static String KEY_COLORBLUE = "colorBlue";
	public final static String KEY_COLORGREEN = "colorGreen";
	public final static String KEY_COLORRED = "colorRed";
	public final static String KEY_CUSTOMFOV = "customFOV";
	public final static String KEY_CUSTOMFOVHEIGHT = "customFOVHeight";
	public final static String KEY_EYEPIECE = EquipmentBase.TYPE_EYEPIECE;
	public final static String KEY_FOVON = "fovOn";
	public final static String KEY_GUIDECHIP = "guideChip";
	public final static String KEY_ROTATIONANGLE = "rotationAngle";
	public final static String KEY_TELESCOPE = EquipmentBase.TYPE_TELESCOPE;
	public final static String KEY_USECUSTOMFOV = "useCustomFOV";

	public static String getDataUpdateKey() {
		return UserData.getDataUpdateKeyForClass(FOVIndicator.class);
	}

	/**
	 * Use this factory rather than the bare constructor so initialize() has run before any getter
	 * or setter is used.
	 */
	public static FOVIndicator create() {
		FOVIndicator newobj = new FOVIndicator();
		newobj.initialize();
		return newobj;
	}

	public Equipment getBarlowReducer() {
		return getEquipmentByKey(KEY_BARLOW_REDUCER);
	}

	public void setBarlowReducer(Equipment barlowReducer) {
		put(KEY_BARLOW_REDUCER, barlowReducer);
		// A null barlow only clears that key; custom mode and the other equipment are left as they
		// were.
		if (barlowReducer != null) {
			// we don't want to set the flag as modified, since it's
			// implied by modifiying the barlow reducer
			super.put(KEY_USECUSTOMFOV, false);
		}
	}

	public Equipment getBinoculars() {
		return getEquipmentByKey(KEY_BINOCULARS);
	}

	public void setBinoculars(Equipment binoculars) {
		put(KEY_BINOCULARS, binoculars);
		// A non-null pair of binoculars excludes every telescope-side key and custom mode;
		// clearing binoculars with null touches nothing else.
		if (binoculars != null) {
			// we don't want to set the flags as modified, since it's
			// implied by modifiying the binoculars
			super.put(KEY_TELESCOPE, null);
			super.put(KEY_EYEPIECE, null);
			super.put(KEY_CAMERA, null);
			super.put(KEY_GUIDECHIP, null);
			super.put(KEY_BARLOW_REDUCER, null);
			super.put(KEY_USECUSTOMFOV, false);
		}
	}

	public Equipment getCamera() {
		return getEquipmentByKey(KEY_CAMERA);
	}

	public void setCamera(Equipment camera) {
		put(KEY_CAMERA, camera);
		// Camera and eyepiece are mutually exclusive, and both exclude binoculars.
		if (camera != null) {
			// we don't want to set the flags as modified, since it's
			// implied by modifiying the camera
			super.put(KEY_EYEPIECE, null);
			super.put(KEY_BINOCULARS, null);
			super.put(KEY_USECUSTOMFOV, false);
		}
		// Checked even when camera is null: removing the camera from a telescope that has no
		// eyepiece leaves a telescope alone, which is invalid, so the indicator is switched off.
		if (hasValidEquipmentCombination() == false) {
			setFOVOn(false);
		}
	}

	public Equipment getGuideChip() {
		return getEquipmentByKey(KEY_GUIDECHIP);
	}

	public void setGuideChip(Equipment guideChip) {
		put(KEY_GUIDECHIP, guideChip);
		if (guideChip != null) {
			// we don't want to set the flag as modified, since it's
			// implied by modifiying the guideChip
			super.put(KEY_USECUSTOMFOV, false);
		}
		// The guide chip does not count toward validity, so this only switches the indicator off
		// when the other equipment was already invalid.
		if (hasValidEquipmentCombination() == false) {
			setFOVOn(false);
		}
	}

	public float getColorBlue() {
		return getNumber(KEY_COLORBLUE).floatValue();
	}

	public void setColorBlue(float c) {
		put(KEY_COLORBLUE, c);
	}

	public float getColorGreen() {
		return getNumber(KEY_COLORGREEN).floatValue();
	}

	public void setColorGreen(float c) {
		put(KEY_COLORGREEN, c);
	}

	public float getColorRed() {
		return getNumber(KEY_COLORRED).floatValue();
	}

	public void setColorRed(float c) {
		put(KEY_COLORRED, c);
	}

	public float getCustomFOV() {
		return getNumber(KEY_CUSTOMFOV).floatValue();
	}

    public float getCustomFOVHeight() {
        // A missing height comes back as 0, which getFOVLabel, getDetailText and getFOVWidth treat
        // as a width-only field.
        Number n = getNumber(KEY_CUSTOMFOVHEIGHT);
        return n != null ? n.floatValue() : 0.0f;
    }

    public void setCustomFOV(float customfov) {
		put(KEY_CUSTOMFOV, customfov);
	}

    public void setCustomFOVHeight(float customfovh) {
        put(KEY_CUSTOMFOVHEIGHT, customfovh);
    }

    /**
     * Builds the localized equipment summary: fetching, then invalid combination, then custom,
     * then the names of whichever fetched equipment is present; a barlow is named only when its
     * data is fetched.
     */
    public String getDescriptionText() {
		if (isDataAvailable() == false) {
			return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
		}
		if (hasValidEquipmentCombination() == false) {
			return SCParse
					.inst()
					.getStringFromOwner(
							R.string.scparse_fovindicator_chooseequipment);
		}
		if (getUseCustomFOV()) {
			return SCParse.inst().getStringFromOwner(
					R.string.scparse_fovindicator_custom);
		}

		// A telescope whose eyepiece is set but not yet fetched falls to the camera test and,
		// failing that, shows only the telescope name.
		if (getTelescope() != null && getTelescope().isDataAvailable()) {
			if (getEyepiece() != null && getEyepiece().isDataAvailable()) {
				if (getBarlowReducer() != null
						&& getBarlowReducer().isDataAvailable()) {
					return String
							.format(SCParse
									.inst()
									.getStringFromOwner(
											R.string.scparse_fovindicator_telescopeeyepiecebarlow_format),
									getTelescope().getName(),
									getEyepiece().getName(),
									getBarlowReducer().getName());
				} else {
					return String
							.format(SCParse
									.inst()
									.getStringFromOwner(
											R.string.scparse_fovindicator_telescopeeyepiece_format),
									getTelescope().getName(),
									getEyepiece().getName());
				}
			} else if (getCamera() != null && getCamera().isDataAvailable()) {
				if (getBarlowReducer() != null
						&& getBarlowReducer().isDataAvailable()) {
					return String
							.format(SCParse
									.inst()
									.getStringFromOwner(
											R.string.scparse_fovindicator_telescopecamerabarlow_format),
									getTelescope().getName(),
									getCamera().getName(),
									getBarlowReducer().getName());
				} else {
					return String
							.format(SCParse
									.inst()
									.getStringFromOwner(
											R.string.scparse_fovindicator_telescopecamera_format),
									getTelescope().getName(),
									getCamera().getName());
				}
			} else {
				// no secondary equipment selected yet, so just return
				// the telescope name
				return getTelescope().getName();
			}
		} else if (getBinoculars() != null && getBinoculars().isDataAvailable()) {
			return getBinoculars().getName();
		} else {
			// Validity was already checked, so this is reached when the required references are
			// set but not yet fetched, e.g. a telescope whose data is still loading.
			return SCParse
					.inst()
					.getStringFromOwner(
							R.string.scparse_fovindicator_chooseequipment);
		}
	}

	@Override
	public String getDetailText() {
		// Returns the fetching text if this object, or any referenced equipment other than the
		// guide chip, is set but not yet fetched; every equipment getter is evaluated.
		if ((isDataAvailable() == false)
				| ((getBarlowReducer() != null && getBarlowReducer()
						.isDataAvailable() == false))
				| ((getBinoculars() != null && getBinoculars()
						.isDataAvailable() == false))
				| ((getCamera() != null && getCamera().isDataAvailable() == false))
				| ((getEyepiece() != null && getEyepiece().isDataAvailable() == false))
				| ((getTelescope() != null && getTelescope().isDataAvailable() == false))) {
			return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
		}
		if (hasValidEquipmentCombination() == false) {
			return SCParse
					.inst()
					.getStringFromOwner(
							R.string.scparse_fovindicator_invalidequipmentcombo);
		}

		// The barlow/reducer factor multiplies the telescope focal length in both formulas below;
		// 1.0 means no barlow.
		double barlowMag;
		if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable()) {
			barlowMag = getBarlowReducer().getMagnification();
		} else {
			barlowMag = 1.0;
		}

		if (getUseCustomFOV()) {
            // A non-zero height selects the two-value format; otherwise only the width is shown.
            if (getCustomFOVHeight() != 0.0f) {
                return String.format(
                        SCParse.inst().getStringFromOwner(
                                R.string.scparse_fovindicator_customfovwithheightformat),
                        getCustomFOV(), getCustomFOVHeight());
            }
            return String
                    .format(SCParse
                                    .inst()
                                    .getStringFromOwner(
                                            R.string.scparse_fovindicator_customfovformat),
                            getCustomFOV());
		}

		if (getTelescope() != null && getTelescope().isDataAvailable()) {
			// Both focal lengths must be positive, which keeps the divisions below away from zero
			// and negative values.
			if (getEyepiece() != null && getEyepiece().isDataAvailable()
					&& getEyepiece().getFocalLength() > 0
					&& getTelescope().getFocalLength() > 0) {

				// telescope & eyepiece
				double magnification = (getTelescope().getFocalLength()
						* barlowMag / getEyepiece().getFocalLength());
				// E.g. a 1000 mm telescope with no barlow, a 25 mm eyepiece of 50 degrees apparent
				// field and 200 mm aperture gives magnification 40, true field 50/40 = 1.25
				// degrees, and a third value of 200/40 = 5 mm.
				double fov = getEyepiece().getApparentFOV() / magnification;
				double excitationPupilSize = getTelescope().getAperture()
						/ magnification;
				return String
						.format(SCParse
								.inst()
								.getStringFromOwner(
										R.string.scparse_fovindicator_scopefovandmagformat),
								fov, magnification, excitationPupilSize);

			} else if (getCamera() != null && getCamera().isDataAvailable()
					&& getTelescope().getFocalLength() > 0) {

				// telescope & camera
				double effectiveFocalLength = getTelescope().getFocalLength()
						* 2 * barlowMag;
				// Doubling the focal length makes this 2*atan((sensor/2)/(F*barlow)); e.g. a 20 mm
				// wide sensor on 1000 mm with no barlow gives 2*atan(0.01), about 1.146 degrees.
				double FOVW = AstroLib
						.RAD_TO_DEG(2.0 * Math.atan(getCamera()
								.getSensorWidthInMm()
								/ effectiveFocalLength));
				double FOVH = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getCamera()
						.getSensorHeightInMm()
						/ effectiveFocalLength));
				return String
						.format(SCParse
								.inst()
								.getStringFromOwner(
										R.string.scparse_fovindicator_camerawidthandheightformat),
								FOVW, FOVH);
			} else {
				// The telescope is fetched, but there is no fetched eyepiece with a positive focal
				// length and no fetched camera, or the telescope focal length is not positive.
				return SCParse.inst().getStringFromOwner(
						R.string.scparse_fovindicator_mustchooseeyepieceorcam);
			}
		} else if (getBinoculars() != null && getBinoculars().isDataAvailable()) {
			// The third value is aperture divided by magnification; the cast makes that division
			// floating point.
			Equipment binoc = getBinoculars();
			return String
					.format(SCParse
							.inst()
							.getStringFromOwner(
									R.string.scparse_fovindicator_binocularfovandmagformat),
							binoc.getFieldOfView(),
							binoc.getMagnification(),
							(double) binoc.getAperture() / binoc.getMagnification());
		} else { // no scope or binocs selected
			// Reached when no fetched telescope or binoculars are present, even if the key test
			// above passed.
			return super.getDetailText();
		}
	}

	/**
	 * Checks propertyByKeyIsNull first, so a null or missing key yields null instead of being
	 * cast.
	 */
	private Equipment getEquipmentByKey(String key) {
		if (propertyByKeyIsNull(key)) {
			return null;
		}
		return (Equipment) get(key);
	}

	public Equipment getEyepiece() {
		return getEquipmentByKey(KEY_EYEPIECE);
	}

	public void setEyepiece(Equipment eyepiece) {
		put(KEY_EYEPIECE, eyepiece);
		// Eyepiece and camera are mutually exclusive, and both exclude binoculars.
		if (eyepiece != null) {
			// we don't want to set the flags as modified, since it's
			// implied by modifiying the eyepiece
			super.put(KEY_CAMERA, null);
			super.put(KEY_BINOCULARS, null);
			super.put(KEY_USECUSTOMFOV, false);
		}
		if (hasValidEquipmentCombination() == false) {
			setFOVOn(false);
		}
	}

	/**
	 * Short on-screen label: custom sizes to one decimal place, or comma-joined equipment names
	 * with the barlow appended when it is fetched.
	 */
	public String getFOVLabel() {
		if (isDataAvailable() == false) {
			return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
		}
		if (getUseCustomFOV()) {
            if (getCustomFOVHeight() == 0.0f) {
                return String.format("%.1f\u00ba", getCustomFOV());
            }
            return String.format("%.1f\u00ba x %.1f\u00ba  ", getCustomFOV(), getCustomFOVHeight());
		}
		if (getTelescope() != null && getTelescope().isDataAvailable()) {
			if (getEyepiece() != null && getEyepiece().isDataAvailable()) {

				// telescope & eyepiece
				if (getBarlowReducer() != null
						&& getBarlowReducer().isDataAvailable()) {
					return String.format("%s, %s, %s", getTelescope().getName(),
							getEyepiece().getName(), getBarlowReducer()
									.getName());
				} else {
					return String.format("%s, %s", getTelescope().getName(),
							getEyepiece().getName());
				}

			} else if (getCamera() != null && getCamera().isDataAvailable()) {

				// telescope & camera
				if (getBarlowReducer() != null
						&& getBarlowReducer().isDataAvailable()) {
					return String.format("%s, %s, %s", getTelescope().getName(),
							getCamera().getName(), getBarlowReducer().getName());
				} else {
					return String.format("%s, %s", getTelescope().getName(),
							getCamera().getName());
				}
			}
		} else if (getBinoculars() != null && getBinoculars().isDataAvailable()) {
			return getBinoculars().getName();
		}
		// Empty when nothing is fetched, or when a telescope has no fetched eyepiece or camera.
		return "";
	}

	public void getMag(float[] mag,float[] fov1, float[] fov2){
		// not implemented
	}

	public double getFOV() {
		double[] fov = new double[1];
		// One scratch array receives height and both offsets, so only the width survives.
		double[] ignore = new double[1];
		fov[0] = 0.0;
		ignore[0] = 0.0;
		getFOVWidth(fov, ignore, ignore, ignore);
		return fov[0];
	}

	/**
	 * The results go only into element 0 of each array (each needs length at least 1); every path
	 * returns 0. Offsets are set only for a camera, and height only for a camera or custom mode;
	 * with an eyepiece or binoculars only the width is set.
	 */
	public double getFOVWidth(double[] fov_x, double[] fov_y, double[] offset_x, double[] offset_y) {
		fov_x[0] = 0.0;
		fov_y[0] = 0.0;
		offset_x[0] = 0.0;
		offset_y[0] = 0.0;

		if (isDataAvailable() == false) {
			return 0.0;
		}

		double barlowMag = 1.0;
		if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable()) {
			barlowMag = getBarlowReducer().getMagnification();
		}

		if (getUseCustomFOV()) {
			fov_x[0] = getCustomFOV();
			fov_y[0] = getCustomFOVHeight();   // may be 0
		} else {
			// Unlike getDetailText, a telescope with a non-positive focal length yields zero
			// width, even when binoculars are not set.
			if (getTelescope() != null && getTelescope().isDataAvailable()
					&& getTelescope().getFocalLength() > 0) {
				if (getEyepiece() != null && getEyepiece().isDataAvailable()
						&& getEyepiece().getFocalLength() > 0) {

					// telescope & eyepiece
					double magnification = (getTelescope().getFocalLength()
							* barlowMag / getEyepiece().getFocalLength());
					fov_x[0] = getEyepiece().getApparentFOV() / magnification;
				} else if (getCamera() != null && getCamera().isDataAvailable()) {

					// telescope & camera
					double effectiveFocalLength = getTelescope()
							.getFocalLength() * 2 * barlowMag;

					fov_x[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getCamera().getSensorWidthInMm() / effectiveFocalLength));
					fov_y[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getCamera().getSensorHeightInMm() / effectiveFocalLength));
					// The sensor offsets use the same angle formula as the sensor size, so they
					// are in degrees on the same scale as fov_x and fov_y.
					offset_x[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getCamera().getSensorOffsetX() / effectiveFocalLength));
					offset_y[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getCamera().getSensorOffsetY() / effectiveFocalLength));

				}
			} else if (getBinoculars() != null && getBinoculars().isDataAvailable()) {
				fov_x[0] = getBinoculars().getFieldOfView();
			}
		}
		return 0;
	}

	/**
	 * Same angle formula as the camera branch, applied to the guide chip; custom mode, eyepiece
	 * and camera are ignored, and all outputs stay 0 without a fetched telescope of positive focal
	 * length and a fetched guide chip. The return value is always 0.
	 */
	public double getGuideChipFOVWidth(double[] fov_x, double[] fov_y, double[] offset_x, double[] offset_y) {
		fov_x[0] = 0.0;
		fov_y[0] = 0.0;
		offset_x[0] = 0.0;
		offset_y[0] = 0.0;

		if (isDataAvailable() == false) {
			return 0.0;
		}

		double barlowMag = 1.0;
		if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable()) {
			barlowMag = getBarlowReducer().getMagnification();
		}

		if (getTelescope() != null && getTelescope().isDataAvailable()
				&& getTelescope().getFocalLength() > 0) {
			if (getGuideChip() != null && getGuideChip().isDataAvailable()) {

				double effectiveFocalLength = getTelescope()
						.getFocalLength() * 2 * barlowMag;

				fov_x[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getGuideChip().getSensorWidthInMm() / effectiveFocalLength));
				fov_y[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getGuideChip().getSensorHeightInMm() / effectiveFocalLength));
				offset_x[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getGuideChip().getSensorOffsetX() / effectiveFocalLength));
				offset_y[0] = AstroLib.RAD_TO_DEG(2.0 * Math.atan(getGuideChip().getSensorOffsetY() / effectiveFocalLength));

			}
		}
		return 0;
	}

	public boolean getFOVOn() {
		return getBoolean(KEY_FOVON);
	}

	public void setFOVOn(boolean fovon) {
		put(KEY_FOVON, fovon);
	}

	public float getRotationAngle() {
		return getNumber(KEY_ROTATIONANGLE).floatValue();
	}

	public void setRotationAngle(float rotangle) {
		put(KEY_ROTATIONANGLE, rotangle);
	}

	public Equipment getTelescope() {
		return getEquipmentByKey(KEY_TELESCOPE);
	}

	public void setTelescope(Equipment telescope) {
		put(KEY_TELESCOPE, telescope);
		if (telescope != null) {
			// we don't want to set the flags as modified, since it's
			// implied by modifiying the telescope
			super.put(KEY_BINOCULARS, null);
			super.put(KEY_USECUSTOMFOV, false);
		}
		if (hasValidEquipmentCombination() == false) {
			setFOVOn(false);
		}
	}

	public boolean getUseCustomFOV() {
		return getBoolean(KEY_USECUSTOMFOV);
	}

	/**
	 * Uses put rather than super.put, so the cleared equipment keys are recorded as changes.
	 * Turning custom mode off clears nothing, which leaves no equipment and an invalid combination
	 * until some is chosen.
	 */
	public void setUseCustomFOV(boolean usecustomfov) {
		put(KEY_USECUSTOMFOV, usecustomfov);
		if (usecustomfov) {
			put(KEY_TELESCOPE, null);
			put(KEY_EYEPIECE, null);
			put(KEY_CAMERA, null);
			put(KEY_GUIDECHIP, null);
			put(KEY_BINOCULARS, null);
			put(KEY_BARLOW_REDUCER, null);
		}
	}

	/**
	 * Tests only whether keys are set, not whether their data is fetched; the barlow and guide
	 * chip never affect the result. E.g. telescope plus camera is valid, a telescope alone is not,
	 * and binoculars alone are valid.
	 */
	public boolean hasValidEquipmentCombination() {
		if (getUseCustomFOV()) {
			return true;
		}

		if (propertyByKeyIsNull(KEY_BINOCULARS) == false) {
			return true;
		}
		if (propertyByKeyIsNull(KEY_TELESCOPE)) {
			return false;
		}

		return propertyByKeyIsNull(KEY_EYEPIECE) == false
				|| propertyByKeyIsNull(KEY_CAMERA) == false;
	}

	/**
	 * setUseCustomFOV must run first because it clears the equipment; the height is left
	 * untouched, so a new object gets a width-only field.
	 */
	public FOVIndicator initAsCustomWithFOV(float customFOV) {
		setUseCustomFOV(true);
		setCustomFOV(customFOV);
		setFOVOn(true);
		return this;
	}

	static FOVIndicator makeCustomWithFOV(float customFOV) {
		return FOVIndicator.create().initAsCustomWithFOV(customFOV);
	}

	/**
	 * Drops all six equipment references after the superclass step; colour, rotation, custom
	 * values and flags stay.
	 */
	@Override
	public void prepareForDeletion() {
		super.prepareForDeletion();

		remove(KEY_BARLOW_REDUCER);
		remove(KEY_BINOCULARS);
		remove(KEY_CAMERA);
		remove(KEY_GUIDECHIP);
		remove(KEY_EYEPIECE);
		remove(KEY_TELESCOPE);
	}

	@Override
	public boolean referencesObj(SCParseObject referencedObj) {
        // Guarded because equals is called on referencedObj; the result is true when it equals any
        // of the six equipment references.
        if (referencedObj == null) {
            return false;
        }
		if (referencedObj.equals(getBarlowReducer())) {
			return true;
		}

		if (referencedObj.equals(getBinoculars())) {
			return true;
		}
		if (referencedObj.equals(getCamera())) {
			return true;
		}
		if (referencedObj.equals(getGuideChip())) {
			return true;
		}
		if (referencedObj.equals(getEyepiece())) {
			return true;
		}
		if (referencedObj.equals(getTelescope())) {
			return true;
		}
		return false;
	}
}
