/*
 * Shows an ObjectList as a scrolling list of sky objects, optionally headed by a settings row that
 * opens list sorting. onCreateView copies the list's count, IDs, times and flags into fields that
 * the inner adapter reads. onResume re-sorts and recopies them when the shared ObjectList's
 * sortType was changed while another fragment was on top. Tapping an object selects it in the
 * chart and opens its info, and the scroll position is saved in onPause and restored on create,
 * keyed by searchRow.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ObjectListFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, Constants, View.OnClickListener {
	
	/**
	 * Copies of the ObjectList's count, IDs and optional per-object times; the adapter reads
	 * these, so they must be recopied whenever objectList is sorted or reassigned.
	 */
	private int numObjects;
	private SkyObjectID[] objectIDs;
	private boolean indexed, showCommonName;
	private String title;
	/**
	 * Sort type seen when the view was built or when the settings row was last tapped; onResume
	 * compares it with objectList.sortType to detect a change.
	 */
	private int originalSortType;
	private double[] objectTimes;
	private View settingsRowView;
	private Button makeObservingListBtn;
	private ListView mainList;
	private ObjectListAdapter listAdapter;
	
	// If true, set the list title to -  n objects found.
	boolean searchResults;
	
	ObjectList objectList;
	
	// If true, the list can be sorted through the UI
	// and the Settings "row" will appear at the top of the list.
	boolean showSettings;
	
	// For referencing this list's last saved scroll pos in SkySafariActivity
	int searchRow;
	
	/**
	 * Fills the reused settings row with a fixed label and the name of the current sort type;
	 * called again after a re-sort so the subtitle follows the new order.
	 */
	private void adjustSettingsRowView() {
		TextView mainText = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_mainText);		
		TextView subText = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_subText);
		mainText.setText(R.string.objectlist_listsettings);
		subText.setText(getString(R.string.generic_app_sortedby) + ListSettingsFragment.stringForSortType(objectList.sortType));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		mainView	= inflater.inflate(R.layout.object_list, container, false);
		
		// A missing list is replaced by a new ObjectList with a fixed title, so the field copies
		// below have an object to read from.
		if (objectList == null) {
			objectList = new ObjectList();
			objectList.title = "Null ObjectList";
		}
		
		numObjects            = objectList.count;
		objectIDs             = objectList.skyObjectIDs;
		objectTimes           = objectList.objectTimes;
		title                 = objectList.title;
		indexed               = objectList.indexed;
		showCommonName        = objectList.showCommonName;
		originalSortType      = objectList.sortType;
				
		if (searchResults) {
			installCustomTitle(String.format(getString(R.string.objectlist_numFound),numObjects));
		} else {
			installCustomTitle(objectList.title);
		}
		
		// Determine if sorting is allowed
		if (!CommonActivity.SKY_SAFARI_PLUS && !CommonActivity.SKY_SAFARI_PRO && !CommonActivity.STAR_SEEK && !CommonActivity.STELLA_ACCESS) {
			showSettings = false;
		}
		
		// If this is a history list, don't show settings.
		if (objectList.isHistory) {
			showSettings = false;
		}
		
		makeObservingListBtn = ((Button)mainView.findViewById(R.id.objectList_makeObservingListBtn));
		mainList = ((ListView) mainView.findViewById(R.id.objectList_mainList));
		// Fast scroll is enabled only above 100 objects: 101 enables it, 100 does not.
		if (numObjects > 100) {
			mainList.setFastScrollEnabled(true);
		}
		
		mainList.setOnItemClickListener(this);
		listAdapter = new ObjectListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
		
		makeObservingListBtn.setOnClickListener(this);		
		
		// The observing list button is shown only for search results,
		// and not in some app editions.
		if (!searchResults || CommonActivity.SKY_BOX || CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
			makeObservingListBtn.setVisibility(View.GONE);
		}
		
		// Inflated once here; the adapter returns this same view for the settings position instead
		// of building a new row each time.
		settingsRowView = inflater.inflate(R.layout.object_list_row_settings,null,true);		
		adjustSettingsRowView();
		
        Utility.colorize(settingsRowView,true,false);
        Utility.colorize(mainList.getRootView(),true,false);

        // Restores the first visible row and its pixel offset that onPause stored under searchRow.
        mainList.setSelectionFromTop(SkySafariActivity.getLastSubSearchVisiblePos(searchRow,0), SkySafariActivity.getLastSubSearchTop(searchRow,0));
		
     return mainView;
 	}
	
	public void onClick(View v) {
		// The observing list button is the only view given this listener, and it is visible only
		// for search results in the editions not excluded above.
		if (v==makeObservingListBtn) {
			ObservingListsMgr.makeIntoObservingList(objectList);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				
		// With the settings row shown, list row 0 is that row: shifting by one turns it into -1
		// and maps row 1 to objectIDs[0].
		if (showSettings) {
			position--;
		}
		
		if (position<0) {
			
			// The user touched the list settings row.
			originalSortType = objectList.sortType;
			ListSettingsFragment lsf = new ListSettingsFragment();
			lsf.objectList = objectList;
			lsf.listTitle = title;
			CommonFragment.addFragment(lsf, containerResourceID);
		} else {
			// Select the touched object and show its info.
			SkyChart.setSelectedObject(objectIDs[position]);
			SkySafariActivity.currentInstance.updateSelectedObject();
			Settings.updateSelectedObjectInDefaults();
			ObjectInfoFragment oif = new ObjectInfoFragment();
			CommonFragment.addFragment(oif, R.id.mainContentView);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves the first visible row and the top of its view; for example, a top of -12 means
		// that row sits 12 pixels above the list's edge. With no child view, 0 is stored.
		SkySafariActivity.setLastSubSearchVisiblePos(searchRow, mainList.getFirstVisiblePosition(), 0);
		
		View vv = mainList.getChildAt(0);
		int top = (vv==null) ? 0 : vv.getTop();
		
		SkySafariActivity.setLastSubSearchTop(searchRow, top, 0);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		if (objectList.sortType != originalSortType) {
			// User returned to this object list after changing the sort type
			// Sort!
			sortObjectList();
			// sortObjectList may reassign objectList when sortType is 0, so the fields are
			// recopied from it before the adapter is notified and the settings row is relabelled.
			numObjects = objectList.count;
			objectIDs = objectList.skyObjectIDs;
			objectTimes = objectList.objectTimes;
			listAdapter.notifyDataSetChanged();
			mainList.invalidateViews();
			adjustSettingsRowView();
		} else if (objectList.isHistory) {
			listAdapter.notifyDataSetChanged();
			mainList.invalidateViews();
		}		
	}
	
	/**
	 * Sorts objectList through SkyChart by its sortType and keeps the per-object times aligned
	 * with their IDs. It then stores the sort type in Settings through the setter named by
	 * settingsSortTypeMethodName.
	 */
	private void sortObjectList() {
		String methodName;
		Class<?>[] argTypes;
		Settings settings = SkySafariActivity.currentInstance.settings;
		Method settingsSortTypeMethod;
		
		// If we're sorting for 'TONIGHT'S BEST', compute the Sun's
		// current RA for the sort; otherwise reset it.
    	if ( (objectList.sortType==6) && (objectList.settingsSortTypeMethodName.equals("setTonightsBestSort")) ) {
    		Planet sunPtr = SkyDatabase.getPlanet(0,SkyChart.getCSkyChartPtr());
    		SkyChart.computeObjectRiseSetTime(sunPtr.cSkyObjectPtr, (short) -1, AstroLib.DEG_TO_RAD(-18.0));
    		SkyChart.computeObjectRiseSetTime(sunPtr.cSkyObjectPtr, (short) 1, AstroLib.DEG_TO_RAD(-18.0));                                     	                        
    	    
    		MutableDouble raHolder = new MutableDouble();
    		MutableDouble decHolder = new MutableDouble();
    		if(SkyChart.getObjectCoordinates(sunPtr.cSkyObjectPtr, 0, raHolder, decHolder)) {
                SkyChart.setGSunRA(raHolder.value);
            }
    	} else {
    		SkyChart.setGSunRA(0.0);
    	}	
	        		        	
    	// Visibility times belong to their objects, so they are put back in the sorted order below.
    	HashMap<SkyObjectID, Double> objectTimeFor = new HashMap<>();
    	// IDs and times are parallel arrays, so each time is keyed by its ID before sorting. For
    	// example, IDs [A,B] with times [10,20], sorted to [B,A], yield times [20,10]. Both loops
    	// are skipped when the list has no times.
    	for (int i = 0; objectList.objectTimes != null && i < objectList.count; i++)
    		objectTimeFor.put(objectList.skyObjectIDs[i], objectList.objectTimes[i]);

    	// Change the actual sort type based on the requested sort type.
    	if (objectList.sortType==0) {
    		// Sort type 0 reassigns objectList to the list ObjectListMgr returns for the title,
    		// then gives it that title's default sort type before sorting.
    		objectList = ObjectListMgr.getList(objectList.title,settings);				
    		objectList.sortType = ObjectListMgr.defaultSortTypeForList(objectList.title);
    		SkyChart.sortSearchResults(objectList.skyObjectIDs, objectList.count, objectList.sortType);
    	} else {
    		// Other than for 'Default', we simply sort using the sort type we already know
    		SkyChart.sortSearchResults(objectList.skyObjectIDs, objectList.count, objectList.sortType);
    	}
    	for (int i = 0; objectList.objectTimes != null && i < objectList.count; i++)
    		objectList.objectTimes[i] = objectTimeFor.get(objectList.skyObjectIDs[i]);
    	
    	// Cleared after sorting, as in the branch that did not set it.
    	SkyChart.setGSunRA(0.0);

	    // Update the appropriate 'sort type' setting from the Settings class
 		try {	 			
 			// Looks up a public Settings method with the stored name and a single int parameter,
 			// then calls it with the new sort type. Any lookup or call failure is printed and
 			// ignored, leaving the list sorted but the setting unchanged.
 			methodName = objectList.settingsSortTypeMethodName;
 			argTypes = new Class[1];
 			argTypes[0] = Integer.TYPE;
 			settingsSortTypeMethod = settings.getClass().getMethod(methodName,argTypes);
 			settingsSortTypeMethod.invoke(settings, objectList.sortType);
		} catch (NoSuchMethodException e) {
			System.out.println("Could not look up Settings method: "+objectList.settingsSortTypeMethodName);
		} catch (IllegalArgumentException e) {
			System.out.println("IllegalArgumentException invoking settingsSortTypeMethod");
		} catch (IllegalAccessException e) {
			System.out.println("IllegalAccessException invoking settingsSortTypeMethod");
		} catch (InvocationTargetException e) {
			System.out.println("InvocationTargetException invoking settingsSortTypeMethod");
		}					
	}	
		
		
	/**
	 * Adapter for ListView.
	 * 
	 */
	private class ObjectListAdapter extends BaseAdapter {
	
		public boolean areAllItemsEnabled(){
			return true;
		}
		
		public boolean isEnabled(int p) {
			return true;
		}
		
		/**
		 * In the SKY_SAFARI_LITE, SKY_PORTAL and STARRY_NIGHT_EDU editions the count is numObjects
		 * whatever showSettings is; otherwise the settings row adds one.
		 */
		public int getCount() {
			
			if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL || CommonActivity.STARRY_NIGHT_EDU) {
				return numObjects;
			}
			
			if (showSettings) {
				return numObjects + 1;
			} else {
				return numObjects;
			}

		}
		
		public Object getItem(int arg0) {
			return null;
		}
		
	    public long getItemId(int position) {
	            return position;
	    }
	    
	    public boolean hasStableIds() {
	            return false;
	    }
	    
	    public View getView(int position, View convertView,ViewGroup parent) {
	    	
	    	// Same one-row shift as onItemClick, so position -1 returns the shared settings row.
	    	if (showSettings) {
				position--;
			}
	    	
	    	if (position<0){
	    		return settingsRowView;
	    	}

	    	// A new row is inflated on every call; convertView is not used.
	    	final View row = getActivity().getLayoutInflater().inflate(R.layout.object_list_row, null,true);
        	ImageView iconView = (ImageView) row.findViewById(R.id.objectListRow_image);    	
        	TextView mainText =  (TextView) row.findViewById(R.id.objectListRow_mainText);
        	TextView subText1 =  (TextView) row.findViewById(R.id.objectListRow_subText1);
        	TextView subText2 =  (TextView) row.findViewById(R.id.objectListRow_subText2); 	
        	
        	float scaleFactor;
        	

        	// FOR_CHROME builds enlarge the text by 10%, so 20px becomes 22px; both subtitles take
        	// subText1's enlarged size.
        	if (CommonActivity.FOR_CHROME) {
        		scaleFactor = 1.1f; 
        		mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainText.getTextSize() * scaleFactor);
        		float sizePixels = subText1.getTextSize() * scaleFactor;
        		subText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
        		subText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
        	}
        	
        	iconView.setImageBitmap(Utility.findIconFor(objectIDs[position]));
        	
        	String objectName = SkyObject.nameForObject
				(SkyChart.getCSkyChartPtr(), 
				 objectIDs[position], 
				 showCommonName ? SkyObject.kObjectNameStyleCommonThenCatalog : SkyObject.kObjectNameStyleCatalogThenCommon);
        	
        	String[] destStringHolder = new String[1];
        	String[] components;

        	// Fills destStringHolder[0] with a description whose first and optional second lines
        	// feed the subtitles; a false result greys out the row's text.
        	boolean objExists = SkyChart.getSkyObjectDescription(objectIDs[position], destStringHolder, true, false, true);
        	
        	if (!objExists) {
        		mainText.setEnabled(false);
        		subText1.setTextColor(ObjectListFragment.this.getResources().getColor(R.color.disabled_subtext));
        		subText2.setTextColor(ObjectListFragment.this.getResources().getColor(R.color.disabled_subtext));
        	}
        	
        	components = destStringHolder[0].split("\n");
        	mainText.setText(objectName);
    		// When visibility times exist, the first subtitle shows the time at this position
    		// instead of the description's first line.
    		if (objectTimes==null) {
    			subText1.setText(components[0]);
    		} else {
    			String prefixStr = ObjectListFragment.this.getString(R.string.objectlist_visibleat);
				String timeStr = SkyChart.formatLocalDateTime(prefixStr, objectTimes[position]);
    			subText1.setText(timeStr);
    		}
    		subText2.setText(components.length > 1 ? components[1] : "");
    		
    		Utility.colorize(row,true,false);
    		
    		return row;
		}
	
		/**
		 * Emptiness comes from numObjects alone, even when the settings row is shown.
		 */
		public boolean isEmpty() {
			return (numObjects==0);
	    }
	
		public void registerDataSetObserver(DataSetObserver arg0) {
			super.registerDataSetObserver(arg0);
		}
		
		public void unregisterDataSetObserver(DataSetObserver arg0) {
			super.unregisterDataSetObserver(arg0);
		}
		
	    public int getViewTypeCount() {
	    	return 1;
	    }
	    
	    public int getItemViewType(int arg0) {
	    	return -1;
	    }
	} 
}
