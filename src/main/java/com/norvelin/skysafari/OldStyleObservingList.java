/*
 * Reads and writes observing lists in the CSettings format through the inherited handle-based
 * helpers. A file holds a version key, a sort-type string and one "SkyObject" child per entry,
 * each converted by SkyObjectID. Reading always returns a list carrying the file name, empty when
 * the file cannot be read or has no version key.
 */
package com.norvelin.skysafari;

import java.io.File;
import java.util.ArrayList;

public class OldStyleObservingList extends CSettings {

	private static final String OBSERVING_LIST_VERSION_KEY = "SkySafariObservingListVersion";
	private static final String LIST_SORTED_BY_KEY = "SortedBy";

	int sortType;
	ArrayList<SkyObjectID> list = new ArrayList<SkyObjectID>();
	String filename = "";
	String title = "";
	boolean showCommonName;

	public static OldStyleObservingList readObservingListFromCSettingsFile(File file) {
		long root, objRoot;
		OldStyleObservingList list = new OldStyleObservingList();
		String str;
		
		root = readCSettingsFromPath(file.getAbsolutePath());
		// A zero handle means the file could not be read, leaving an empty list with default sort
		// type.
		if (root!=0) {
			str = getValue(root, OBSERVING_LIST_VERSION_KEY, 0);
			if (str!=null) {
				str = getValue(root, LIST_SORTED_BY_KEY, 0, "");
				list.sortType = ListSettingsFragment.sortTypeForString(str);
				int n = countObjects(root, "SkyObject");
				list.list = new ArrayList<SkyObjectID>(n);
				for (int i = 0; i < n; i++) {
					objRoot = getObject(root, "SkyObject", i);
					SkyObjectID soID;
					// Missing children are skipped, so the list can end up shorter than n.
					if (objRoot!=0) {
						soID = new SkyObjectID();
						soID.readFromCSettings(objRoot);
						list.list.add(soID);
					}
				}
				destroyCSettings(root);
			}
		}
		list.filename = file.getName();
		return list;
	}

	public static void saveObservingListToCSettingsFile(OldStyleObservingList list,
			File file) {
		long root = 0, i;
		// Written files are stamped with version "3.0", which the reader only checks for presence.
		root = createCSettings(OldStyleObservingList.OBSERVING_LIST_VERSION_KEY, "3.0");
		if (root!=0) {
			addValue(root, LIST_SORTED_BY_KEY, ListSettingsFragment.stringForSortType(list.sortType));
			if (list.list!=null)
				for (SkyObjectID soID : list.list) {
					i = soID.saveToCSettings();
					if (i!=0)
						addObject(root, "SkyObject", i);
				}
			
		}			
		writeCSettingsToPath(root, file.getAbsolutePath(), 1);
		destroyCSettings(root);
		Utility.setLastModifiedTime(file, System.currentTimeMillis());
	}
	
	/**
	 * Records each entry's current position as its default index; the third entry gets 2.
	 */
	public void updateDefaultOrder() {
		int n = list.size();
		for (int i=0; i<n; i++) {
			list.get(i).defaultIndex = i;
		}
	}
}
