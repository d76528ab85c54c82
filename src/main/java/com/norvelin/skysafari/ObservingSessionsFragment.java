/*
 * Lists observing sessions in one of three modes set by fields before display: a management list,
 * a picker that hands the tapped session to sessionPickerDelegate, or an observation-groups view
 * with extra observation buttons. refreshSessions rebuilds the session list and a per-session
 * observation count from the current user data, listing in groups mode only sessions that some
 * observation references. While resumed the fragment listens for the session data-update key, and
 * handleDataEvent then rebuilds list, title and rows. Sessions are shown newest start time first.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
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
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ObservingSessionsFragment extends CustomTitleFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, UserDataListener {
	
	private ListView mainList;
	private ListAdapter listAdapter;
	private ArrayList<ObservingSession> observingSessions;
	/**
	 * Maps a session's unique id to how many observations reference that session; rebuilt from
	 * scratch by refreshSessions.
	 */
	private HashMap<String, MutableInt> observingSessionsCount;

	private SwipeRefreshLayout swipeLayout;
	private Button createNewSessionBtn;
	private Button allObservationsBtn;
	private Button withoutSessionBtn;
	private Button showLastObservationBtn;

	/**
	 * Mode flags read in onCreateView, refreshTitle, refreshSessions and onItemClick; picker mode
	 * wins over observation groups where both are checked.
	 */
	boolean pickerMode;
	boolean showObservationGroups;
	SessionPickerDelegate sessionPickerDelegate;

	private void createNewSession() {
		String title = getString(R.string.generic_untitledSessionName);
		ObservingSession session = ObservingSession.createObservingSessionNamed(title);
		SkySafariActivity.currentInstance.showActivity(true);
		// On success the new session shows up through the same path as a data-update event; on
		// failure the Parse error is shown in an alert.
		session.addToUserData(SCParseUser.currentUser(), new SaveCallback() {
			@Override
			public void done(ParseException e) {
				SkySafariActivity.currentInstance.showActivity(false);
				if (e==null) {
					handleDataEvent(ObservingSession.getDataUpdateKey());
				} else {
					Activity activity = getActivity();
					String alertTitle = getString(R.string.sessionsFrag_createNewSession);
					String msg = getString(R.string.sessionsFrag_createSessionFailed) + "\n\n" + e.getLocalizedMessage();
					Utility.showAlert(activity, alertTitle, msg, null);
				}
			}
		});
	}

	@Override
	public void handleDataEvent(String eventKey) {
		// Events for any other key are ignored.
		if (eventKey.equals(ObservingSession.getDataUpdateKey())) {
			refreshSessions();
			refreshTitle();
			listAdapter.notifyDataSetChanged();
			mainList.invalidateViews();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == allObservationsBtn) {
			ObservationsFragment f = new ObservationsFragment();
			// The two observation buttons open the same fragment type and differ only in showAll.
			f.showAll = true;
			CommonFragment.addFragment(f, containerResourceID);
		} else if (v == withoutSessionBtn) {
			ObservationsFragment f = new ObservationsFragment();
			CommonFragment.addFragment(f, containerResourceID);
		} else if (v == showLastObservationBtn) {
			ObservationFragment f = new ObservationFragment();
			// The button is enabled in onResume only when a last observation exists and is not
			// deleted.
			f.currentObservation = ObservationFragment.lastObservation;
			CommonFragment.addFragment(f, containerResourceID);
		} else if (v == createNewSessionBtn) {
			createNewSession();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (!pickerMode && !showObservationGroups)
			helpFilename = "Sessions.html";
		mainView = inflater.inflate(R.layout.sessions, container, false);

		// Sessions must be loaded before refreshTitle, because the management title formats the
		// session count.
		refreshSessions();
		refreshTitle();

		mainList = (ListView) mainView.findViewById(R.id.sessions_mainList);
		swipeLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefresh);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe refresh stops the swipe spinner in the callback instead of showing the
				// activity indicator.
				refresh(false);
			}
		});

		createNewSessionBtn = (Button) mainView.findViewById(R.id.sessions_createNewBtn);
		allObservationsBtn = (Button) mainView.findViewById(R.id.sessions_allObservationsBtn);
		withoutSessionBtn = (Button) mainView.findViewById(R.id.sessions_withoutSessionBtn);
		showLastObservationBtn = (Button) mainView.findViewById(R.id.sessions_lastObservationBtn);
		createNewSessionBtn.setOnClickListener(this);
		allObservationsBtn.setOnClickListener(this);
		withoutSessionBtn.setOnClickListener(this);
		showLastObservationBtn.setOnClickListener(this);

		if (pickerMode || showObservationGroups) {
			editBtn.setVisibility(View.GONE);
			createNewSessionBtn.setVisibility(View.GONE);
		}
		if (!showObservationGroups) {
			allObservationsBtn.setVisibility(View.GONE);
			withoutSessionBtn.setVisibility(View.GONE);
			showLastObservationBtn.setVisibility(View.GONE);
			mainView.findViewById(R.id.sessions_sessionHeader).setVisibility(View.GONE);
		}

		mainList.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);

		Utility.removeOverscroll(mainList);
		Utility.colorize(mainList.getRootView(), true, false);
		// Restores the scroll position from shared static fields on SkySafariActivity, which this
		// class does not write.
		mainList.setSelectionFromTop(SkySafariActivity.lastSearchVisiblePos,
				SkySafariActivity.lastSearchTop);

		return mainView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume so no update reaches a paused fragment.
		UserData.currentUserData().removeFetchedDataListenerForKey(this,
				ObservingSession.getDataUpdateKey());
	}

	@Override
	public void onResume() {
		super.onResume();
		showLastObservationBtn
				.setEnabled(ObservationFragment.lastObservation != null
						&& ObservationFragment.lastObservation.getDeleted() == false);
		// Rebuilds immediately because data may have changed while paused; this needs listAdapter
		// and mainList, which onCreateView sets up first.
		handleDataEvent(ObservingSession.getDataUpdateKey());
		UserData.currentUserData().addFetchedDataListenerForKey(this,
				ObservingSession.getDataUpdateKey());
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int row, long arg3) {
		ObservingSession session = observingSessions.get(row);
		if (pickerMode) {
			// Without a delegate, a tap in picker mode does nothing and the fragment stays open.
			if (sessionPickerDelegate!=null) {
				sessionPickerDelegate.sessionPicked(session);
				popFragment();
			}
		} else if (showObservationGroups) {
			ObservationsFragment of = new ObservationsFragment();
			of.observingSession = session;
			CommonFragment.addFragment(of, containerResourceID);
		} else {
			ObservingSessionFragment f = new ObservingSessionFragment();
			f.observingSession = session;
			CommonFragment.addFragment(f, containerResourceID);
		}
	}

	public void refresh(final boolean showActivity) {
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
	 * Example: observations A and B in S1, C with no session, D in S2 give counts S1 = 2 and S2 =
	 * 1; groups mode lists S1 and S2 in first-seen order, otherwise every session from user data
	 * is listed, including those with no observations.
	 */
	private void refreshSessions() {
		String eventKey;
		observingSessions = new ArrayList<ObservingSession>();
		observingSessionsCount = new HashMap<String, MutableInt>();
		for (SkyObjectObservation observation : UserData.currentUserData()
				.getSkyObjectObservations()) {
			ObservingSession session = observation.getSession();
			if (session == null)
				continue;
			if (showObservationGroups && !observingSessions.contains(session)) {
				observingSessions.add(session);
			}
			eventKey = session.getUniqueId();
			MutableInt count = observingSessionsCount.get(eventKey);
			if (count == null) {
				count = new MutableInt();
				count.value = 1;
				observingSessionsCount.put(eventKey, count);
			} else
				count.value++;
		}
		if (!showObservationGroups)
			observingSessions = UserData.currentUserData().getObservingSessions();
		sortObservingSessions();
	}

	private void refreshTitle() {
		if (pickerMode) {
			String title = getString(R.string.sessionsFrag_pickerTitle);
			installCustomTitle(title);
		} else if (showObservationGroups) {
			String title = getString(R.string.sessionsFrag_observationGroupsTitle);
			installCustomTitle(title);
		} else {
			// Management mode puts the number of listed sessions into the title.
			String title = String.format(getString(R.string.sessionsFrag_title),
					observingSessions.size());
			installCustomTitle(title);
		}
	}

	private void sortObservingSessions() {
		Comparator<ObservingSession> comparator = new SortByJD();
		Collections.sort(observingSessions, comparator);
	}

	/**
	 * Each getView inflates a fresh row and getItemViewType returns IGNORE_ITEM_VIEW_TYPE, so
	 * ListView does not recycle rows; positions index straight into observingSessions.
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return observingSessions.size();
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
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ObservingSession session = observingSessions.get(row);
			View rowView = inflater.inflate(R.layout.session_list_row, null, true);
			if (SkySafariActivity.isNightVision()) {
				rowView.setBackgroundResource(R.drawable.selected_bkg_night);
			}
			TextView mainTextView = (TextView) rowView.findViewById(R.id.sessionListRow_mainText);
			TextView subTextView = (TextView) rowView.findViewById(R.id.sessionListRow_subText);
			TextView countText = (TextView) rowView.findViewById(R.id.sessionListRow_countText);
			// A session whose data has not arrived yet shows an empty name and a fetching message.
			if (session == null || !session.isDataAvailable())
			{
				mainTextView.setText("");
				subTextView.setText(R.string.generic_app_fetching);
			}
			else
			{
				mainTextView.setText(session.getName());
				// A start JD of exactly 0.0 is treated as unset, leaving the subtitle as inflated.
				if (session.getStartJD() != 0.0)
					subTextView.setText(Utility.formatLocalDateTime(session.getStartJD(),
							session.getSite()));
				MutableInt intCount = observingSessionsCount.get(session.getUniqueId());
				// Sessions with no entry in the count map show 0 observations.
				int count = intCount != null ? intCount.value : 0;
				countText.setText(String.format(getString(R.string.sessionsFrag_observationCount),
						count));
			}
			Utility.colorize(rowView, true, false);
			return rowView;
		}

		@Override
		public int getViewTypeCount() {
			// All rows use the same layout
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
		public boolean isEnabled(int arg0) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
			super.registerDataSetObserver(arg0);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {
			super.unregisterDataSetObserver(arg0);
		}
	}

	/**
	 * Sorts by start JD descending: 2460100.5 comes before 2460050.5, and equal starts keep their
	 * prior order because Collections.sort is stable.
	 */
	private class SortByJD implements Comparator<ObservingSession> {
		@Override
		public int compare(ObservingSession a, ObservingSession b) {
			double jdA = a.getStartJD();
			double jdB = b.getStartJD();
			if (jdA > jdB)
				return -1;
			else if (jdA < jdB)
				return 1;
			else
				return 0;
		}
	}
}
