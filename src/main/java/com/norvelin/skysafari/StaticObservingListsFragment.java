/*
 * Shows a browsable repository of shared observing lists, fetched from a Parse server and arranged
 * as folders and lists, and lets the user copy a list into their own data. refreshObservingLists
 * loads only summary keys into allLists, and filterAllLists narrows that to currentLists for the
 * folder named by directoryName, which the adapter renders. Tapping a group row opens that folder,
 * while tapping a list row fetches the full object and inserts a copy into the user's data. A key
 * listener installed on the first onResume makes the back key leave an open folder for the top
 * level and otherwise lets the event pass on.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.StaticObservingList;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StaticObservingListsFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, UserDataListener {

    private ListView mainList;
    /**
     * Every row from the last successful query, across all folders; it stays null until a query
     * succeeds, and filterAllLists iterates it.
     */
    private ArrayList<StaticObservingList> allLists;
    /**
     * Rows shown by the adapter; ListView row positions index directly into this list.
     */
    private ArrayList<StaticObservingList> currentLists;
    /**
     * Title of the open group; null means the top level, whose rows are those with no parent group
     * name.
     */
    private String directoryName = null;
    private ListAdapter listAdapter;
    /**
     * Keeps the back key listener from being installed again on later resumes.
     */
    private boolean keyListenerSet;

    public BaseAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * The repository query loaded only summary keys, so the full object is fetched before title,
     * description and sky objects are copied into a new ObservingList. The copy is inserted at
     * index 0 of the user's data, with the progress indicator shown until the save callback. A
     * failed fetch and a failed save both end in the same "unable to import" alert.
     */
    private void addStaticListToUserData(final StaticObservingList staticList) {
        staticList.fetchInBackground(new GetCallback<StaticObservingList>() {
            @Override
            public void done(StaticObservingList fetchedStaticObservingList, ParseException e) {
                if (e == null) {
                    final ObservingList list = ObservingList.create();
                    list.setTitle(staticList.getTitle());
                    list.setDescription(staticList.getDescription());
                    list.setSkyObjects(staticList.getSkyObjects());
                    list.buildSkyObjectListFromHashMaps();
                    list.validateSkyObjects();
                    SkySafariActivity.currentInstance.showActivity(true);
                    UserData.currentUserData().insertObject(list, 0, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            final String title,msg;
                            SkySafariActivity.currentInstance.showActivity(false);
                            if (e == null) {
                                title = getString(R.string.import_importdata);
                                msg = String.format(getString(R.string.import_observinglistimportedsuccessfullyshort),staticList.getTitle());
                            } else {
                                title = getString(R.string.import_importdata);
                                msg = getString(R.string.import_observinglistunabletoimport);
                            }
                            Utility.showAlert(getActivity(),title,msg,null);
                        }
                    });
                } else {
                    String title = getString(R.string.import_importdata);
                    String msg = getString(R.string.import_observinglistunabletoimport);
                    Utility.showAlert(getActivity(),title,msg,null);
                }
            }
        });
    }

    /**
     * At the top level this keeps rows whose parent group name is null; inside a folder it keeps
     * rows whose parent name equals the folder title. For example, with directoryName "Messier", a
     * row whose parent is "Messier" is kept and a row with a null parent is dropped.
     */
    private void filterAllLists() {
        String dName;
        currentLists = new ArrayList<StaticObservingList>(20);
        for(StaticObservingList list : allLists) {
            dName = list.getParentGroupName();
            if (dName == null) {
                if (directoryName == null) {
                    currentLists.add(list);
                }
            } else if (dName.equals(directoryName)) {
                currentLists.add(list);
            }
        }
        // Collections.sort is stable, so groups move ahead of plain lists while each kind keeps
        // the ascending title order from the query.
        Collections.sort(currentLists, new SortByType());
    }

    /**
     * Only the ObservingList data-complete key triggers a requery and redraw; any other object id
     * is ignored.
     */
    @Override
    public void handleDataEvent(String objectId) {
        if (objectId.equals(ObservingList.getDataCompleteKey())) {
            refreshObservingLists();
            refreshTitle();
            Utility.reloadListView(mainList, listAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.static_observing_lists, container, false);
        // Starts empty so the adapter reports zero rows before the first query returns.
        currentLists = new ArrayList<StaticObservingList>();
        installCustomTitle(getString(R.string.observingListsFrag_listsRepoTitle));
        mainList = (ListView) mainView.findViewById(R.id.staticObservingLists_mainList);
        mainList.setOnItemClickListener(this);
        mainList.setAdapter(listAdapter = new ListAdapter());
        Utility.removeOverscroll(mainList);
        Utility.colorize(mainList.getRootView(), true, false);
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int row, long id) {
        // The row position indexes currentLists, the same list the adapter drew from.
        StaticObservingList list = currentLists.get(row);
        // Rows whose title or group flag has not loaded yet ignore taps.
        if (list.isDataAvailable("title") &&
            list.isDataAvailable("isAGroup")) {
            if (list.getIsAGroup()) {
                directoryName = list.getTitle();
                refreshTitle();
                filterAllLists();
                Utility.reloadListView(mainList, listAdapter);
            } else {
                addStaticListToUserData(list);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable in touch mode and hold focus to receive key events.
        if (!keyListenerSet) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if( keyCode == KeyEvent.KEYCODE_BACK ) {
                        // Only the key-up action navigates, so one press moves up one level. The
                        // event is consumed only when a folder was open; at the top level it
                        // returns false so normal back handling runs.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (directoryName != null) {
                                directoryName = null;
                                refreshTitle();
                                filterAllLists();
                                Utility.reloadListView(mainList, listAdapter);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            keyListenerSet = true;
        }
        // The repository is requeried on every resume, not just the first.
        refreshObservingLists();
        refreshTitle();
        Utility.reloadListView(mainList, listAdapter);
    }

    /**
     * Does nothing while the server is disconnected, so the rows already shown stay as they are.
     * The query returns at most 2000 rows, ordered by title, with only four keys selected. Rows
     * are therefore partial objects, which is why row views and taps check isDataAvailable and an
     * import fetches the full object first.
     */
    private void refreshObservingLists() {
        if (SCParse.inst().isParseServerConnected()) {
            ParseQuery<StaticObservingList> query = ParseQuery.getQuery("StaticObservingList");
            query.setLimit(2000);
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("title");
            keys.add("listDescription");
            keys.add("parentGroupName");
            keys.add("isAGroup");
            query.selectKeys(keys);
            query.orderByAscending("title");
            SkySafariActivity.currentInstance.showActivity(true);
            query.findInBackground(new FindCallback<StaticObservingList>() {
                @Override
                public void done(List<StaticObservingList> staticLists, ParseException e) {
                    // On error the rows already shown are kept and the error is reported.
                    if (e != null) {
                        SkySafariActivity.currentInstance.showActivity(false);
                        // The callback can arrive after the fragment is detached, when getString
                        // and getActivity cannot be used.
                        if (isAdded())
                            Utility.showAlert(getActivity(), getString(R.string.observingListsFrag_listsRepoTitle), e.getLocalizedMessage(), null);
                        return;
                    }
                    // A null result is treated as an empty repository.
                    if (staticLists != null) {
                        allLists = new ArrayList<StaticObservingList>(staticLists);
                    } else {
                        allLists = new ArrayList<StaticObservingList>();
                    }
                    filterAllLists();
                    listAdapter.notifyDataSetChanged();
                    mainList.invalidateViews();
                    SkySafariActivity.currentInstance.showActivity(false);
                }
            });
        }
    }

    private void refreshTitle() {
        if (directoryName != null) {
            setTitle(directoryName);
        } else {
            setTitle(getString(R.string.observingListsFrag_listsRepoTitle));
        }
    }


    /**
     * Orders groups before non-groups and reports two rows of the same kind as equal, leaving
     * their relative order to the stable sort.
     */
    private class SortByType implements Comparator<StaticObservingList> {
        @Override
        public int compare(StaticObservingList a, StaticObservingList b) {
            if (a.getIsAGroup() && !b.getIsAGroup()) {
                return -1;
            } else if (!a.getIsAGroup() && b.getIsAGroup()) {
                return 1;
            }
            return 0;
        }
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            // A position past the end of currentLists yields null instead of throwing.
            return row < currentLists.size() ? getRowView(currentLists.get(row)) : null;
        }

        private View getRowView(StaticObservingList list) {
            // A new row view is inflated on every call and convertView is never reused.
            View v = getActivity().getLayoutInflater().inflate(R.layout.static_observing_lists_row, null, true);
            if (SkySafariActivity.isNightVision()) {
                v.setBackgroundResource(R.drawable.selected_bkg_night);
            }
            TextView mainLabel = (TextView) v.findViewById(R.id.staticObservingListsRow_mainText);
            TextView detailLabel = (TextView) v.findViewById(R.id.staticObservingListsRow_detailText);
            ImageView iconView = (ImageView) v.findViewById(R.id.staticObservingListsRow_iconView);
            // All three displayed keys must be loaded; otherwise the row shows only the "fetching"
            // placeholder. Only group rows get the folder icon.
            if (list.isDataAvailable("title") &&
                    list.isDataAvailable("listDescription") &&
                    list.isDataAvailable("isAGroup")) {
                mainLabel.setText(list.getTitle());
                String str = list.getDescription();
                if (str != null) {
                    detailLabel.setText(str.trim());
                }
                if (list.getIsAGroup()) {
                    iconView.setImageResource(R.drawable.menu_icon_folder);
                }
            } else {
                mainLabel.setText("");
                detailLabel.setText(R.string.generic_app_fetching);
            }
            Utility.colorize(v, true, false);
            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            super.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            super.unregisterDataSetObserver(dataSetObserver);
        }

        @Override
        public int getCount() {
            return currentLists.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, which is why hasStableIds reports false.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getItemViewType(int i) {
            // The value -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle
            // these rows, consistent with getRowView inflating fresh views.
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
