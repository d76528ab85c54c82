/*
 * Shows one observing list's objects and lets the user rename the list, delete or reorder objects,
 * filter by observed state, and open a per-object popup for info, centering and observations. The
 * creator must assign observingList before onCreateView, which reads it to build the title, the
 * name field and the filter buttons. onResume reloads the filtered objects and matching
 * observations and registers for the data-complete event; onPause saves the title, writes back the
 * edited order and unregisters. Deletes and moves change sortedSkyObjects in memory and set
 * listHasChanged; refreshList or onPause later write the whole array back to observingList. When
 * hasSettings is true, the adapter puts a settings row at position 0, so every handler subtracts
 * one to get an index into sortedSkyObjects.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;

public class ObservingListFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, EditableListListener, PopupWindow.OnDismissListener, UserDataListener
{
    private EditableListView editableList;
    private ListView mainList;
    private EditText nameTF;
    /**
     * Objects in display order. refreshList replaces the whole array, while deletes and moves
     * change it in place until it is written back.
     */
    private ArrayList<SkyObjectHashMap> sortedSkyObjects;
    private ObjectListAdapter listAdapter;
    private View settingsRowView;
    /**
     * Row tinted while its popup is open. onDismiss clears the tint.
     */
    private View highlightedCell;
    
    private RadioGroup showRadioGroup;
    private RadioButton showAllRB, showObservedRB, showUnobservedRB;
    
    /**
     * Picks catalog-then-common names over catalog-only names, both for row titles and for the
     * create-observation error alert.
     */
    private boolean showCommonName = true;
    /**
     * Set by a delete or move. Cleared only once the array has been written back through
     * repopulateObservingListWithOrderedArray.
     */
    private boolean listHasChanged;
    /**
     * Set on any edit to nameTF. onPause then saves the title once, so it is not written on each
     * keystroke.
     */
    private boolean textHasChanged;
    private TextView addHint;
    /**
     * True only when the list has objects and one of the four app-variant flags is set. It decides
     * whether row 0 is the settings row, which shifts every list position by one.
     */
    private boolean hasSettings;
    /**
     * Package-visible so the creating code can assign it. onCreateView dereferences it at once, so
     * it must not be null by then.
     */
    ObservingList observingList;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Loaded observations that reference this list. refreshList reloads it, and it drives the row
     * checkmarks and the popup's edit button.
     */
    private ArrayList<SkyObjectObservation> observations;
    
    /**
     * Fills the settings row's subtitle from the highlight state and the sort name. With an empty
     * sort name it shows only the highlighted text, or nothing. It uses settingsRowView, so it can
     * only run after onCreateView.
     */
    private void adjustSettingsRowView ()
    {
        TextView mainText = (TextView)settingsRowView.findViewById(R.id.objectList_settingsRow_mainText);
        TextView subText = (TextView)settingsRowView.findViewById(R.id.objectList_settingsRow_subText);
        mainText.setText(getString(R.string.objectlist_listsettings));
        
        boolean listIsHighlighted = SkySafariActivity.isListHighlighted(observingList.getListName());
        String sortString = ListSettingsFragment.stringForSortType(observingList.getSortType());
        
        if (sortString.length() > 0)
        {
            subText.setText((listIsHighlighted ? getString(R.string.generic_app_highlighted) : "") + getString(R.string.generic_app_sortedby)+ sortString);
        }
        else
            subText.setText(listIsHighlighted ? getString(R.string.generic_app_highlighted) : "");
    }

    /**
     * Only flags the change. The title is saved in onPause.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        textHasChanged = true;
    }
    
    /**
     * Converts a list position to an array index before removing. Example: with the settings row
     * shown, deleting position 3 removes sortedSkyObjects[2]. The method always returns true.
     */
    @Override
    public boolean deleteItem(int itemIndex)
    {
        if (hasSettings)
            itemIndex--;
        
         sortedSkyObjects.remove(itemIndex);
         adjustSettingsRowView();
         
         // Removing the last object leaves nothing to edit, so edit mode ends and the toggle is
         // hidden.
         if (sortedSkyObjects.size() == 0)
         {
             editableList.setEditing(false);
             editBtn.setVisibility(View.GONE);
         }
         
         addHint.setVisibility((sortedSkyObjects.size() == 0) ? View.VISIBLE : View.GONE);
         
         // Recomputed after the removal so that getCount and later index shifts agree. Once the
         // list is empty the settings row disappears.
         hasSettings = (sortedSkyObjects.size() > 0 && (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS));
        
        // Refresh the highlighted list if it is this one
        if (SkySafariActivity.isListHighlighted(observingList.getListName()))
            SkySafariActivity.currentInstance.refreshHighlightedList();
        
        // Deferred write-back. refreshList or onPause copies the array into observingList.
        listHasChanged = true;
        return true;
    }

    @Override
    public BaseAdapter getListAdapter()
    {
        return listAdapter;
    }
    
    /**
     * UserData calls this for keys registered in onResume. Only the observing-list data-complete
     * key triggers a reload.
     */
    @Override
    public void handleDataEvent (String eventName)
    {
        if (eventName.equals (ObservingList.getDataCompleteKey()))
            refreshList();
    }
    
    /**
     * Example: with the settings row and 5 objects, position 5 maps to index 4, which is not below
     * 4, so it returns false and nothing moves. Position 3 maps to index 2, which swaps with index
     * 3.
     */
    @Override
    public boolean listItemMoveDown(int itemStartIndex)
    {
        if (hasSettings)
            itemStartIndex--;
        
        if (itemStartIndex < sortedSkyObjects.size() - 1)
        {
            listHasChanged = true;
            observingList.moveSkyObjectInArray (itemStartIndex, itemStartIndex + 1, sortedSkyObjects);
            // The sort type is set to 0 before persisting, and the settings subtitle is then
            // redrawn because it shows the sort type.
            observingList.setSortType (0);
            observingList.persistForUserData (null);
            adjustSettingsRowView();
            
            return true;
        }

        return false;
    }

    /**
     * Index 0 cannot move up. With the settings row, position 1 maps to index 0, and position 0
     * maps to -1, so both return false.
     */
    @Override
    public boolean listItemMoveUp(int itemStartIndex)
    {
        if (hasSettings)
            itemStartIndex--;
        
        if (itemStartIndex > 0)
        {
            listHasChanged = true;
            observingList.moveSkyObjectInArray (itemStartIndex, itemStartIndex - 1, sortedSkyObjects);
            observingList.setSortType (0);
            observingList.persistForUserData (null);
            
            adjustSettingsRowView();
            return true;
        }

        return false;
    }

    /**
     * Handles the edit toggle and the three filter buttons. Edit mode can only start while the ALL
     * filter is active. Otherwise the toggle is unchecked again and an alert explains why.
     */
    @Override
    public void onClick(View clickView)
    {
        if (clickView == editBtn)
        {
            boolean isEditing = editBtn.isChecked();
            
            if (isEditing && observingList.getFilterType() != ObservingList.OBSERVING_LIST_FILTER_ALL)
            {
                editBtn.setChecked(false);
                Utility.showAlert(getActivity(), getString(R.string.observingList_editListTitle), getString (R.string.observingList_editChangeWhileFiltered), null);
            }
            else
            {
                editableList.setEditing (isEditing);
                // Hiding the filter group while editing keeps the filter fixed for the whole edit
                // session.
                showRadioGroup.setVisibility(isEditing ? View.GONE : View.VISIBLE);
                
                if (isEditing)
                    nameTF.requestFocus();
                else
                    editableList.requestFocus();;
            }
        }
        else if (clickView == showAllRB || clickView == showObservedRB || clickView == showUnobservedRB)
        {
            // Don't do anything if we're in edit mode
            if (editBtn.isChecked())
                return;
            
            // Filter types: 0 = all, 1 = observed, 2 = unobserved
            if (clickView == showAllRB)
                observingList.setFilterType(ObservingList.OBSERVING_LIST_FILTER_ALL);
            else if (clickView == showObservedRB)
                observingList.setFilterType(ObservingList.OBSERVING_LIST_FILTER_OBSERVED);
            else if (clickView == showUnobservedRB)
                observingList.setFilterType(ObservingList.OBSERVING_LIST_FILTER_UNOBSERVED);
            
            // Re-reads the filtered objects. refreshList first writes back any pending edit, so no
            // edit is lost when the filter changes.
            refreshList();
            
            // Refresh the highlighted list if it is this one
            if (SkySafariActivity.isListHighlighted(observingList.getListName()))
                SkySafariActivity.currentInstance.refreshHighlightedList();
        }
    }

    /**
     * Undoes the tint that showPopupMenu applied to the tapped row.
     */
    @Override
    public void onDismiss()
    {
        highlightedCell.setBackground(null);
    }
    
    /**
     * Builds the views and wires the listeners. sortedSkyObjects starts as the unfiltered sorted
     * list, and onResume replaces it through refreshList with the filtered one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        helpFilename = "Observing Lists.html";
        mainView = inflater.inflate (R.layout.observing_list, container, false);
        
        String listTitle = observingList.getTitle();
        installCustomTitle (listTitle != null ? listTitle : getString (R.string.observingList_title));

        sortedSkyObjects = observingList.getSortedObjects();
        nameTF = (EditText)mainView.findViewById(R.id.observingList_nameTF);
        addHint = (TextView)mainView.findViewById(R.id.observingList_addObjectHint);
        editableList = (EditableListView)mainView.findViewById(R.id.observingList_editableList);
        mainList = (ListView)editableList.findViewById (R.id.editableList_mainList);
        
        editableList.setEditableListListener(this);
        editBtn = getEditButton();
        editBtn.setOnClickListener(this); 
        
        nameTF.setText(observingList.getTitle());
        nameTF.addTextChangedListener(this);
        mainList.setOnItemClickListener(this);
        
        editBtn.setOnClickListener(this); 
        
        // A pull-to-refresh passes false, so the callback stops this swipe spinner and not the
        // global activity indicator.
        swipeLayout = (SwipeRefreshLayout)editableList.findViewById (R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh (false);
            }
        });
        
        // Create settings row view
        settingsRowView = inflater.inflate (R.layout.object_list_row_settings, null, true);
        
        // Set up the filter radio group
        showRadioGroup = (RadioGroup)mainView.findViewById(R.id.observingList_filterRadioGroup);
        showAllRB = (RadioButton)mainView.findViewById(R.id.observingList_showAllRB);
        showObservedRB = (RadioButton)mainView.findViewById(R.id.observingList_showObservedRB);
        showUnobservedRB = (RadioButton)mainView.findViewById(R.id.observingList_showUnobservedRB);
        
        showAllRB.setOnClickListener(this);
        showObservedRB.setOnClickListener(this);
        showUnobservedRB.setOnClickListener(this);
        
        // Matches the radio buttons to the stored filter. A value other than the three constants
        // leaves none checked.
        int filterType = observingList.getFilterType();
        
        if (filterType == ObservingList.OBSERVING_LIST_FILTER_ALL)
            showAllRB.setChecked(true);
        else if (filterType == ObservingList.OBSERVING_LIST_FILTER_OBSERVED)
            showObservedRB.setChecked(true);
        else if (filterType == ObservingList.OBSERVING_LIST_FILTER_UNOBSERVED)
            showUnobservedRB.setChecked(true);
        
        Utility.colorize (settingsRowView, true, false);
        
        listAdapter = new ObjectListAdapter();
        mainList.setAdapter (listAdapter);
        Utility.removeOverscroll(mainList);
        
        Utility.colorize (mainView, true, false);
        return mainView;
    }
    
    /**
     * A negative adjusted position can only mean the settings row, which opens
     * ListSettingsFragment on this list. Any other position is a data index passed to
     * showPopupMenu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (hasSettings)
            position--;
        
        if (position < 0)
        {
            ListSettingsFragment listSettings = new ListSettingsFragment();
            listSettings.observingList = observingList;
            listSettings.listTitle = observingList.getTitle();
            CommonFragment.addFragment(listSettings, containerResourceID);
        }
        else
            showPopupMenu (position, view);
    }
    
    /**
     * Saves the title if it was edited. The order is written back only while the ALL filter is
     * active, and listHasChanged stays set otherwise.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        mainList.getChildAt(0);
        
        if (textHasChanged)
        {
            observingList.setTitle(nameTF.getText().toString());
             observingList.persistForUserData (null);
        }
        
        if (listHasChanged)
        {
            if (observingList.getFilterType() == ObservingList.OBSERVING_LIST_FILTER_ALL)
            {
                observingList.repopulateObservingListWithOrderedArray (sortedSkyObjects);
                listHasChanged = false;
            }
        }
        
        // Matches the registration in onResume, so no data event reaches this fragment while it is
        // paused.
        UserData.currentUserData().removeFetchedDataListenerForKey (this, ObservingList.getDataCompleteKey());
    }

    /**
     * refreshList runs first so that sortedSkyObjects holds the filtered objects before the counts
     * below are taken from it.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        refreshList();;
        
        editBtn.setVisibility((sortedSkyObjects.size() == 0) ? View.GONE : View.VISIBLE);
        
        // Fast scrolling is enabled only for lists longer than 100 objects.
        if (sortedSkyObjects.size() > 100)
            mainList.setFastScrollEnabled(true);
        
        adjustSettingsRowView();
        addHint.setVisibility((sortedSkyObjects.size() == 0) ? View.VISIBLE : View.GONE);
        // Same rule as in deleteItem. It must be set before the adapter is next asked for its
        // count.
        hasSettings = (sortedSkyObjects.size() > 0 && (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS));
        
        // From here on, completed data loads call handleDataEvent, which redraws the list.
        UserData.currentUserData().addFetchedDataListenerForKey (this, ObservingList.getDataCompleteKey());
    }
    
    /**
     * Pending edits are written back before reloading. Otherwise getSortedAndFilteredObjects would
     * return the old order and the in-memory edits would be thrown away.
     */
    private void refreshList()
    {
        // Edits are only possible while every object is shown, so pending changes cover the whole list.
        if (listHasChanged)
        {
            observingList.repopulateObservingListWithOrderedArray (sortedSkyObjects);
            listHasChanged = false;
        }
        
        sortedSkyObjects = observingList.getSortedAndFilteredObjects();
        // Reloaded together with the objects so that checkmarks and popup matches reflect the
        // latest loaded observations.
        observations = UserData.currentUserData().getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects (observingList);

        // If the list is empty give nameTF focus
        if (sortedSkyObjects.size() == 0)
            nameTF.requestFocus();
        
        // The adapter ignores data-set observers, so the list is redrawn through
        // Utility.reloadListView.
        Utility.reloadListView (mainList, listAdapter);
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
    {}

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
    {}
    
    /**
     * Reloads user data in the background. showActivity chooses the indicator: true uses the
     * activity overlay, false assumes a swipe refresh is in progress and stops its spinner. The
     * list is not touched here; it is redrawn by handleDataEvent.
     */
    public void refresh (final boolean showActivity)
    {
        if (showActivity)
            SkySafariActivity.currentInstance.showActivity (true);
        
        UserData.loadCurrentUserData(false, new CountCallback()
        {
            @Override
            public void done (int associationCount, ParseException e)
            {
                if (showActivity)
                    SkySafariActivity.currentInstance.showActivity (false);
                else
                    swipeLayout.setRefreshing (false);
            }
        });
    }
    
    /**
     * position is already a data index, because onItemClick removed the settings-row offset. The
     * row is tinted with the tint color at alpha 64 of 255 and remembered for onDismiss.
     */
    private void showPopupMenu (final int position, View selectedView)
    {
        ColorDrawable cd = new ColorDrawable (SkySafariActivity.getTintColor());
        cd.setAlpha(64);
        selectedView.setBackground (cd);
        highlightedCell = selectedView;
         
        // The popup is themed by night-vision mode, and its menu is inflated from that themed
        // context.
        Context context = new ContextThemeWrapper(getActivity(), (SkySafariActivity.isNightVision()) ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);
        final PopupWindow popupMenu = new PopupWindow (context);
        popupMenu.setOnDismissListener(this);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View menuView = layoutInflater.inflate (R.layout.observing_list_menu, null);
        
        Button infoBtn = (Button)menuView.findViewById(R.id.observing_list_menu_infoBtn);
        Button createObservationBtn = (Button)menuView.findViewById(R.id.observing_list_menu_createObservationBtn);
        Button editObservationBtn = (Button)menuView.findViewById(R.id.observing_list_menu_editObservationBtn);
        Button centerBtn = (Button)menuView.findViewById(R.id.observing_list_menu_centerBtn);
        final SkyObjectHashMap sohm = sortedSkyObjects.get (position);
        final SkyObjectID skyObjectID = sohm.getSkyObjectID();
         
        // Every choice first dismisses the popup and makes this object the chart's selected
        // object, saved to defaults, before the chosen action runs.
        View.OnClickListener menuClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick (View clickView)
            {
                popupMenu.dismiss();
                SkyChart.setSelectedObject (skyObjectID);
                Settings.updateSelectedObjectInDefaults();
                
                if (clickView == infoBtn)
                {
                    ObjectInfoFragment objectInfo = new ObjectInfoFragment();
                    CommonFragment.addFragment (objectInfo, containerResourceID);
                }
                else if (clickView == centerBtn)
                {
                    SkySafariActivity.currentInstance.centerSelectedObject();
                    // After centering, the fragment stack is popped through
                    // popToFragmentNamed(null).
                    CommonFragment.popToFragmentNamed (null);
                }
                else if (clickView == createObservationBtn || clickView == editObservationBtn)
                {
                    // Observations can only be created or edited for a recognised object.
                    // Otherwise a generic invalid-object alert is shown.
                    if (sohm.isValid())
                    {
                        final String objectName = SkyObject.nameForObject (SkyChart.getCSkyChartPtr(), skyObjectID, (showCommonName ? SkyObject.kObjectNameStyleCatalogThenCommon : SkyObject.kObjectNameStyleCatalogOnly));
                        
                        if (clickView == createObservationBtn)
                        {
                            // The new observation is saved before it is shown. The activity
                            // indicator stays up until the save callback runs.
                            final SkyObjectObservation finalSkyObjectObservation = SkySafariActivity.currentInstance.createNewObservationFor (sohm, observingList);
                            SkySafariActivity.currentInstance.showActivity (true);
                            
                            UserData.currentUserData().addObject (finalSkyObjectObservation, new SaveCallback()
                            {
                                @Override
                                public void done (ParseException e)
                                {
                                    SkySafariActivity.currentInstance.showActivity (false);
                                    
                                    if (e == null)
                                    {
                                        ObservationFragment observationFragment = new ObservationFragment();
                                        observationFragment.currentObservation = finalSkyObjectObservation;
                                        CommonFragment.addFragment (observationFragment, containerResourceID);
                                        
                                     // Refresh the highlighted list if it is this one
                                        if (SkySafariActivity.isListHighlighted(observingList.getListName()))
                                            SkySafariActivity.currentInstance.refreshHighlightedList();
                                    }
                                    else
                                    {
                                        String alertTitle = getString (R.string.observingList_createObservationAlertTitle);
                                        // The alert names the object and appends the error's
                                        // localized message after a blank line.
                                        String alertMsg = String.format (getString (R.string.observingList_cantCreateObservation), objectName) + "\n\n" + e.getLocalizedMessage();
                                        Utility.showAlert(getActivity(), alertTitle, alertMsg, null);
                                    }
                                }
                            });
                        }
                        else if (clickView == editObservationBtn)
                        {
                            // Matches are recomputed against the current observations. Exactly one
                            // opens that observation; otherwise the matches are shown as a list.
                            ArrayList<SkyObjectObservation> matchingObservations = observingList.findObservationsForSkyObjectInObservations(sohm, observations);
                            
                            if (matchingObservations.size() == 1)
                            {
                                ObservationFragment observationFragment = new ObservationFragment();
                                observationFragment.currentObservation = matchingObservations.get(0);
                                CommonFragment.addFragment (observationFragment, containerResourceID);
                            }
                            else
                            {
                                ObservationsFragment observationsFragment = new ObservationsFragment();
                                observationsFragment.presetObservations = matchingObservations;
                                CommonFragment.addFragment (observationsFragment, containerResourceID);
                            }
                        }
                    }
                    else
                    {
                        String alertMsg = String.format(getString (R.string.generic_invalidObject), CommonActivity.appName);
                        Utility.showAlert(getActivity(), alertMsg, null);
                    }
                }
            }
        };
        
        infoBtn.setOnClickListener (menuClickListener);
        centerBtn.setOnClickListener (menuClickListener);
        createObservationBtn.setOnClickListener (menuClickListener);
        editObservationBtn.setOnClickListener (menuClickListener);
        
        // If there are no matching observations disable edit
        ArrayList<SkyObjectObservation> matchingObservations = observingList.findObservationsForSkyObjectInObservations(sohm, observations);
        
        if (matchingObservations.size() == 0)
            editObservationBtn.setEnabled(false);
        else if (matchingObservations.size() > 1)
            editObservationBtn.setText(getString(R.string.observingList_viewEditObservations));
        
        Utility.colorize (menuView, true, true);
        popupMenu.setContentView (menuView);
        popupMenu.setHeight (ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMenu.setFocusable (true);
        // The menu is measured without constraints so that the popup can be sized to its content,
        // with 50 extra pixels of width.
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = menuView.getMeasuredHeight();
        popupMenu.setWidth(menuView.getMeasuredWidth() + 50);
        popupMenu.setHeight (height);
        popupMenu.showAsDropDown(selectedView);
    }
    
    /**
     * Maps list positions to rows, with the settings row at 0 when hasSettings is true. Rows are
     * never recycled: convertView is ignored and each call inflates a new row.
     */
    private class ObjectListAdapter extends BaseAdapter
    {
        @Override
        public boolean areAllItemsEnabled()
        {
            // While editing, the settings row is disabled, so not every item is enabled.
            return false;
        }

        @Override
        public int getCount()
        {
            return hasSettings ? sortedSkyObjects.size() + 1 : sortedSkyObjects.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            // -1 is AdapterView's ignore type, so the ListView does not recycle these views. The
            // shared settingsRowView therefore never ends up in another position.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Same position shift as the click and edit handlers. A negative result means the
            // settings row.
            if (hasSettings)
                position--;
            
            if (position < 0)
                return settingsRowView;

            View objectView = getActivity().getLayoutInflater().inflate (R.layout.observing_list_row, null, true);
            
            if (SkySafariActivity.isNightVision())
                objectView.setBackgroundResource(R.drawable.selected_bkg_night);
            
            TextView mainText = (TextView)objectView.findViewById(R.id.observingListRow_mainText);
            TextView subText = (TextView)objectView.findViewById(R.id.observingListRow_subText);
            final SkyObjectHashMap sohm = sortedSkyObjects.get (position);
            
            if (sohm.isValid())
            {
                SkyObjectID skyObjectID = sohm.getSkyObjectID();
                // A one-element array used as an out-parameter for the description. The return
                // value says whether a description exists.
                String[] details = new String[1];
                boolean hasDetails = SkyChart.getSkyObjectDescription (skyObjectID, details);
                mainText.setText(SkyObject.nameForObject (SkyChart.getCSkyChartPtr(), skyObjectID, showCommonName ? SkyObject.kObjectNameStyleCatalogThenCommon : SkyObject.kObjectNameStyleCatalogOnly));
                
                // Objects without a description get a disabled title.
                if (!hasDetails)
                    mainText.setEnabled (false);
                
                subText.setText(details[0]);
                SkyObjectID currentSkyObjectID = SkyChart.getSelectedObjectID();
                
                // Shows the marker on the row of the chart's currently selected object.
                if (SkyObjectID.skyObjectIDsEqual (currentSkyObjectID, skyObjectID))
                    ((ImageView)objectView.findViewById(R.id.observingListRow_selected_object)).setVisibility (View.VISIBLE);
            }
            else
            {
                // Unrecognised entries show the stored name in orange. The subtitle shows RA/Dec
                // only when both strings are non-empty.
                String nameForInvalidObject = sohm.getNameForInvalidObject();
                mainText.setText (String.format(getString(R.string.observingList_objectUnrecognized), nameForInvalidObject));
                mainText.setTextColor (0xFFFF8000);
                
                // Attempt to show RA/Dec
                String ra = sohm.getRA();
                String dec = sohm.getDec();
                
                if (ra != null && ra.length() > 0 && dec != null && dec.length() > 0)
                {
                    // RA and Dec are stored as strings and parsed to doubles before formatting.
                    String formattedRA = SkyChart.formatRightAscension (Double.valueOf(ra));
                    String formattedDec = SkyChart.formatDeclination (Double.valueOf(dec));
                    subText.setText (String.format (getString (R.string.observingList_raDecFormat), formattedRA, formattedDec));
                }
                else
                    subText.setText (getString(R.string.observingList_raDecUnknown));
            }
            
            // See if this object has associated observations
            SkyObjectObservation skyObjectObservation = observingList.findObservationForSkyObjectInObservations (sohm, observations);
            
            // INVISIBLE rather than GONE keeps the checkmark's space, so rows with and without
            // observations stay aligned.
            if (skyObjectObservation == null)
                ((ImageView)objectView.findViewById(R.id.observingListRow_checkmark)).setVisibility (View.INVISIBLE);
            
            Utility.colorize (objectView, true, false);
            return objectView;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            // Counts only objects. The settings row is shown only when there are objects, so an
            // empty list has no rows.
            return sortedSkyObjects.size() == 0;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Example: with the settings row while editing, position 0 maps to -1 and is disabled,
            // and position 1 maps to 0 and stays enabled. Outside edit mode every row is enabled.
            return (!editableList.isEditing() || (hasSettings ? position  - 1 : position) >= 0);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }
    }
}
