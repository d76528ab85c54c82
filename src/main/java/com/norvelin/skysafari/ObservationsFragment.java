/*
 * Lists sky object observations, newest first. They come either from a preset list or from the
 * current user's stored observations, filtered by object, session or showAll. The list is rebuilt
 * in onResume and again whenever a data event with the observation update key arrives. The
 * fragment listens for that key only between onResume and onPause. Tapping a row opens the
 * observation if its object is valid, and a swipe reloads the user's data through UserData.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ObservationsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, UserDataListener {
			
	/**
	 * Working copy built by getObservations; numObservations caches its size for the adapter, and
	 * both are replaced together.
	 */
	private ArrayList<SkyObjectObservation> observations;
	private int numObservations;
	private ListAdapter listAdapter;
	private ListView mainList;

	/**
	 * Filters set by the creator: presetObservations overrides the rest; otherwise
	 * skyObjectHashMap, observingSession and showAll are tried in that order for each observation.
	 */
	ArrayList<SkyObjectObservation> presetObservations;
	boolean showAll;
	SkyObjectHashMap skyObjectHashMap;
	ObservingSession observingSession;
	
	private SwipeRefreshLayout swipeLayout;
	
	/**
	 * Get observations matching the 'skyObjectHashMap' var and store in 
	 * the 'observations' array.
	 * 
	 */
	private void getObservations() {
		SkyObjectHashMap ooHashMap;
				
		// The preset list is copied, so sorting never reorders the caller's list.
		if (presetObservations != null) {
			observations = new ArrayList<SkyObjectObservation>(presetObservations);
			
		} else {
			
			observations = new ArrayList<SkyObjectObservation>();
			
			Iterator<SkyObjectObservation> it = UserData.currentUserData().getSkyObjectObservations().iterator();
			while (it.hasNext()) {
				SkyObjectObservation thisObservation = it.next();
				// Precedence for each observation: a set hash map admits only observations of the
				// same object. Otherwise the session must be the same instance, or else showAll
				// admits everything. With no filter at all, only observations without a session
				// are kept.
				if (skyObjectHashMap != null) {
					ooHashMap = thisObservation.getSkyObjectHashMap();
					SkyObjectID skyObjectID = skyObjectHashMap.getSkyObjectID();
					SkyObjectID skyObjectID2 = ooHashMap.getSkyObjectID();
					
					long cat3 = 4395513236314004298L;
					long cat4 = 5620492334958379010L;
					if (skyObjectID.getCatnum()==cat3 || skyObjectID.getCatnum()==cat4) {
						skyObjectID2.getCatnum();
					}
					
					if (skyObjectHashMap.isEqualToSkyObject(ooHashMap)) {
						observations.add(thisObservation);
					}
					
				} else if ( (observingSession != null) && (thisObservation.getSession()==observingSession) ){				
					observations.add(thisObservation);				
				} else if (showAll) {
					observations.add(thisObservation);
				} else if ((skyObjectHashMap==null) && (observingSession==null) && (thisObservation.getSession()==null) ) {
					observations.add(thisObservation);
				}			
			}		
		}
		
		// Sorted before numObservations is set, so the adapter and the title both see the final
		// list.
		sortObservations();
				
		numObservations = observations.size();
		
		String template = getString(R.string.allobsfrag_title);
		// The title shows the count, formatted into the allobsfrag_title template.
		setTitle(String.format(template, numObservations));
				
		// Fast scroll is enabled only for more than 100 observations.
		if (numObservations > 100) {
			mainList.setFastScrollEnabled(true);
		}		
	}
		
	/**
	 * Called for keys registered in onResume; only the observation update key triggers a rebuild
	 * and a list reload, and other keys are ignored.
	 */
	public void handleDataEvent(String dataUpdateKey) {
		
		String observationKey = SkyObjectObservation.getDataUpdateKey();
		
		if ( dataUpdateKey.equals(observationKey) ) {
			// Observations were updated
			getObservations();
			Utility.reloadListView(mainList, listAdapter);
		}		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		mainView	= inflater.inflate(R.layout.observations_list, container, false);
		
		// Empty for now; getObservations sets the real title with the count once the list is
		// built.
		installCustomTitle("");
        					
		mainList = ((ListView) mainView.findViewById(R.id.observationsList_mainList));		 
		mainList.setOnItemClickListener(this);		
		listAdapter = new ListAdapter();		
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
		
		swipeLayout = (SwipeRefreshLayout)mainView.findViewById(R.id.swipeRefresh);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		        // A swipe passes false, so the load callback stops the swipe spinner instead of
		        // the activity indicator.
		        refresh(false);
		    }
		});
    		
        Utility.colorize(mainView, true, false);
         		
		// We'll add to the ListView in onResume.	
		
		return mainView;
	}
		
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		// Obtain the selected observation		
		SkyObjectObservation currentObservation = observations.get(position);
				
		if (currentObservation.getSkyObjectIsValid()) {

			// Create the observation fragment
			ObservationFragment of = new ObservationFragment();
            of.currentObservation = currentObservation;        
            
			// Add the ObservationFragment to the application's
			// main UI.
			CommonFragment.addFragment(of, containerResourceID);
			
		} else {
			// An invalid object opens nothing; the alert text is formatted with the app name.
			String mString = String.format(getString(R.string.generic_invalidObject), CommonActivity.appName);
			Utility.showAlert(getActivity(), mString, null);			
		}
	}
	
	/**
	 * Removes the listener added in onResume, so no rebuild runs while the fragment is paused.
	 */
	public void onPause() {
		super.onPause();
		UserData ud = UserData.currentUserData();
		String skyObjectObservationKey = SkyObjectObservation.getDataUpdateKey();		
		ud.removeFetchedDataListenerForKey(this, skyObjectObservationKey);		
	}

	public void onResume() {
		
		// Get the observations for 'this' sky object hash map and add them to the
		// 'observations' array	
		super.onResume();		
		// Built on each resume, not in onCreateView, so observations changed elsewhere appear
		// whenever the fragment returns.
		getObservations();			
		Utility.reloadListView(mainList, listAdapter);
		
		// Set ourselves up to be informed when observations are updated
		UserData ud = UserData.currentUserData();
		String skyObjectObservationKey = SkyObjectObservation.getDataUpdateKey();
		ud.addFetchedDataListenerForKey(this, skyObjectObservationKey);
	}

	/**
	 * Adapter for ListView.
	 * 
	 */
	private class ListAdapter extends BaseAdapter {

		public boolean areAllItemsEnabled(){
			return false;
		}
		
		public boolean isEnabled(int p) {
			return true;
		}
		
		public int getCount() {
			return numObservations;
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
	    
	    /**
	     * Builds a fresh row on each call. A row whose observation is null or whose data is not
	     * yet available shows a fetching message instead of a name and date.
	     */
	    public View getView(int position, View convertView,ViewGroup parent) {
	    	
	    	LayoutInflater inflater = getActivity().getLayoutInflater();
        	final View row;       	
        	TextView mainText;
        	TextView subText;
        	
        	SkyObjectObservation observation = observations.get(position);
        	ObservingSite site = null;
        	
        	row = inflater.inflate(R.layout.observation_list_row, null,true);
        	
        	if (SkySafariActivity.isNightVision()) {
        		row.setBackgroundResource(R.drawable.selected_bkg_night);
        	}
        	
        	mainText = (TextView) row.findViewById(R.id.observationListRow_mainText);
        	subText  = (TextView) row.findViewById(R.id.observationListRow_subText);
        	
        	if ((observation != null) && observation.isDataAvailable()) {
        		// The observation is either new or already in the database.
        		
        		// Fill the TextView elements with the name of the sky object and
        		// the JD of the observation.
        		
        		SkyObjectHashMap currentHashMap = observation.getSkyObjectHashMap();
                
    			// Valid objects use the catalog-then-common name; invalid ones show the name
    			// stored in the hash map, coloured orange.
    			if (observation.getSkyObjectIsValid()) {
    				
    				SkyObjectID skyObjectID = currentHashMap.getSkyObjectID();        				
    				String objectName = SkyObject.nameForObject
    					(SkyChart.getCSkyChartPtr(), 
    					 skyObjectID, 
    					 SkyObject.kObjectNameStyleCatalogThenCommon);
    				mainText.setText(objectName);
    				
    			} else {
    				// Display the info from the hash map, translated into a readable form.
    				mainText.setText(currentHashMap.getNameForInvalidObject());
    				int orange = Color.rgb(255, 128, 0);
    				mainText.setTextColor(orange);
    			}
                
                // A begin JD of 0 or less leaves the date blank. Otherwise the date is formatted
                // with the session's site, or with a null site when there is no session.
                double jd = observation.getBeginJD();
                String s = "";
                if (jd > 0) {
                	ObservingSession session = observation.getSession();
                	if (session != null) {
                		site = session.getSite();
                	}
                	s = Utility.formatLocalDateTime(jd, site);
                }
                subText.setText(s);
        	}
        	else {
        		// The observation is new.  Simply display a message
        		// letting the user know that the data is being fetched.
        		mainText.setText("");
        		subText.setText(getString(R.string.generic_app_fetching));
        	}
        	
        	Utility.colorize(row,true,false);
    		return row;	
		}
	
		public boolean isEmpty() {
			return false;
	    }
	
		public void registerDataSetObserver(DataSetObserver arg0) {
	        
		}
		
		public void unregisterDataSetObserver(DataSetObserver arg0) {
	        
		}
		
	    public int getViewTypeCount() {
	    	return 1;
	    }
	    
	    public int getItemViewType(int arg0) {
	    	return -1;
	    }
	} 
	
	/**
	 * Convenience class for sorting SkyObjectObservation objects,
	 * most recent first.
	 */
	private class SortByJD implements Comparator<SkyObjectObservation> {
		
		/**
		 * Orders by begin JD in descending order, so later observations come first: 2460001.5
		 * against 2460000.5 returns -1. Equal JDs return 0, and since Collections.sort is stable
		 * they keep their prior order.
		 */
		public int compare(SkyObjectObservation oo1, SkyObjectObservation oo2) {
			
			double jd1 = oo1.getBeginJD();
			double jd2 = oo2.getBeginJD();
			
			if (jd1 > jd2) {
				return -1;
			}
			else if (jd1 < jd2) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}
	
	/**
	 * Sorts the observations.
	 * 
	 */
	private void sortObservations() {
		SortByJD compareJD = new SortByJD();
		Collections.sort(observations, compareJD);
	}
	
	/**
	 * Convenience method for pulling down fresh data.
	 * If showActivity is TRUE, we wrap a UI 'activity' animation around
	 * the refresh.
	 * 
	 * @param showActivity whether to show the activity indicator during the refresh
	 */
	public void refresh(final boolean showActivity) {
		
		// With showActivity, the global activity indicator is shown here and hidden in the
		// callback; without it, the callback stops the swipe spinner. The callback does this
		// whether or not an exception is reported.
		if (showActivity)
			SkySafariActivity.currentInstance.showActivity(true);
		
		// The count and exception passed to done are not read; only the indicator or spinner is
		// handled.
		UserData.loadCurrentUserData(false,new CountCallback() {
			@Override
			public void done(int count, ParseException e) {
				if (showActivity)
					SkySafariActivity.currentInstance.showActivity(false);
				else 
					swipeLayout.setRefreshing(false);
			}
		});		
	}
}
