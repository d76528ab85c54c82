/*
 * Lets the user reorder toolbar buttons and switch each one on or off. It keeps the toolbar as a
 * list of entries, where the first character of each entry is a 1 or 0 flag and the rest is the
 * button id. readConfiguration loads that list from shared preferences, or parses the activity's
 * default order if nothing is saved, and the row adapter draws it. Move callbacks from the
 * editable list and checkbox clicks edit the list in place and set changed. onPause joins the list
 * with semicolons, saves it and asks the activity to rebuild the toolbar, while the default button
 * discards the saved string and reloads.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsConfigureToolbarFragment extends CustomTitleFragment implements View.OnClickListener, EditableListListener, Constants{
	private SettingsConfigureToolbarFragment.ListAdapter listAdapter;
	private EditableListView editableList;
	private ListView mainList;
	/**
	 * Set by any move or checkbox edit; onPause writes the list back only when this is true, and
	 * the default reset clears it.
	 */
	private boolean changed;
	/**
	 * Entries such as "1abc": a flag character, then the button id, and the list order is the
	 * toolbar order.
	 */
	private ArrayList<String> configStrs;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		readConfiguration();    	
		mainView = inflater.inflate(R.layout.configure_toolbar, container, false);

		this.installCustomTitle(getString(R.string.configureToolbar_title));

		editableList = (EditableListView) mainView.findViewById(R.id.toolbarCustomization_editableList);
		mainList = (ListView) editableList.findViewById(R.id.editableList_mainList);

		editableList.swipeLayout.setEnabled(false);

		listAdapter  = new ListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
        
		// Editing is on from the start, but the trash button is hidden and deleteItem refuses
		// every delete, so only reordering and toggling remain.
		editableList.setEditing(true);

		editableList.setEditableListListener(this);
		editableList.trashBtn.setVisibility(View.GONE);

		editableList.genericBtn.setVisibility(View.VISIBLE);
		editableList.genericBtn.setText(this.getString(R.string.configureToolbar_defaultConfig));
		editableList.genericBtn.setOnClickListener(this);
		
        Utility.colorize(mainView.getRootView(),true,false);

		return mainView;
	}
	@Override
	public void onPause() {
		super.onPause();
		if(changed)
		{
			// Each entry gets a trailing semicolon, so [1a, 0b] becomes "1a;0b;"; split in
			// readConfiguration drops the trailing empty piece, so a save and reload gives back
			// the same entries.
			StringBuffer sb = new StringBuffer();
			for(String s: configStrs)
			{
				sb.append(s);
				sb.append(";");
			}
			String configString = sb.toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("ToolbarCustomization", configString);
			edit.commit();
			// commit writes synchronously, so the new string is stored before the activity
			// reconfigures its toolbar.
			SkySafariActivity.currentInstance.configureToolbar();
		}
	}
	private void readConfiguration()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// With no saved string, the activity's default order is parsed the same way as a saved
		// one.
		String buttonConfig = prefs.getString("ToolbarCustomization",SkySafariActivity.currentInstance.getDefaultToolbarBtnOrder());
		String[] configuration = buttonConfig.split(";");
		configStrs = new ArrayList<String>(configuration.length);
		for(int i=0;i<configuration.length;i++)
			configStrs.add(configuration[i]);
	}
	@Override
	public boolean deleteItem(int position) {
		return false;
	}

	@Override
	public boolean listItemMoveDown(int position) {
		// The last row cannot move down; with a count of 5, position 4 is refused and false tells
		// the caller nothing moved.
		if(position<listAdapter.getCount()-1)
		{
			// Removing and then inserting at position+1 swaps the entry with the one after it:
			// [A,B,C] moving 0 gives [B,A,C].
			String s = configStrs.remove(position);
			configStrs.add(position+1, s);
			changed = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean listItemMoveUp(int position) {
		// Row 0 cannot move up; any other row trades places with the one before it.
		if(position>=1)
		{
			String s = configStrs.remove(position);
			configStrs.add(position-1, s);
			changed = true;
			return true;
		}
		return false;
	}

	@Override
	public BaseAdapter getListAdapter() {
		return listAdapter;
	}

	private class ListAdapter extends BaseAdapter	{

		@Override
		public int getCount() {
			return configStrs.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// A fresh row is inflated for every call, and convertView is not reused.
			view = getActivity().getLayoutInflater().inflate(R.layout.configure_toolbar_row, null, true);

			String cfgString = configStrs.get(position);
			// Dropping the one-character flag gives the button id, which looks up the live toolbar
			// button; its top compound drawable (index 1) and its text fill the row.
			String id = cfgString.substring(1);
			Button btn = SkySafariActivity.currentInstance.toolbarButtonWithTag(id);
			ImageView imageView = (ImageView) view.findViewById(R.id.configureToolbarRow_image);
			TextView textView = (TextView) view.findViewById(R.id.configureToolbarRow_title);
			CheckBox checkBox= (CheckBox) view.findViewById(R.id.configureToolbarRow_checkbox);

			imageView.setImageDrawable(btn.getCompoundDrawables()[1]);
			textView.setText(btn.getText());
			checkBox.setChecked(cfgString.startsWith("1"));
			// The row position is stored in the tag so onClick can find the entry to rewrite.
			checkBox.setTag(position);
			checkBox.setOnClickListener(SettingsConfigureToolbarFragment.this);

            Utility.colorize(view,true,false);
			
			// The settings button's checkbox is disabled, so that button cannot be switched off
			// here.
			if(id.equals(getString(R.string.settingsBtnId)))
				checkBox.setEnabled(false);
			
			return view;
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
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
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
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}
	@Override
	public void onClick(View view) {
		if(view instanceof CheckBox)
		{
			CheckBox checkBox = (CheckBox) view;
			int position = (Integer) view.getTag();
			String cfgString = configStrs.get(position);
			
			// Rebuilds the entry with the new flag, so checking "0abc" gives "1abc", and the entry
			// is put back at the same position.
			String s = (checkBox.isChecked() ? "1" :"0") + cfgString.substring(1);
			configStrs.remove(position);
			configStrs.add(position,s);
			changed  = true;
		}
		else if(view == editableList.genericBtn)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor edit = prefs.edit();
			// Removing the key makes readConfiguration fall back to the activity's default order.
			edit.remove("ToolbarCustomization");
			edit.commit();
			editableList.clearSelection();
			readConfiguration();
			Utility.reloadListView(mainList, listAdapter);
			SkySafariActivity.currentInstance.configureToolbar();
			// Cleared so that onPause does not write the freshly loaded default list back as a
			// custom setting.
			changed = false;
		}
	}
}
