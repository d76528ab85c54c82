/*
 * Lists the current user's SavedSettings records and acts on them: tapping a row opens the edit
 * screen, and the buttons create a record from the live settings, open a web repository for
 * imports, or revert to defaults. In edit mode the EditableListView calls back here to move and
 * delete rows, which are changed through the user's SavedSettingsArrayMgr. The adapter reads
 * UserData's list on every call and keeps no copy, so notifyDataSetChanged is enough to show
 * changes. The record count saved in onPause is compared in onResume to decide whether the main
 * settings screen needs updating.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.SavedSettings;
import com.norvelin.skysafari.scparse.SavedSettingsArrayMgr;
import com.norvelin.skysafari.scparse.UserData;

public class SavedSettingsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
    EditableListListener {

    EditableListView editableList;
    ListView mainList;
    Button importBtn;
    Button saveNewBtn;
    Button revertBtn;
    ViewGroup contentView;

    SavedSettingsListAdapter listAdapter;

    // Number of saved settings when paused, to detect changes on resume.
    int oldNumObjects;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        helpFilename = "Settings Files.html";

        mainView = inflater.inflate(R.layout.saved_settings_list, container, false);
        installCustomTitle(getString(R.string.setsaved_title));

        contentView = (ViewGroup) mainView.findViewById(R.id.savedSettings_contentView);
        saveNewBtn = (Button) mainView.findViewById(R.id.savedSettings_saveNewBtn);
        importBtn = (Button) mainView.findViewById(R.id.savedSettings_importBtn);
        revertBtn = (Button) mainView.findViewById(R.id.savedSettings_revertBtn);
        editableList = (EditableListView) mainView.findViewById(R.id.savedSettings_editableList);
        // The list row views live inside the editable list, so its inner ListView gets the adapter
        // and click listener.
        mainList = (ListView) editableList.findViewById(R.id.editableList_mainList);

        editableList.setEditableListListener(this);

        // editBtn is inherited; checking it turns list editing on (see onClick).
        editBtn.setVisibility(View.VISIBLE);
        editBtn.setOnClickListener(this);
        saveNewBtn.setOnClickListener(this);
        importBtn.setOnClickListener(this);
        revertBtn.setOnClickListener(this);

        listAdapter = new SavedSettingsListAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);

        mainList.setOnItemClickListener(this);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, final int position, long id)
    {
        SavedSettingsEditFragment frag = new SavedSettingsEditFragment();
        // Row positions index UserData's list directly, because the adapter reads the same list in
        // the same order.
        frag.savedSettings = UserData.currentUserData().getSavedSettings().get(position);
        CommonFragment.addFragment(frag, containerResourceID);
    }

    @Override
    public void onPause() {
        super.onPause();
        UserData.currentUserData().getSavedSettings();
        oldNumObjects = UserData.currentUserData().getSavedSettings().size();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refresh in case saved settings changed while another screen was showing.
        listAdapter.notifyDataSetChanged();
        // The adapter passes notifyDataSetChanged on to the list. invalidateViews also redraws
        // the rows.
        mainList.invalidateViews();

        // Only a change in count triggers the update; e.g. 3 records at pause and 4 at resume
        // after an import. A rename alone does not.
        if (UserData.currentUserData().getSavedSettings().size() != oldNumObjects) {
            SettingsMainFragment.updateIfNeeded();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == saveNewBtn)
        {
            // The new record is built from the live settings and inserted at index 0, so it
            // appears first.
            final SavedSettings savedSettings = SavedSettingsMgr.createSavedSettings(SkySafariActivity.currentInstance.settings);
            UserData.currentUserData().insertObject(savedSettings, 0, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Runs whether or not the save failed: refreshes the list, scrolls to the top
                    // and opens the new record for editing.
                    UserData.currentUserData().getSavedSettings();
                    listAdapter.notifyDataSetChanged();
                    mainList.smoothScrollToPosition(0);  // So they see the new Saved Settings
                    SavedSettingsEditFragment frag = new SavedSettingsEditFragment();
                    frag.savedSettings = savedSettings;
                    CommonFragment.addFragment(frag, containerResourceID);
                }
            });
        }
        else if (v == importBtn)
        {
            WebViewFragment frag = new WebViewFragment();
            frag.title = getString(R.string.setsaved_repo);
            // The repository page is chosen to match the night-vision or normal theme.
            if (SkySafariActivity.isNightVision())
                frag.url = "https://www.skysafariastronomy.com/repositories/?dir=skyset&theme=nightvision";
            else
                frag.url = "https://www.skysafariastronomy.com/repositories/?dir=skyset&theme=onyx";
            CommonFragment.addFragment(frag, R.id.mainContentView);
        }
        else if (v == revertBtn) {
            Utility.revertToDefaults(this);
        }
        else if (v == editBtn)
        {
            // While editing, the other buttons are disabled so rows are not added or reset
            // mid-edit.
            boolean edit = editBtn.isChecked();
            editableList.setEditing(edit);
            saveNewBtn.setEnabled(!edit);
            importBtn.setEnabled(!edit);
            revertBtn.setEnabled(!edit);
        }
    }

    @Override
    public BaseAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    public boolean listItemMoveUp(int position) {
        // Row 0 cannot move up and returns false; e.g. row 2 moves to row 1 and returns true.
        if (position >= 1)
        {
            SavedSettingsArrayMgr mgr = SavedSettingsArrayMgr.getArrayMgrForUser(null);
            mgr.moveLoadedObject(position, position - 1);
            return true;
        }
        else return false;
    }

    @Override
    public boolean listItemMoveDown(int position) {
        // The last row cannot move down; with 5 rows, position 4 returns false.
        if (position < listAdapter.getCount() - 1) {
            SavedSettingsArrayMgr mgr = SavedSettingsArrayMgr.getArrayMgrForUser(null);
            mgr.moveLoadedObject(position, position + 1);
            return true;
        }
        else return false;
    }

    @Override
    public boolean deleteItem(final int position) {
        // The activity indicator stays on until the delete callback runs.
        SkySafariActivity.currentInstance.showActivity(true);
        DeleteCallback cb = new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                SkySafariActivity.currentInstance.showActivity(false);
                if (e == null)
                    editableList.deletedItemAt(position);
                else
                    Utility.showAlert(getActivity(), "Delete Saved Settings", "Unable to delete saved settings", null);
            }
        };
        // The record is looked up by position before its removal starts.
        SavedSettings savedSettings = UserData.currentUserData().getSavedSettings().get(position);
        SavedSettingsArrayMgr mgr = SavedSettingsArrayMgr.getArrayMgrForUser(null);
        mgr.removeLoadedObject(savedSettings, cb);
        // Returns true at once even though the delete finishes later in the callback.
        return true;
    }

    private class SavedSettingsListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return UserData.currentUserData().getSavedSettings().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A fresh row view is inflated for every call; convertView is not reused.
            v = SavedSettingsFragment.this.getActivity().getLayoutInflater().inflate(R.layout.saved_settings_item, null, true);
            if (SkySafariActivity.isNightVision()) {
                v.setBackgroundResource(R.drawable.selected_bkg_night);
            }
            ImageView img = (ImageView) v.findViewById(R.id.savedSettingsItem_image);
            TextView txt = (TextView) v.findViewById(R.id.savedSettingsItem_mainText);

            SavedSettings savedSettings = UserData.currentUserData().getSavedSettings().get(position);
            txt.setText(savedSettings.getTitle());
            Utility.colorize(v, true, false);
            return v;
        }

        @Override
        public boolean isEmpty() {
            return UserData.currentUserData().getSavedSettings().size() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public int getViewTypeCount() {  return 1;  }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getItem(int position) {
            // Row data is read by position from UserData, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }
    }
}
