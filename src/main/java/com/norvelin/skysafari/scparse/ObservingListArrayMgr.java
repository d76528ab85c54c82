/*
 * Manages the loaded ObservingList objects for a user and guards list deletion against
 * observations that still point at the list. removeLoadedObject looks up the referencing
 * observations in the observation manager. When any exist, it asks the user to confirm, unlinks
 * and saves those observations, and only then force-removes the list. With none, it removes the
 * list at once.
 */
package com.norvelin.skysafari.scparse;

import android.content.DialogInterface;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.SkyChart;

import java.util.ArrayList;
import java.util.HashMap;

public class ObservingListArrayMgr extends SCParseObjectArrayMgr<ObservingList> {
    public static ObservingListArrayMgr getArrayMgrForUser(SCParseUser user)
    {
        return (ObservingListArrayMgr) getArrayMgrForUserForClass(user, ObservingList.class);
    }
    public static ObservingListArrayMgr getArrayMgrForCurrentUser()
    {
        return getArrayMgrForUser(null);
    }
    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingList.class;
    }
    @Override
    public boolean hasNonTrivialData() {
        if (loadedObjects.size() == 1)
        {
            ObservingList ol = loadedObjects.get(0);
            HashMap hashmap = ol.getSkyObjects();
            if (hashmap != null && hashmap.size() > 0)
                return true;
            return false;
        }
        if (loadedObjects.size() > 0)
            return true;
        return false;
    }
    @Override
    public void removeLoadedObject(final ObservingList obj, final DeleteCallback deleteCB) {
         final SCParseObjectArrayMgr obsmgr = getUserData().getObjectMgr(SkyObjectObservation.class);
         final ArrayList<SkyObjectObservation> referencingObservations = (ArrayList<SkyObjectObservation>) obsmgr.getReferencingObjectsInLoadedObjects(obj);
         String delAlertMsg = "";
        final ObservingListArrayMgr me = this;
        // With exactly one referencing observation, the message names the list title, the object
        // and the start time, which is left blank when the Julian date is 0; with more than one,
        // it gives the list name and the count.
        if (referencingObservations != null && referencingObservations.size() == 1) {
            SkyObjectObservation skyobsv = referencingObservations.get(0);
            String name = skyobsv.getSkyObjectIdName();
            String dtstr = "";
            if (skyobsv.getBeginJD() != 0)
                dtstr = SkyChart.formatLocalDateTime(skyobsv.getBeginJD());
            delAlertMsg = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_observingList_cantdeleteone_format), obj.getTitle(), name, dtstr);
        }
        else if (referencingObservations != null && referencingObservations.size() > 1)
                delAlertMsg = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_observingList_cantdelete_format), obj.getName(), referencingObservations.size());
        // An empty message means no referencing observations were found, so the list is removed
        // without asking.
        if (delAlertMsg.length() > 0)
            SCParse.inst().showAlertOKCancel(SCParse.inst().getStringFromOwner(R.string.scparse_observingList_delete_title),
                    delAlertMsg,
                    SCParse.inst().getStringFromOwner(R.string.scparse_observingList_delete_button),
                    SCParse.inst().getStringFromOwner(R.string.scparse_observingList_delete_cancelbutton),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonidx) {
                            if (buttonidx == DialogInterface.BUTTON_POSITIVE /* === Yes, remove links === */) {
                                // Confirming unlinks every referencing observation and saves them
                                // all before the list is force-removed, so no saved observation is
                                // left pointing at the deleted list.
                                for (SkyObjectObservation sobj : referencingObservations)
                                    sobj.setObservingList(null);
                                obsmgr.pinAndSaveAll(referencingObservations, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        me.removeLoadedObjectForce(obj, deleteCB);
                                    }
                                });
                            } else /* === Cancel ==== */ {
                                // Cancelling keeps the list and still calls deleteCB with no
                                // error.
                                if (deleteCB != null)
                                    deleteCB.done(null);
                            }
                        }
                    });
        else
            removeLoadedObjectForce(obj, deleteCB);
    }

}
