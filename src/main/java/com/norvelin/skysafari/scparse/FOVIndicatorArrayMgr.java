/*
 * Manages the current user's list of FOVIndicator records on top of the generic
 * SCParseObjectArrayMgr. Queries pull in all six equipment pointers along with each indicator.
 * After a load, some app editions get three custom defaults (0.5, 1 and 2 degrees) when nothing
 * was loaded or held. A persisted flag stops them from being recreated once they have been saved
 * and later deleted.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.norvelin.skysafari.CommonActivity;

import java.util.List;

public class FOVIndicatorArrayMgr extends SCParseObjectArrayMgr<FOVIndicator> {
    private final static int NUM_DEFAULT_FOVINDICATORS = 3;

	public static FOVIndicatorArrayMgr getArrayMgrForUser(SCParseUser user) {
		return (FOVIndicatorArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, FOVIndicator.class);
	}

	public static FOVIndicatorArrayMgr getArrayMgrForCurrentUser() {
		return getArrayMgrForUser(null);
	}

	@Override
	public Class<? extends SCParseObject> getSCParseObjectClass() {
		return FOVIndicator.class;
	}

	@Override
	public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
		query.include(FOVIndicator.KEY_BARLOW_REDUCER);
		query.include(FOVIndicator.KEY_BINOCULARS);
		query.include(FOVIndicator.KEY_CAMERA);
		query.include(FOVIndicator.KEY_GUIDECHIP);
		query.include(FOVIndicator.KEY_EYEPIECE);
		query.include(FOVIndicator.KEY_TELESCOPE);
		return query;
	}

	/**
	 * Returns early if any indicator is already held, or if the defaults were saved before.
	 */
	void createDefaultFOVIndicators() {
        if (getLoadedObjects().size() > 0) {
            return;
        }

        if (SCParse.inst().getFOVsCreated()) {
            // we have created these before.  If we arrive here, then
            // user has deleted them, so just return.
            return;
        }

        final FOVIndicator fov1 = FOVIndicator.makeCustomWithFOV(0.5f);
        addLoadedObject(fov1, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to create " + fov1.toLogName(),
                        e);
                // Each save overwrites the flag, so its final value comes from whichever of the
                // three saves completes last.
                SCParse.inst().setFOVsCreated(e == null);
            }
        });

        final FOVIndicator fov2 = FOVIndicator.makeCustomWithFOV(1.0f);
        addLoadedObject(fov2, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to create " + fov2.toLogName(),
                        e);
                SCParse.inst().setFOVsCreated(e == null);
            }
        });

        final FOVIndicator fov3 = FOVIndicator.makeCustomWithFOV(2.0f);
        addLoadedObject(fov3, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "unable to create " + fov3.toLogName(),
                        e);
                SCParse.inst().setFOVsCreated(e == null);
            }
        });

        // Applied only when an activity is attached; otherwise the new defaults are just added to
        // the list.
        if (SCParse.inst().getActivity() != null) {
            SCParse.inst().getActivity().getSettings().applyFOVs();
        }

	}

	@Override
	public void installLoadedObjects(List<FOVIndicator> sortedObjs) {
		if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO
                || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS
                || CommonActivity.SKY_PORTAL) {
            // A null list counts as empty; defaults are made only when the query returned nothing
            // and nothing is already held, and this runs before the superclass installs the list.
            if (sortedObjs == null || (sortedObjs.size() == 0 && loadedObjects.size() == 0)) {
                // no earlier loaded FOVIndicators, so create custom ones up front
                createDefaultFOVIndicators();
            }
        }

        super.installLoadedObjects(sortedObjs);
	}

    /**
     * A user holding exactly three indicators of their own, defaults or not, is also reported as
     * trivial.
     */
    @Override
    public boolean hasNonTrivialData() {
        // non-trivial unless empty or holding exactly as many objects as the defaults
        return getLoadedObjects().size() > 0 && getLoadedObjects().size() != NUM_DEFAULT_FOVINDICATORS;
    }
}
