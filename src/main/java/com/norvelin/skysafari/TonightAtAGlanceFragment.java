/*
 * Shows tonight's sky objects as a list, filled once per view creation by reloadData, which copies
 * SkyChart results into two fixed-size arrays and records how many entries each holds. The inner
 * adapter maps list positions onto those arrays: in SKY_BOX mode two section header rows sit at
 * position 0 and just after section 0, otherwise positions index section 0 directly. onItemClick
 * repeats the same mapping to pick an object, select it in the chart, update the activity and
 * stored settings, and open an ObjectInfoFragment. Each row is built from scratch, and its extra
 * detail lines depend on the object's name in language 0.
 */
package com.norvelin.skysafari;

import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class TonightAtAGlanceFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Capacity of each section array, also passed as the limit to the SkyChart fill calls in
	 * reloadData.
	 */
	private static int MAX_BASIC_INFOS = CommonActivity.SKY_BOX ? 100 : 16;
	
	/**
	 * Arrays are allocated once in the constructor, and only the first basicInfoSection0Count
	 * entries are read; section 1 is filled only in SKY_BOX mode.
	 */
	private BasicObjectInfo[] basicInfoSection0;
	private int basicInfoSection0Count;
	private BasicObjectInfo[] basicInfoSection1;
	private int basicInfoSection1Count;

	private TonightListAdapter listAdapter;
	private ListView mainList;


	public TonightAtAGlanceFragment() {
		super();
		basicInfoSection0 = new BasicObjectInfo[MAX_BASIC_INFOS];
		basicInfoSection1 = new BasicObjectInfo[MAX_BASIC_INFOS];
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    helpFilename  = "Tonight at a Glance.html";
		mainView = inflater.inflate(R.layout.tonight, container, false);
		installCustomTitle(getString(CommonActivity.SKY_BOX ? R.string.tonight_title : R.string.tonight_at_a_glance_title));
		mainList =  (ListView)  mainView.findViewById(R.id.tonightList_mainList);
		mainList.setOnItemClickListener(this);
		// The adapter reads the fragment's fields directly, and reloadData runs before the view is
		// returned, so the counts are set by the time the list first asks for rows.
		listAdapter = new TonightListAdapter(); 
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
		Utility.colorize(mainList.getRootView(), true, false);
		reloadData();
		return mainView;
    }

	@Override
	public void onPause() {
		super.onPause();
	}
	

	
	private class TonightListAdapter extends BaseAdapter {
		
		
		@Override
		public boolean isEmpty() {
			// Only section 0's count decides emptiness, in both modes.
			return basicInfoSection0Count == 0;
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
		public int getCount() {
			// Example in SKY_BOX mode: 3 and 2 entries give 3+1+1+2 = 7 rows, with headers at 0
			// and 4, section 0 at 1–3 and section 1 at 5–6.
			if (CommonActivity.SKY_BOX)
				return basicInfoSection0Count + 1 + 1 + basicInfoSection1Count;
			else // no section headers
				return basicInfoSection0Count;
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
		public int getItemViewType(int position) {
			// Returning IGNORE_ITEM_VIEW_TYPE keeps the list from recycling rows, which matches
			// getView ignoring convertView and inflating a new view each time.
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BasicObjectInfo info;
			if (CommonActivity.SKY_BOX) {
				// Headers sit at 0 and basicInfoSection0Count+1, so with 3 entries in section 0
				// the headers are rows 0 and 4.
				if ((position == 0) || (position == basicInfoSection0Count + 1)) { // section header row
					View headingItemView = getActivity().getLayoutInflater().inflate(R.layout.list_section_heading , null, true);
					TextView mainText =  (TextView)  headingItemView.findViewById(R.id.listSection_mainText);
					mainText.setText(position == 0 ? getString(R.string.tonight_section1_title) : getString(R.string.tonight_section2_title));
					return headingItemView;
				}
				// Row 2 maps to basicInfoSection0[1]; with 3 entries in section 0, row 5 maps to
				// basicInfoSection1[5-5] = basicInfoSection1[0].
				if (position < basicInfoSection0Count + 1)
					info = basicInfoSection0[position - 1];
				else
					info = basicInfoSection1[position - (basicInfoSection0Count + 1 + 1)];
			}
			else
				info = basicInfoSection0[position];
			// A row is shown disabled when info.alt begins with a minus sign.
			boolean enabled = info.alt.startsWith("-") ? false : true;
			int disabledTextColor = getResources().getColor(R.color.disabled_subtext);

			View listItemView = getActivity().getLayoutInflater().inflate(R.layout.tonight_list_row , null, true);
			ImageView image = (ImageView) listItemView.findViewById(R.id.tonightListRow_image);
			// The language is set to 0 only long enough to fetch the name compared with "Sun",
			// "Moon" and "IRIDIUM" below, then restored before the displayed name is fetched.
			int language = SkyData.getSkyLanguage();
			SkyData.setSkyLanguage(0);
			String canonicalName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), info.objectID, SkyObject.kObjectNameStyleCommonThenCatalog);
			SkyData.setSkyLanguage(language);
			String localizedName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), info.objectID, SkyObject.kObjectNameStyleCommonThenCatalog);
			// A null icon leaves the layout's own image in place.
			Bitmap icon = Utility.findIconFor(info.objectID);
			if (icon != null)
				image.setImageBitmap(icon);
			TextView name = (TextView)  listItemView.findViewById(R.id.tonightListRow_name);
			name.setText(localizedName);
			TextView location =  (TextView)  listItemView.findViewById(R.id.tonightListRow_location);
			if (CommonActivity.SKY_BOX)
				location.setText(info.type); 
			else
				location.setText(getString(R.string.generic_app_in_lowercase) + info.constellation); 
					
			TextView distance =  (TextView)  listItemView.findViewById(R.id.tonightListRow_distance);
			distance.setText(getString(R.string.geenric_app_dist) + info.dist); 
		
			TextView rise =  (TextView)  listItemView.findViewById(R.id.tonightListRow_rise);
			// An empty rise string shows the "does not rise" text in place of a time; set is
			// handled the same way.
			rise.setText(info.rise.length() == 0 ? getString(R.string.tonight_doesnotrise) : getString(R.string.tonight_rises) + info.rise); 
		
			TextView set =  (TextView)  listItemView.findViewById(R.id.tonightListRow_set);
			set.setText(info.set.length() == 0 ? getString(R.string.tonight_doesnotset) : getString(R.string.tonight_sets) + info.set); 
			if (!enabled) {
				name.setEnabled(false);
				location.setTextColor(disabledTextColor);
				distance.setTextColor(disabledTextColor);
				rise.setTextColor(disabledTextColor);
				set.setTextColor(disabledTextColor);
				
			}
			// The Sun uses the two line-4 fields for dawn and dusk and hides both line-5 fields.
			if (canonicalName.equals("Sun")) { 
				TextView dawn =  (TextView)  listItemView.findViewById(R.id.tonightListRow_41);
				dawn.setText(getString(R.string.tonight_dawn) + info.dawn);
				TextView dusk = (TextView)  listItemView.findViewById(R.id.tonightListRow_42);
				dusk.setText(getString(R.string.tonight_dusk) + info.dusk);
				TextView dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_51);
				dummy.setVisibility(View.GONE);
				dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_52);
				dummy.setVisibility(View.GONE);
				if (!enabled) {
					dawn.setTextColor(disabledTextColor);
					dusk.setTextColor(disabledTextColor);
				}
			}
			else if (canonicalName.equals("Moon")) { 
				TextView newmoon =  (TextView)  listItemView.findViewById(R.id.tonightListRow_41);
				newmoon.setText(getString(R.string.tonight_new) + info.newmoon);
				TextView fullmoon = (TextView)  listItemView.findViewById(R.id.tonightListRow_42);
				fullmoon.setText(getString(R.string.tonight_full) + info.fullmoon);
				TextView dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_51);
				dummy.setVisibility(View.GONE);
				dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_52);
				dummy.setVisibility(View.GONE);
				if (!enabled) {
					newmoon.setTextColor(disabledTextColor);
					fullmoon.setTextColor(disabledTextColor);
				}
			}
			else if (canonicalName.startsWith("IRIDIUM")) {
				TextView flare =  (TextView)  listItemView.findViewById(R.id.tonightListRow_41);
				flare.setText(getString(R.string.tonight_flares) + info.flare);
				TextView mag = (TextView)  listItemView.findViewById(R.id.tonightListRow_42);
				mag.setText(getString(R.string.tonight_mag) + info.flaremag);
				TextView alt = (TextView)  listItemView.findViewById(R.id.tonightListRow_51);
				alt.setText(getString(R.string.tonight_alt) + info.flarealt);
				TextView azm = (TextView)  listItemView.findViewById(R.id.tonightListRow_52);
				azm.setText(getString(R.string.tonight_azm) + info.flareazm);
				if (!enabled) {
					flare.setTextColor(disabledTextColor);
					mag.setTextColor(disabledTextColor);
					alt.setTextColor(disabledTextColor);
					azm.setTextColor(disabledTextColor);
				}
			}
			else {
				// In SKY_BOX mode viewability 1 and 2 each get a label in small text; any other
				// value hides the field.
				if (CommonActivity.SKY_BOX) {
					TextView view = (TextView)  listItemView.findViewById(R.id.tonightListRow_41);
					view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
					if (info.viewability == 1) {
						view.setText(getString(R.string.tonight_cityviewable));
						// The fixed label colour is skipped while night vision is on.
						if (!SkySafariActivity.isNightVision())
							view.setTextColor(ColorStateList.valueOf(0xff9bc2ef));
					}
					else if (info.viewability == 2) {
						view.setText(getString(R.string.tonight_darkskyviewable));
						if (!SkySafariActivity.isNightVision())
							view.setTextColor(ColorStateList.valueOf(0xff6496ef));
					}
					else {
						view.setVisibility(View.GONE);
					}
				}
				else {
					TextView dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_41);
					dummy.setVisibility(View.GONE);
				}

				// Objects other than the Sun, Moon and IRIDIUM rows show at most the viewability
				// line.
				TextView dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_42);
				dummy.setVisibility(View.GONE);
				dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_51);
				dummy.setVisibility(View.GONE);
				dummy = (TextView)  listItemView.findViewById(R.id.tonightListRow_52);
				dummy.setVisibility(View.GONE);
			}
	
			Utility.colorize(listItemView, true, false);
			return listItemView;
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
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		

	}



	
	@Override
	public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
		SkyObjectID objectID;
		if (!CommonActivity.SKY_BOX)
			objectID = basicInfoSection0[position].objectID;
		else {
			// Header rows fall through to the return: with 3 entries in section 0, row 0 fails
			// position > 0 and row 4 fails 4 < 4, and both pass the < 5 test.
			if ((position < (basicInfoSection0Count + 1)) && (position > 0)) 
				objectID = basicInfoSection0[position - 1].objectID;
			else if (position < (basicInfoSection0Count + 1 + 1)) // section header row
				return;
			else
				objectID = basicInfoSection1[position - (basicInfoSection0Count + 1 + 1)].objectID;
		}
		// The object is selected in the chart before the activity and stored defaults read it, and
		// only then is the info fragment opened.
		SkyChart.setSelectedObject(objectID);
		SkySafariActivity.currentInstance.updateSelectedObject();
		Settings.updateSelectedObjectInDefaults();
		CommonFragment.addFragment(new ObjectInfoFragment(), R.id.mainContentView);
	}

	/**
	 * The counts returned by SkyChart decide how many array entries the adapter uses. SKY_BOX mode
	 * fills both sections, with arguments 1 and 2. Otherwise only section 0 is filled, from
	 * getBasicPlanetInfo.
	 */
	private void reloadData() {
		if (CommonActivity.SKY_BOX) {
			basicInfoSection0Count = SkyChart.getSkyBoxBasicObjectInfo(1, basicInfoSection0, MAX_BASIC_INFOS);
			basicInfoSection1Count = SkyChart.getSkyBoxBasicObjectInfo(2, basicInfoSection1, MAX_BASIC_INFOS);
		}
		else {
			basicInfoSection0Count = SkyChart.getBasicPlanetInfo(basicInfoSection0, MAX_BASIC_INFOS);
		}
	}

}
