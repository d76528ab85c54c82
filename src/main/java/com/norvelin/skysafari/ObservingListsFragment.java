/*
 * Shows the current user's observing lists in three modes: as a browser that opens each list, as a
 * picker that hands the tapped list to listPickedListener, or, when requiredSkyObjectDict is set,
 * split into lists that contain that object and optionally those that do not, each group under a
 * header row. refreshObservingLists rebuilds the two backing arrays from UserData. ListAdapter and
 * onItemClick then map row positions onto those arrays with the same header arithmetic. onResume
 * rebuilds and listens for the data-complete key, and onPause stops listening and saves the scroll
 * position. Deleting and reordering come in through EditableListView callbacks and go to
 * ObservingListArrayMgr.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingListArrayMgr;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Iterator;

public class ObservingListsFragment extends CustomTitleFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, EditableListListener, UserDataListener {
	
	/**
	 * In plain mode this holds every list and is the same ArrayList object UserData returned. In
	 * object mode it holds only the lists without the object. It is replaced on each refresh.
	 */
	private ArrayList<ObservingList> observingLists;
	/**
	 * Lists that contain requiredSkyObjectDict. It stays empty when no object is required.
	 */
	private ArrayList<ObservingList> observingListsWithObject;
	private ListAdapter listAdapter;
	private ListView mainList;
	private TextView noListsLabel;
	private EditableListView editableList;
	private Button createNewListBtn;
	private Button importListBtn;
    private SwipeRefreshLayout swipeLayout;

	/**
	 * When non-null, the fragment shows two sections with headers and hides the create, import and
	 * edit buttons.
	 */
	SkyObjectHashMap requiredSkyObjectDict;
	/**
	 * Read only in object mode. It decides whether lists without the object are collected and
	 * given a second section.
	 */
	boolean showListsWithoutObject;

	ObservingListPickedListener listPickedListener;
	
	@Override
	public BaseAdapter getListAdapter() {
		return listAdapter;
	}

	/**
	 * Returns true at once, before the user answers. Removal happens later and asynchronously, and
	 * the editable list learns of it through deletedItemAt only when the server delete succeeds.
	 */
	@Override
	public boolean deleteItem(final int listIndex)
	{
		
		final android.content.DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichBtn) 
			{
				switch (whichBtn)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						SkySafariActivity.currentInstance.showActivity(true);

                        // The row index is used directly as an index into the array manager's
                        // loaded objects.
                        final ObservingListArrayMgr arrayMgr = ObservingListArrayMgr.getArrayMgrForUser(null);
						final ObservingList obsList = arrayMgr.getLoadedObjects().get(listIndex);

                        // The name is captured before removal so the highlight check can still run
                        // once the list is gone.
                        final String listName = obsList.getListName();
						arrayMgr.removeLoadedObject(obsList, new DeleteCallback() {
							@Override
							public void done(ParseException e) {
								SkySafariActivity.currentInstance.showActivity(false);
								if (e == null)
								{
									refreshTitle();
									editableList.deletedItemAt(listIndex);

                                    // If the deleted list was the highlighted one, its stored name
                                    // is removed from preferences and the activity redraws the
                                    // highlight, so no preference points at a missing list.
                                    if (SkySafariActivity.isListHighlighted(listName)) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.remove("HighlightedListName");
                                        editor.commit();

                                        SkySafariActivity.currentInstance.refreshHighlightedList();
                                    }
								}
								else
								{
									String title = getString(R.string.observingListsFrag_deleteListTitle);
									String message = getString(R.string.observingListsFrag_deleteListFailMsg) +
											"\n\n" + e.getLocalizedMessage();
									Utility.showAlert(getActivity(), title, message, null);			
								}
							}
						});
					}
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		
		String title = getString(R.string.observingListsFrag_deleteListTitle);
		String message = getString(R.string.observingListsFrag_deleteListConfirm);
		
		final android.app.AlertDialog.Builder builder = 
	    		new AlertDialog.Builder(getActivity());
	    builder.setTitle(title);
	    builder.setMessage(message);
	    builder.setPositiveButton(R.string.generic_app_delete, onClickListener);
	    builder.setNegativeButton(R.string.generic_app_cancel, onClickListener);
	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();
	    Utility.colorizeDialog(alertDialog);
		
		return true;
	}

	@Override
	public void handleDataEvent(String key) 
	{
		// Only the data-complete key triggers a rebuild; any other key is ignored.
		if (key.equals(ObservingList.getDataCompleteKey()))
		{
			refreshObservingLists();
			refreshTitle();
			Utility.reloadListView(mainList, listAdapter);
		}
	}
	
	@Override
	public boolean listItemMoveDown(int itemPosition)
	{
		// The last row cannot move down. Returning false reports that nothing moved.
		if (itemPosition < listAdapter.getCount() - 1)
		{
            ObservingListArrayMgr.getArrayMgrForUser(null).moveLoadedObject(itemPosition, itemPosition+1);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean listItemMoveUp(int itemPosition) 
	{
		// Row 0 cannot move up.
		if (itemPosition >= 1)
		{
            ObservingListArrayMgr.getArrayMgrForUser(null).moveLoadedObject(itemPosition, itemPosition-1);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) 
	{
		// The new list is inserted at index 0 of the user data and opened for editing only after
		// the save succeeds. A failed save shows an alert with the server message.
		if (v == createNewListBtn)
		{
			final ObservingList obsListfinal = ObservingList.create();
			obsListfinal.setTitle(getString(R.string.observingListsFrag_untitledList));

			SkySafariActivity.currentInstance.showActivity(true);
			UserData.currentUserData().insertObject(obsListfinal, 0, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					SkySafariActivity.currentInstance.showActivity(false);
					if (e == null)
					{
						ObservingListFragment frag = new ObservingListFragment();
						frag.observingList = obsListfinal;
						CommonFragment.addFragment(frag, containerResourceID);
					}
					else 
					{
						String title = getString(R.string.observingListsFrag_createNewList);
						String message = getString(R.string.observingListsFrag_createNewListFailed) +
								"\n\n" + e.getLocalizedMessage();
						Utility.showAlert(getActivity(), title, message, null);
					}
				}
			});
		}
		else if (v == importListBtn)
		{
			CommonFragment.addFragment(new StaticObservingListsFragment(), R.id.mainContentView);
		}
		else if (v == editBtn)
		{
			boolean doEdit = editBtn.isChecked();
			editableList.setEditing(doEdit);
			createNewListBtn.setEnabled(!doEdit);
			importListBtn.setEnabled(!doEdit);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// A help file is set only in browse mode, not when the fragment is a picker.
		if (listPickedListener == null)
			helpFilename = "Observing Lists.html";
		
		mainView = inflater.inflate(R.layout.observing_lists, container, false);
		
		// Pending .skylist files are imported before the title count is first computed.
		ObservingListsMgr.scanForObservingLists();
		refreshTitle();
		
		editableList = (EditableListView)mainView.findViewById(R.id.observingLists_editableList);
		mainList = (ListView)editableList.findViewById(R.id.editableList_mainList);

        swipeLayout = (SwipeRefreshLayout) editableList.findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(false);
            }
        });

		noListsLabel = (TextView)mainView.findViewById(R.id.observingLists_noListsLabel);
		// In other editions the list is not editable and createNewListBtn and importListBtn stay
		// null.
		if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
		{
			editableList.setEditableListListener(this);
			editBtn.setVisibility(View.VISIBLE);
			editBtn.setOnClickListener(this);
			
			createNewListBtn = (Button)mainView.findViewById(R.id.observingLists_createNewBtn);
			createNewListBtn.setOnClickListener(this);
			importListBtn = (Button)mainView.findViewById(R.id.observingLists_importBtn);
			importListBtn.setOnClickListener(this);
			
			// Picker and object modes hide every list-management control.
			if (listPickedListener != null || requiredSkyObjectDict != null)
			{
				mainView.findViewById(R.id.observingLists_listButtonSeparator).setVisibility(View.GONE);
				createNewListBtn.setVisibility(View.GONE);
				importListBtn.setVisibility(View.GONE);
				editBtn.setVisibility(View.GONE);
			}
		}
		
		mainList.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);

        Utility.removeOverscroll(mainList);
        Utility.colorize(mainList.getRootView(), true, false);
        // Restores the position onPause stored in static fields on SkySafariActivity, so other
        // code using those fields shares this position.
        mainList.setSelectionFromTop(SkySafariActivity.lastSearchVisiblePos, SkySafariActivity.lastSearchTop);
        return mainView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		ObservingList listObj = null;
		
		if (requiredSkyObjectDict == null)
		{
			listObj = observingLists.get(position);
		}
		else
		{
			// Position 0 and position withObject+1 are header rows and yield no list. Example:
			// with 2 lists containing the object, rows 1–2 map to observingListsWithObject[0–1],
			// row 3 is the second header, and row 5 maps to observingLists[5−4] =
			// observingLists[1].
			if (position != 0 && position != observingListsWithObject.size() + 1)
			{
				if (position < observingListsWithObject.size() + 1)
				{
					listObj = observingListsWithObject.get(position - 1);
				}
				else if (position >= observingListsWithObject.size() + 1 + 1)
				{
					listObj = observingLists.get(position - (observingListsWithObject.size() + 1 + 1));
				}
			}
		}
		
		if (listObj == null)
			return;
		
		if (listPickedListener != null)
		{
			listPickedListener.observingListPicked(listObj);
			popFragment();
		}
		else
		{
			ObservingListFragment frag = new ObservingListFragment();
			frag.observingList = listObj;
			CommonFragment.addFragment(frag, containerResourceID);
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
        SkySafariActivity.lastSearchVisiblePos = mainList.getFirstVisiblePosition();
        View topChild = mainList.getChildAt(0);
        // With no visible child the top offset is taken as 0.
        SkySafariActivity.lastSearchTop = topChild != null ? topChild.getTop() : 0;

		// Paired with the registration in onResume, so data events rebuild the list only while the
		// fragment is visible.
		UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
	}

	@Override
	public void onResume() 
	{
		super.onResume();

        refreshObservingLists();
		refreshTitle();
		Utility.reloadListView(mainList, listAdapter);

		UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
	}


	/**
	 * Reloads user data from the server. When showActivity is true the activity spinner is shown
	 * and hidden. When false the call came from the swipe gesture, so the swipe indicator is
	 * stopped instead. The callback ignores the count and any error.
	 */
	public void refresh(final boolean showActivity)
	{
		if (showActivity)
			SkySafariActivity.currentInstance.showActivity(true);

		UserData.loadCurrentUserData(false, new CountCallback() {
			@Override
			public void done(int count, ParseException e) {
				if (showActivity)
					SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
			}
		});
	}


	/**
	 * Always allocates fresh arrays first, so the adapter sees empty lists rather than null when
	 * UserData has none.
	 */
	private void refreshObservingLists() {
		observingLists = new ArrayList<ObservingList>();
		observingListsWithObject = new ArrayList<ObservingList>();
		
		ArrayList<ObservingList> obsLsts = UserData.currentUserData().getObservingLists();
		 
		if (obsLsts != null)
		{
			if (requiredSkyObjectDict == null)
				observingLists = obsLsts;
			else
			{
				Iterator<ObservingList> itr = obsLsts.iterator();
				
				while (itr.hasNext())
				{
					ObservingList obsList = itr.next();
					// A list counts as containing the object when any of its sorted objects
					// matches; the scan stops at the first match.
					Iterator<SkyObjectHashMap> objItr = obsList.getSortedObjects().iterator();
					boolean matchFound = false;
					
					while (objItr.hasNext())
					{
						if (objItr.next().isEqualToSkyObject(requiredSkyObjectDict))
						{
							matchFound = true;
							break;
						}
					}
					
					// With showListsWithoutObject false, lists lacking the object are dropped
					// entirely.
					if (matchFound)
						observingListsWithObject.add(obsList);
					else if (showListsWithoutObject)
						observingLists.add(obsList);							
				}
			}
		}

		// The empty label is shown only in object mode when both groups are empty; plain mode
		// always hides it.
		if (requiredSkyObjectDict != null) {
			int totalLists = observingLists.size() + observingListsWithObject.size();
			noListsLabel.setVisibility(totalLists == 0 ? View.VISIBLE : View.GONE);
		} else {
			noListsLabel.setVisibility(View.GONE);
		}
	}
	
	private void refreshTitle()
	{
	    if (listPickedListener != null)
	    	installCustomTitle(getString(R.string.observingListsFrag_titleWhenPicker));
	    else
	    {
    		String title = getString(R.string.observingListsFrag_title);
    		// Counts only the lists that are displayed. Example: 3 lists with the object and 2
    		// without gives 5 in the formatted title.
    		int listCount = (observingLists == null ? 0 : observingLists.size()) + 
    				(observingListsWithObject == null ? 0 : observingListsWithObject.size());
    	    installCustomTitle(String.format(title, listCount));
	    }
	}
	
	/**
	 * Builds rows straight from the fragment's arrays. getView ignores convertView and inflates a
	 * new row or header on every call.
	 */
	private class ListAdapter extends BaseAdapter
	{

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			if (observingLists == null && observingListsWithObject == null)
				return 0;
			
			if (requiredSkyObjectDict == null)
				return  (observingLists == null ? 0 : observingLists.size());
			else
			{
				// Example: 2 lists with the object and 3 without gives 2+3+2 = 7 rows including
				// both headers. Without the second section, 2 lists give 3 rows (one header), and
				// 0 gives 0, so no header appears alone.
				if (showListsWithoutObject)
				{
					return observingLists.size() + observingListsWithObject.size() + 2;
				}
				else
				{
					int withObj = observingListsWithObject.size();
					return withObj == 0 ? withObj : withObj + 1;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		private View getRowView(ObservingList obsList, int position)
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View rowView = inflater.inflate(R.layout.observing_lists_row, null, true);
            if (SkySafariActivity.isNightVision())
                rowView.setBackgroundResource(R.drawable.selected_bkg_night);
			TextView mainText = (TextView)rowView.findViewById(R.id.observingListsRow_mainText);
			TextView numObjects = (TextView)rowView.findViewById(R.id.observingListsRow_numObjects);
			// Lists whose data has not been fetched show an empty title and a fetching note.
			// handleDataEvent reloads the rows once the data-complete key fires.
			if (obsList.isDataAvailable()) {
				mainText.setText(obsList.getTitle());
				numObjects.setText(String.format(getString(R.string.observingListsFrag_numObjects), obsList.getSkyObjectsList().size()));
			} else {
				mainText.setText("");
				numObjects.setText(R.string.generic_app_fetching);
			}

			Utility.colorize(rowView, true, false);
			return rowView;
		}
		
		private View getHeaderView(int position)
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View headerView = inflater.inflate(R.layout.list_section_heading, null, true);
			TextView mainText = (TextView)headerView.findViewById(R.id.listSection_mainText);
            // Position 0 gets the "containing" heading; the only other header position gets the
            // "without" heading.
            mainText.setText(position == 0 ? getText(R.string.observingListsFrag_listsContainingObject) : getText(R.string.observingListsFrag_listsWithoutObject));
			Utility.colorize(headerView, true, false);
			return headerView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View viewForRow = null;
			if (requiredSkyObjectDict == null)
			{
				if (position < observingLists.size())
					viewForRow = getRowView(observingLists.get(position), position);
			}
			else
			{
				// Uses the same position arithmetic as onItemClick, so taps and drawn rows stay
				// aligned.
				if (position == 0 || position == observingListsWithObject.size() + 1)
					return getHeaderView(position);
				
				if (position < observingListsWithObject.size() + 1)
					viewForRow =  getRowView(observingListsWithObject.get(position - 1), position - 1);
				else if (position >= observingListsWithObject.size() + 1 + 1)
					viewForRow =  getRowView(observingLists.get(position - (observingListsWithObject.size() + 1 + 1)), 
							position - (observingListsWithObject.size() + 1 + 1));
			}
			return viewForRow;
		}

		@Override
		public int getItemViewType(int position) {
			return -1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
		
	}
}
