/*
 * Settings screen for the telescope display, which writes each checkbox and radio-button click
 * straight into the shared Settings object and lists the current user's FOV indicators through the
 * inner adapter. The list supports adding, deleting and reordering through the editable-list
 * callbacks, and it reloads after swipe-to-refresh and on FOV data events. The settings field is
 * assigned only in onResume, so the click handlers that write settings depend on onResume having
 * run first. The data-event listener is registered in onResume and removed in onPause, so the list
 * follows remote updates only while the screen is resumed.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.FOVIndicatorArrayMgr;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.WeakHashMap;

public class ScopeDisplayFragment extends CustomTitleFragment implements Constants, View.OnClickListener, AdapterView.OnItemClickListener, EditableListListener, UserDataListener
{
    /**
     * Taken from the activity on every resume and null until the first onResume.
     */
    private Settings settings;

    /**
     * Holds the FOV list view and its swipe layout, and switches them into and out of edit mode
     * when the edit button is toggled.
     */
    private EditableListView editableList;

    private ListView fovListView;
    private ListAdapter listAdapter;
    private Button addFOVBtn;
    private SwipeRefreshLayout swipeLayout;

    private CheckBox drawLabelsOnCB;
    private CheckBox cardinalDirectionsOnCB;
    private CheckBox crosshairsOnCB;
    private CheckBox telradOnCB;
    private CheckBox showWhenNotConnectedCB;
    private Button setFieldRotationBtn;
    private RadioButton horizonCoordsRB;
    private RadioButton equatorialCoordsRB;

    /**
     * Ties each inflated row view to its indicator, so a click on a row's checkbox can find the
     * indicator to toggle. Entries are added in getView and dropped once a row view is no longer
     * referenced.
     */
    private WeakHashMap<View, FOVIndicator> rowViewToFOVMap = new WeakHashMap<View, FOVIndicator>();

    /**
     * Reads the indicator list from the current user data on every call instead of keeping a copy,
     * so the count and rows always match whatever list UserData holds at that moment.
     */
    private class ListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return UserData.currentUserData().getFOVIndicators().size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position, which shifts when rows are moved or deleted, so
            // hasStableIds reports false.
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FOVIndicator indicator = UserData.currentUserData().getFOVIndicators().get(position);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // A new row is inflated on every call instead of reusing convertView, so each call
            // adds a new key to rowViewToFOVMap.
            View view = inflater.inflate(R.layout.fov_settings_row, null, true);
            TextView mainTextView = (TextView)view.findViewById(R.id.fovRow_mainText);
            TextView subTextView = (TextView)view.findViewById(R.id.fovRow_subText);
            CheckBox fovCB = (CheckBox)view.findViewById(R.id.fovRow_checkBox);

            mainTextView.setText(indicator.getDescriptionText());
            subTextView.setText(indicator.getDetailText());
            fovCB.setChecked(indicator.getFOVOn());
            // The fragment handles this click in the final CheckBox branch of onClick, which finds
            // the indicator through rowViewToFOVMap.
            fovCB.setOnClickListener(ScopeDisplayFragment.this);

            Utility.colorize(view, true, false);

            // The key is the inflated row root, and onClick looks up the checkbox's direct parent,
            // so the checkbox must sit directly under the root in fov_settings_row.
            rowViewToFOVMap.put(view, indicator);

            return view;
        }

        @Override
        public int getItemViewType(int position)
        {
            // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle these rows.
            return -1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        helpFilename = "Scope Display.html";

        mainView = inflater.inflate(R.layout.scope_display, container, false);

        installCustomTitle(getString(R.string.setscopedisplay_title));

        editableList = mainView.findViewById(R.id.settingsScopeDisplay_editableList);
        // Both the list and the swipe layout live inside the editable list, not directly in
        // mainView.
        fovListView = editableList.findViewById(R.id.editableList_mainList);
        swipeLayout = editableList.findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner already shows progress here, so refresh(false) stops that
                // spinner instead of using the activity-wide indicator.
                refresh(false);
            }
        });

        editableList.setEditableListListener(this);

        // editBtn is an inherited field, and its checked state decides the edit mode in onClick.
        editBtn.setVisibility(View.VISIBLE);
        editBtn.setOnClickListener(this);

        listAdapter = new ListAdapter();
        fovListView.setAdapter(listAdapter);
        fovListView.setOnItemClickListener(this);

        addFOVBtn = (Button)mainView.findViewById(R.id.settingsScopeDisplay_addFOVBtn);

        drawLabelsOnCB = (CheckBox)mainView.findViewById(R.id.settingsScopeDisplay_drawLabelsOn);
        crosshairsOnCB = (CheckBox)mainView.findViewById(R.id.settingsScopeDisplay_crosshairsOn);
        cardinalDirectionsOnCB = (CheckBox)mainView.findViewById(R.id.settingsScopeDisplay_cardinalDirectionsOn);
        telradOnCB = (CheckBox)mainView.findViewById(R.id.settingsScopeDisplay_telradOn);
        showWhenNotConnectedCB = (CheckBox)mainView.findViewById(R.id.settingsScopeDisplay_showWhenNotConnectedOn);
        setFieldRotationBtn = (Button)mainView.findViewById(R.id.settingsScopeDisplay_fieldRotation);
        horizonCoordsRB = (RadioButton)mainView.findViewById(R.id.settingsScopeDisplay_horizonCoords);
        equatorialCoordsRB = (RadioButton)mainView.findViewById(R.id.settingsScopeDisplay_equatorialCoords);

        addFOVBtn.setOnClickListener(this);
        crosshairsOnCB.setOnClickListener(this);
        drawLabelsOnCB.setOnClickListener(this);
        cardinalDirectionsOnCB.setOnClickListener(this);
        telradOnCB.setOnClickListener(this);
        showWhenNotConnectedCB.setOnClickListener(this);
        setFieldRotationBtn.setOnClickListener(this);
        horizonCoordsRB.setOnClickListener(this);
        equatorialCoordsRB.setOnClickListener(this);

        // Sizes the list view to fit every row, so this must be repeated whenever the row count
        // changes; that is why each reload below calls it first.
        Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public BaseAdapter getListAdapter()
    {
        return listAdapter;
    }

    /**
     * Called to delete the item at the specified position in the list.
     * @param itemIndex - The position of the item to delete.
     * @return Always true.
     */
    @Override
    public boolean deleteItem(int itemIndex)
    {
        FOVIndicatorArrayMgr arrayMgr = FOVIndicatorArrayMgr.getArrayMgrForUser(null);
        FOVIndicator indicator = arrayMgr.getLoadedObjects().get(itemIndex);

        // An indicator already marked deleted is left alone and still reported as handled.
        if ((indicator == null) | indicator.getDeleted())
            return true;

        // The indicator stays on until the delete callback runs, whether the delete succeeds or
        // fails.
        SkySafariActivity.currentInstance.showActivity(true);

        // Removal is asynchronous and the method returns true before it finishes; the list is
        // resized and reloaded only when the delete succeeds, and a failure shows an alert with
        // the error text.
        arrayMgr.removeLoadedObject(indicator, new DeleteCallback()
        {
            @Override
            public void done(com.parse.ParseException e)
            {
                SkySafariActivity.currentInstance.showActivity(false);

                if (e == null)
                {
                    Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
                    Utility.reloadListView(fovListView, listAdapter);
                }
                else
                {
                    String title = getString(R.string.setscopedisplay_deleteFOVFailureTitle);
                    String msg = getString(R.string.setscopedisplay_deleteFOVFailureMsg) + "\n\n" + e.getLocalizedMessage();

                    Utility.showAlert(getActivity(), title, msg, null);
                }
            }
        });

        return true;
    }

    @Override
    public boolean listItemMoveUp(int itemIndex)
    {
        // The first row cannot move up; for example, index 3 moves to index 2.
        if (itemIndex < 1)
            return false;

        FOVIndicatorArrayMgr objectMgr = FOVIndicatorArrayMgr.getArrayMgrForUser(null);
        objectMgr.moveLoadedObject(itemIndex, itemIndex - 1);

        return true;
    }

    @Override
    public boolean listItemMoveDown(int itemIndex)
    {
        // With 4 rows, index 3 is last and returns false, while index 2 moves to index 3.
        if (itemIndex < listAdapter.getCount() - 1)
        {
            FOVIndicatorArrayMgr objectMgr = FOVIndicatorArrayMgr.getArrayMgrForUser(null);
            objectMgr.moveLoadedObject(itemIndex, itemIndex + 1);

            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v == editBtn)
        {
            boolean editing = editBtn.isChecked();
            editableList.setEditing(editing);
            // The add button is hidden during editing, and invalidateViews redraws the rows so
            // they show the new mode.
            addFOVBtn.setVisibility(editing ? View.GONE : View.VISIBLE);
            fovListView.invalidateViews();
        }
        else if (v == addFOVBtn)
            createNewFOV();
        else if (v == drawLabelsOnCB)
            settings.setScopeLabelFOVs(drawLabelsOnCB.isChecked());
        else if (v == crosshairsOnCB)
            settings.setScopeDrawCrosshairs(crosshairsOnCB.isChecked());
        else if (v == cardinalDirectionsOnCB)
            settings.setScopeDrawCardinalDirections(cardinalDirectionsOnCB.isChecked());
        else if (v == telradOnCB)
            settings.setScopeDrawTelrad(telradOnCB.isChecked());
        else if (v == showWhenNotConnectedCB)
        {
            settings.setScopeDrawWhenDisconnected(showWhenNotConnectedCB.isChecked());
            // The field rotation button's enabled state depends on this setting, so it is
            // recomputed right away.
            updateFieldRotationBtn();
        }
        else if (v == setFieldRotationBtn)
        {
            LiveAdjustFragment fragment = new LiveAdjustFragment();
            // LiveAdjustFragment is given the setting to adjust by property name rather than by a
            // getter or setter.
            fragment.propertyName = "scopeFieldRotation";
            fragment.title = getString(R.string.setscopedisplay_fieldrotation);
            CommonFragment.addFragment(fragment, containerResourceID);
        }
        else if (v == horizonCoordsRB)
            settings.setScopeCoordSystem(2);
        else if (v == equatorialCoordsRB)
            settings.setScopeCoordSystem(1);
        else if (v instanceof CheckBox)
        {
            // A checkbox inside one of the FOV list rows
            CheckBox checkBox = (CheckBox)v;

            // Every fixed checkbox on the screen is matched by an earlier branch, so only row
            // checkboxes reach here, and their parent is the row root used as the map key.
            View rowView = (View)checkBox.getParent();
            FOVIndicator indicator = rowViewToFOVMap.get(rowView);
            indicator.setFOVOn(checkBox.isChecked());
            indicator.persistForUserData(null);

            // The change is saved on the indicator first and then applied to the display settings.
            settings.applyFOVs();
        }

        // Runs after every branch, including the edit and add buttons.
        SettingsMainFragment.updateIfNeeded();
    }

    private void createNewFOV()
    {
        // A new indicator starts as a custom 1.0 field of view that is switched off, so it does
        // not appear on the display until the user turns it on.
        final FOVIndicator fovIndicator = FOVIndicator.create();
        fovIndicator.setCustomFOV(1.0f);
        fovIndicator.setUseCustomFOV(true);
        fovIndicator.setFOVOn(false);

        SkySafariActivity.currentInstance.showActivity(true);

        // The save is asynchronous; only on success is the list resized and reloaded, and the
        // equipment picker opened for the new indicator.
        UserData.currentUserData().addObject(fovIndicator, new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                SkySafariActivity.currentInstance.showActivity(false);

                if (e == null)
                {
                    Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
                    Utility.reloadListView(fovListView, listAdapter);

                    FOVEquipmentPickerFragment fragment = new FOVEquipmentPickerFragment();
                    fragment.fovIndicator = fovIndicator;
                    CommonFragment.addFragment(fragment, containerResourceID);
                }
                else
                {
                    String title = getString(R.string.setscopedisplay_addFOVFailureTitle);
                    String msg = getString(R.string.setscopedisplay_addFOVFailureMsg) + "\n\n" + e.getLocalizedMessage();

                    Utility.showAlert(getActivity(), title, msg, null);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        FOVEquipmentPickerFragment fragment = new FOVEquipmentPickerFragment();
        // The row position indexes the same list that getView reads, so it picks the indicator
        // shown in that row.
        fragment.fovIndicator = UserData.currentUserData().getFOVIndicators().get(position);

        CommonFragment.addFragment(fragment, containerResourceID);
    }

    private void updateFieldRotationBtn()
    {
        // Enabled when drawing while disconnected is on or a telescope is open, so with both off
        // the rotation cannot be set.
        setFieldRotationBtn.setEnabled(settings.isScopeDrawWhenDisconnected() || Telescope.isTelescopeOpen());
    }

    /**
     * With showActivity true the activity-wide indicator is shown and later hidden; with false the
     * swipe spinner is assumed to be running and is stopped when loading ends, whatever the count
     * or error.
     */
    public void refresh(final boolean showActivity)
    {
        if (showActivity)
            SkySafariActivity.currentInstance.showActivity(true);

        UserData.loadCurrentUserData(false, new CountCallback()
        {
            @Override
            public void done(int count, com.parse.ParseException e)
            {
                if (showActivity)
                    SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        settings = SkySafariActivity.currentInstance.settings;

        drawLabelsOnCB.setChecked(settings.isScopeLabelFOVs());
        crosshairsOnCB.setChecked(settings.isScopeDrawCrosshairs());
        cardinalDirectionsOnCB.setChecked(settings.isScopeDrawCardinalDirections());
        telradOnCB.setChecked(settings.isScopeDrawTelrad());
        showWhenNotConnectedCB.setChecked(settings.isScopeDrawWhenDisconnected());
        horizonCoordsRB.setChecked(settings.getScopeCoordSystem() == 2);
        equatorialCoordsRB.setChecked(settings.getScopeCoordSystem() == 1);
        // The button text puts the current field rotation value into the format string and is
        // refreshed only here, on resume.
        setFieldRotationBtn.setText(String.format(getString(R.string.setscopedisplay_rotationangle), settings.getScopeFieldRotation()));
        updateFieldRotationBtn();
        Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
        Utility.reloadListView(fovListView, listAdapter);
        mainView.requestLayout();
        SettingsMainFragment.updateIfNeeded();
        // Paired with the removal in onPause, so the same key is not left registered after the
        // screen is paused.
        UserData.currentUserData().addFetchedDataListenerForKey(this, FOVIndicator.getDataUpdateKey());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        UserData.currentUserData().removeFetchedDataListenerForKey(this, FOVIndicator.getDataUpdateKey());
        // Asks the chart to redraw so the changed display settings appear once this screen is
        // left.
        SkySafariActivity.currentInstance.chartView.setNeedsDisplay();
    }

    @Override
    public void handleDataEvent(String eventKey)
    {
        // Events for other keys are ignored, and only FOV updates resize and reload the list.
        if (eventKey.equals(FOVIndicator.getDataUpdateKey()))
        {
            Utility.setListViewHeightBasedOnItems(fovListView, swipeLayout);
            Utility.reloadListView(fovListView, listAdapter);
        }
    }

}
