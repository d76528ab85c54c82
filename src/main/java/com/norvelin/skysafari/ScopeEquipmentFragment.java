/*
 * Shows the current user's equipment as one sectioned list in five categories (telescopes,
 * eyepieces, binoculars and finders, cameras, barlows and reducers). Each section is a heading
 * string, then its equipment, then an "add" cell. reloadData rebuilds that flat list from
 * EquipmentArrayMgr and records where each section's equipment begins. The move handlers use those
 * offsets to turn list positions into in-section indexes for moveLoadedObject. The list reloads on
 * resume and whenever UserData reports the equipment key; the listener is registered in onResume
 * and removed in onPause. If equipmentPickerListener is set before the view is created, the add
 * and edit buttons are hidden and tapping a row returns that equipment instead of opening its
 * editor.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentArrayMgr;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;

// Provides an equipment picker and viewer/editor.

public class ScopeEquipmentFragment extends CustomTitleFragment 
    implements AdapterView.OnItemClickListener, View.OnClickListener, EditableListListener, UserDataListener {
    
    private ListAdapter listAdapter;
    private EditableListView editableList;
    private ListView mainList;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Holds three kinds of entries: String section headings, Equipment rows and the add-cell
     * Views. The adapter, click and edit handlers all branch on the runtime type.
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    /**
     * These cells are detached from the inflated layout in onCreateView and then reused as rows
     * inside the list.
     */
    private View addTelescopeCell;
    private View addEyepieceCell;
    private View addBinocularOrFinderCell;
    private View addCameraCell;
    private View addBarlowOrReducerCell;

    private Button addTelescopeBtn;
    private Button addEyepieceBtn;
    private Button addBinocularOrFinderBtn;
    private Button addCameraBtn;
    private Button addBarlowOrReducerBtn;

    /**
     * Index in items of the first equipment entry of each section, set on every reloadData call.
     * For an empty section it equals that section's add-cell index.
     */
    private int startOfScopes;
    private int startOfBarlowsReducers;
    private int startOfEyepieces;
    private int startOfBinoculars;
    private int startOfCameras;
    
    public EquipmentPickerListener equipmentPickerListener;
    
    /**
     * Renders items by type: headings and equipment rows are inflated, and add cells are returned
     * as the stored View itself.
     */
    private class ListAdapter extends BaseAdapter {
        public int getCount() {
            return(items.size());
        }

        public Object getItem(int position) {
            // Click and edit handlers index items directly, so nothing relies on this.
            return(null);
        }
        
        public long getItemId(int position) {
            return(position);
        }

        /**
         * A new row is inflated on every call and convertView is never reused, so a recycled
         * heading can't be shown in place of an equipment row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Object listItem = items.get(position);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (listItem instanceof String) {
                view = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView mainText = (TextView)view.findViewById(R.id.listSection_mainText);
                mainText.setText((String)listItem);
            } else if (listItem instanceof Equipment) {
                Equipment eq = (Equipment)listItem;
                view = inflater.inflate(R.layout.equipment_settings_row, null, true);

                if (SkySafariActivity.isNightVision())
                    view.setBackgroundResource(R.drawable.selected_bkg_night);
    
                TextView mainText = (TextView)view.findViewById(R.id.equipmentSettingsRow_mainText);
                String make = eq.getMake();
                String name = eq.getName();
                // With make "X" and name "Y" the row reads "X Y"; with an empty make it reads just
                // "Y".
                if (make.length() > 0)
                    mainText.setText(make + " " + name);
                else
                    mainText.setText(name);
                
                TextView detailText = (TextView)view.findViewById(R.id.equipmentSettingsRow_subText);
                detailText.setText(eq.getDetailText());
            } else if (listItem instanceof View) {
                view = (View)listItem;
            }
            
            Utility.colorize(view, true, false);
            return(view);
        }
        
        public int getViewTypeCount() {
            return(1);
        }
        
        /**
         * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle these rows.
         * That matters because the add-cell Views are single shared instances.
         */
        public int getItemViewType(int position) {
            return(-1);
        }
        
        public boolean hasStableIds() {
            return(false);
        }
        
        public boolean isEnabled(int position) {
            // Section headings are not selectable.
            return(!(items.get(position) instanceof String));
        }

        /**
         * False because heading rows are disabled (see isEnabled), so the ListView must ask per
         * position.
         */
        public boolean areAllItemsEnabled() {
            return(false);
        }
        
        public boolean isEmpty() {
            return(false);
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }
        
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Used by the help button to pick this screen's help page.
        helpFilename = "Scope Equipment.html";

        mainView = inflater.inflate(R.layout.scope_equipment, container, false);
        installCustomTitle(getString(R.string.setscopeequipment_title));

        editableList = (EditableListView)mainView.findViewById(R.id.settingsEquipment_editableList);
        // The ListView and the swipe layout live inside the EditableListView, so they are looked
        // up from it rather than from mainView.
        mainList = (ListView)editableList.findViewById(R.id.editableList_mainList);

        addTelescopeCell = mainView.findViewById(R.id.settingsEquipment_addTelescopeCell);
        addEyepieceCell = mainView.findViewById(R.id.settingsEquipment_addEyepieceCell);
        addBinocularOrFinderCell = mainView.findViewById(R.id.settingsEquipment_addBinocularOrFinderCell);
        addCameraCell = mainView.findViewById(R.id.settingsEquipment_addCameraCell);
        addBarlowOrReducerCell = mainView.findViewById(R.id.settingsEquipment_addBarlowOrReducerCell);

        addTelescopeBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addTelescopeBtn);
        addEyepieceBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addEyepieceBtn);
        addBinocularOrFinderBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addBinocularOrFinderBtn);
        addCameraBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addCameraBtn);
        addBarlowOrReducerBtn = (Button)mainView.findViewById(R.id.settingsEquipment_addBarlowOrReducerBtn);
        
        editableList.setEditableListListener(this);
        
        swipeLayout = (SwipeRefreshLayout)editableList.findViewById(R.id.swipeRefresh);
        // Pull-to-refresh passes false so that, when loading finishes, the swipe spinner is
        // stopped instead of the activity indicator.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refresh(false);
            }
        });

        editBtn.setVisibility(View.VISIBLE);
        editBtn.setOnClickListener(this);

        // A View can have only one parent, so the add cells must leave the layout before the
        // adapter can hand them to the ListView as rows.
        ViewGroup parent = (ViewGroup)addTelescopeCell.getParent();
        parent.removeView(addTelescopeCell);
        parent.removeView(addEyepieceCell);
        parent.removeView(addBinocularOrFinderCell);
        parent.removeView(addCameraCell);
        parent.removeView(addBarlowOrReducerCell);
        
        // ListView children need AbsListView.LayoutParams. Each cell gets params copied from the
        // telescope cell, so all five share its width and height.
        addTelescopeCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addEyepieceCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addBinocularOrFinderCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addCameraCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addBarlowOrReducerCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));

        addTelescopeBtn.setOnClickListener(this);
        addEyepieceBtn.setOnClickListener(this);
        addBinocularOrFinderBtn.setOnClickListener(this);
        addCameraBtn.setOnClickListener(this);
        addBarlowOrReducerBtn.setOnClickListener(this);
        
        // Picker mode: the list is read-only, so adding and editing are hidden.
        if (equipmentPickerListener != null) {
            addTelescopeBtn.setVisibility(View.GONE);
            addEyepieceBtn.setVisibility(View.GONE);
            addBinocularOrFinderBtn.setVisibility(View.GONE);
            addCameraBtn.setVisibility(View.GONE);
            addBarlowOrReducerBtn.setVisibility(View.GONE);
            editBtn.setVisibility(View.GONE);
        }

        mainList.setOnItemClickListener(this);

        listAdapter = new ListAdapter();
        mainList.setAdapter(listAdapter);
        // No divider, since headings and add cells already separate the sections.
        mainList.setDivider(null);

        Utility.removeOverscroll(mainList);
        Utility.colorize(mainView, true, false);
        
        return(mainView);
    }
    
    public BaseAdapter getListAdapter() {
        // Implements EditableListListener.getListAdapter().
        return(listAdapter);
    }
    
    /**
     * Each add button opens AddEquipmentFragment with its matching equipment type. The edit toggle
     * switches the list into editing mode and disables the add buttons while it is on.
     */
    public void onClick(View view) {
        if (view == addTelescopeBtn) {
            AddEquipmentFragment fragment = new AddEquipmentFragment();
            fragment.equipmentType = EquipmentBase.TYPE_TELESCOPE;
            CommonFragment.addFragment(fragment, containerResourceID);
        } else if (view == addEyepieceBtn) {
            AddEquipmentFragment fragment = new AddEquipmentFragment();
            fragment.equipmentType = EquipmentBase.TYPE_EYEPIECE;
            CommonFragment.addFragment(fragment, containerResourceID);
        } else if (view == addBinocularOrFinderBtn) {
            AddEquipmentFragment fragment = new AddEquipmentFragment();
            fragment.equipmentType = EquipmentBase.TYPE_BINOCULARS;
            CommonFragment.addFragment(fragment, containerResourceID);
        } else if (view == addCameraBtn) {
            AddEquipmentFragment fragment = new AddEquipmentFragment();
            fragment.equipmentType = EquipmentBase.TYPE_CAMERA;
            CommonFragment.addFragment(fragment, containerResourceID);
        } else if (view == addBarlowOrReducerBtn) {
            AddEquipmentFragment fragment = new AddEquipmentFragment();
            fragment.equipmentType = EquipmentBase.TYPE_BARLOW_REDUCER;
            CommonFragment.addFragment(fragment, containerResourceID);
        } else if (view == editBtn) {
            boolean editing = editBtn.isChecked();
            editableList.setEditing(editing);
            addTelescopeBtn.setEnabled(!editing);
            addEyepieceBtn.setEnabled(!editing);
            addBinocularOrFinderBtn.setEnabled(!editing);
            addCameraBtn.setEnabled(!editing);
            addBarlowOrReducerBtn.setEnabled(!editing);
        }
    }
    
    /**
     * Only Equipment rows react here; headings are disabled, and add cells do nothing on a row tap
     * because their buttons handle clicks. In picker mode the choice is reported first and then
     * this fragment is popped.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object listItem = items.get(position);
        
        if (listItem instanceof Equipment) {
            Equipment equipment = (Equipment)listItem;
            if (equipmentPickerListener != null) {
                equipmentPickerListener.equipmentPicked(equipment);
                CommonFragment.popFragment();
            } else {
                EquipmentFragment fragment = new EquipmentFragment();
                fragment.currentEquipment = equipment;
                CommonFragment.addFragment(fragment, containerResourceID);
            }
        }
    }
    
    public void onPause() {
        super.onPause();
        
        // Pairs with the registration in onResume, so no events arrive while the fragment is
        // paused.
        UserData.currentUserData().removeFetchedDataListenerForKey(this, Equipment.getDataUpdateKey());
    }
    
    public void onResume() {
        super.onResume();

        // Reloading here picks up anything changed while paused, such as equipment added on the
        // add screen.
        reloadData();
        
        UserData.currentUserData().addFetchedDataListenerForKey(this, Equipment.getDataUpdateKey());
    }
    
    /**
     * Starts a reload of the current user's data and stops the matching spinner when it finishes.
     * The spinner is stopped whether or not the load failed, and the count and error are ignored.
     * This method does not rebuild the list itself; only onResume, the move handlers, a successful
     * delete and handleDataEvent call reloadData.
     */
    public void refresh(final boolean showActivity) {
        if (showActivity)
            SkySafariActivity.currentInstance.showActivity(true);
        
        UserData.loadCurrentUserData(false, new CountCallback() {
            public void done(int count, ParseException e) {
                if (showActivity)
                    SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
            }
        });        
    }

    public void handleDataEvent(String eventId) {
        // Implements UserDataListener.handleDataEvent().
        if (eventId.equals(Equipment.getDataUpdateKey()))
            reloadData();
    }
    
    /**
     * The cast assumes the list only offers delete on Equipment rows; a heading or add-cell
     * position would throw here. Objects already flagged deleted are skipped. The method returns
     * true even before the asynchronous delete finishes or when it fails.
     */
    public boolean deleteItem(int item) {
        // Implements EditableListListener.deleteItem().
        Equipment equipment = (Equipment)items.get(item);
        
        if (!equipment.getDeleted()) {
            SkySafariActivity.currentInstance.showActivity(true);
            UserData.currentUserData().removeObject(equipment, new DeleteCallback() {
                public void done(ParseException e) {          
                    SkySafariActivity.currentInstance.showActivity(false);
                    // On success the list is rebuilt; on failure the row stays and an alert shows
                    // the localized error.
                    if (e == null)
                        reloadData();
                    else {
                        String title = getString(R.string.setscopeequipment_deleteEquipment);
                        String message = getString(R.string.setscopeequipment_unableToDeleteEquipment) 
                                + "\n\n" + e.getLocalizedMessage();
                        Utility.showAlert(getActivity(), title, message, null);                
                    }
                }
            });
        }
        
        return(true);
    }
    
    /**
     * A row can move up only when the row above is also Equipment, so it can't pass its section
     * heading. Example: with the heading at 0 and startOfScopes 1, the telescope at position 3
     * (in-section index 2) is sent to index 3 - 1 - 1 = 1.
     */
    public boolean listItemMoveUp(int item) {
        // Implements EditableListListener.listItemMoveUp().
        boolean didMove = false;
        
        if (item > 0) {
            Object listItem = items.get(item);
            Object prevListItem = items.get(item - 1);
            if ((listItem instanceof Equipment) && (listItem.getClass().equals(prevListItem.getClass()))) {                
                int offset = 0;
                
                Equipment equipment = (Equipment)listItem;
                // If the type matches none of the five constants, offset stays 0 and the index is
                // taken from the top of the whole list.
                if (equipment.getType().equals(EquipmentBase.TYPE_TELESCOPE))
                    offset = startOfScopes;
                else if (equipment.getType().equals(EquipmentBase.TYPE_EYEPIECE))
                    offset = startOfEyepieces;
                else if (equipment.getType().equals(EquipmentBase.TYPE_BINOCULARS))
                    offset = startOfBinoculars;
                else if (equipment.getType().equals(EquipmentBase.TYPE_CAMERA))
                    offset = startOfCameras;
                else if (equipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER))
                    offset = startOfBarlowsReducers;
                
                UserData.currentUserData().getEquipmentArrayMgr().moveLoadedObject(equipment, item - offset - 1);
                didMove = true;

                reloadData();
            }
        }
        
        return(didMove);
    }
    
    /**
     * The next row must also be Equipment, so the section's add cell (a View) stops the move.
     * Example: with two telescopes the eyepiece heading is at 4 and startOfEyepieces is 5, so the
     * eyepiece at 5 is sent to index 5 - 5 + 1 = 1.
     */
    public boolean listItemMoveDown(int item) {
        // Implements EditableListListener.listItemMoveDown().

        boolean didMove = false;
        
        if (item < items.size() - 1) {
            Object listItem = items.get(item);
            Object nextListItem = items.get(item + 1);
            if ((listItem instanceof Equipment) && (listItem.getClass().equals(nextListItem.getClass()))) {                
                int offset = 0;
                
                Equipment equipment = (Equipment)listItem;
                if (equipment.getType().equals(EquipmentBase.TYPE_TELESCOPE))
                    offset = startOfScopes;
                else if (equipment.getType().equals(EquipmentBase.TYPE_EYEPIECE))
                    offset = startOfEyepieces;
                else if (equipment.getType().equals(EquipmentBase.TYPE_BINOCULARS))
                    offset = startOfBinoculars;
                else if (equipment.getType().equals(EquipmentBase.TYPE_CAMERA))
                    offset = startOfCameras;
                else if (equipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER))
                    offset = startOfBarlowsReducers;                

                UserData.currentUserData().getEquipmentArrayMgr().moveLoadedObject(equipment, item - offset + 1);
                didMove = true;
                
                // Rebuilding at once keeps items and the start offsets in step with the new order
                // before another move arrives.
                reloadData();
            }
        }
        
        return(didMove);
    }
    
    /**
     * Clears and refills items section by section in a fixed order. Each start offset is read
     * after that section's heading is added; startOfScopes is therefore always 1. For example, two
     * telescopes and no eyepieces give scopes at 1 and 2, telescope add cell 3, eyepiece heading
     * 4, startOfEyepieces 5 and eyepiece add cell 5.
     */
    private void reloadData() {
        items.clear();
        items.add(getString(R.string.setscopeequipment_telescopes));

        ArrayList<Equipment> telescopes;
        int count;
        
        startOfScopes = items.size();
        telescopes = EquipmentArrayMgr.getArrayMgrForCurrentUser().getTelescopes();
        count = telescopes.size();
        for (int i = 0; i < count; i++) {
            Equipment scope = telescopes.get(i);
            items.add(scope);
        }
        
        items.add(addTelescopeCell);

        items.add(getString(R.string.setscopeequipment_eyepieces));

        ArrayList<Equipment> eyepieces;
        startOfEyepieces = items.size();
        eyepieces = EquipmentArrayMgr.getArrayMgrForCurrentUser().getEyepieces();
        count = eyepieces.size();
        for (int i = 0; i < count; i++) {
            Equipment eyepiece = eyepieces.get(i);
            items.add(eyepiece);
        }
        
        items.add(addEyepieceCell);

        items.add(getString(R.string.setscopeequipment_binocularsandfinders));

        ArrayList<Equipment> binoculars;
        startOfBinoculars = items.size();
        binoculars = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBinoculars();
        count = binoculars.size();
        for (int i = 0; i < count; i++) {
            Equipment binos = binoculars.get(i);
            items.add(binos);
        }
        
        items.add(addBinocularOrFinderCell);

        items.add(getString(R.string.setscopeequipment_cameras));

        ArrayList<Equipment> cameras;
        startOfCameras = items.size();
        cameras = EquipmentArrayMgr.getArrayMgrForCurrentUser().getCameras();
        count = cameras.size();
        for (int i = 0; i < count; i++) {
            Equipment camera = cameras.get(i);
            items.add(camera);
        }
        
        items.add(addCameraCell);
        
        items.add(getString(R.string.setscopeequipment_barlowsandfocals));

        ArrayList<Equipment> barlowReducers;
        startOfBarlowsReducers = items.size();
        barlowReducers = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBarlowReducers();
        count = barlowReducers.size();
        for (int i = 0; i < count; i++) {
            Equipment barlowReducer = barlowReducers.get(i);
            items.add(barlowReducer);
        }
        
        items.add(addBarlowOrReducerCell);

        // notifyDataSetChanged updates the count; invalidateViews forces every visible row to be
        // redrawn, since rows are not recycled by type.
        listAdapter.notifyDataSetChanged();
        mainList.invalidateViews();
    }
}
