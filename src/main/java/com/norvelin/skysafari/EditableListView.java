/*
 * Wraps a ListView with move-up, move-down and trash buttons that are shown only in edit mode. The
 * actual reordering and deleting, and the adapter, come from an EditableListListener that must be
 * set before clearSelection or a button click runs. onFinishInflate looks up the child views, so
 * it must run before any other method touches them. Entering edit mode swaps the list's item-click
 * listener for one that tracks the selected row. Leaving edit mode restores the previous listener.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class EditableListView extends LinearLayout implements View.OnClickListener
{
	public EditableListView(Context context) {
		super(context);
	}

	public EditableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Member variables retrieved at inflation time
	ListView listView;
	private View topBtns;
	ImageButton moveUpBtn, moveDownBtn, trashBtn;
	private View topSeparator;
	private View bottomSeparator;
	Button genericBtn;
	SwipeRefreshLayout swipeLayout;

	// Member variables
	private  AdapterView.OnItemClickListener editItemClickListener;
	private  EditableListListener editableListListener;
	private boolean editing;
	private AdapterView.OnItemClickListener oldOnItemClickListener;
	/**
	 * Row the edit-mode click listener last selected, or -1 for none. It is checked to tell a
	 * second tap on the same row apart from a tap on a new row.
	 */
	private int selectedRow = -1;




	/**
	 * Unchecks the remembered row, reloads the list from the listener's adapter, resets
	 * selectedRow and disables all three buttons.
	 */
	public void clearSelection()
	{
		if (selectedRow != -1)
			listView.setItemChecked(selectedRow, false);
		BaseAdapter listAdapter = editableListListener.getListAdapter();
		Utility.reloadListView(listView, listAdapter);
		selectedRow = -1;
		enableBtns(false);
	}

	/**
	 * The row is not used; any deletion simply drops the selection.
	 */
	public void deletedItemAt(int row)
	{
		clearSelection();
	}


	private void enableBtns(boolean enable)
	{
		moveUpBtn.setEnabled(enable);
		moveDownBtn.setEnabled(enable);
		trashBtn.setEnabled(enable);
	}

	public EditableListListener getEditableListListener() {
		return editableListListener;
	}


	public boolean isEditing() {
		return editing;
	}

	@Override
	public void onClick(View v)
	{
		BaseAdapter listAdapter = editableListListener.getListAdapter();
		// Uses the ListView's own checked position rather than selectedRow. With nothing checked,
		// the buttons do nothing.
		int row = listView.getCheckedItemPosition();
		if (row == -1) return;
		if (v == moveUpBtn)
		{
			// The listener returns true only if it moved the item. The selection then follows the
			// item, so row 3 moved up becomes row 2, checked and scrolled into view.
			if (editableListListener.listItemMoveUp(row))
			{
				listView.setItemChecked(row - 1, true);
				selectedRow = row - 1;
                listAdapter.notifyDataSetChanged();
                listView.invalidateViews();
                listView.smoothScrollToPosition(row - 1);
			}
		}
		else if (v == moveDownBtn)
		{
			if (editableListListener.listItemMoveDown(row))
			{
				listView.setItemChecked(row + 1, true);
				selectedRow = row + 1;
				Utility.reloadListView(listView, listAdapter);
                listView.smoothScrollToPosition(row + 1);
			}
		}
		else if (v == trashBtn)
		{
			// After a successful delete the selection is cleared instead of being moved to a
			// neighbouring row.
			if (editableListListener.deleteItem(row))
			{
				deletedItemAt(row);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = findViewById(R.id.editableList_mainList);
		topBtns = findViewById(R.id.editableList_bottomBtns);
		moveUpBtn = (ImageButton)findViewById(R.id.editableList_upBtn);
		moveDownBtn = (ImageButton)findViewById(R.id.editableList_downBtn);
		trashBtn = (ImageButton)findViewById(R.id.editableList_trashBtn);
		topSeparator = findViewById(R.id.editableList_topBtnsSeparator);
		bottomSeparator = findViewById(R.id.editableList_bottomBtnsSeparator);
		genericBtn = (Button)findViewById(R.id.editableList_genericBtn);
		swipeLayout = findViewById(R.id.swipeRefresh);

		// All three buttons share this view's onClick, which tells them apart by identity.
		moveUpBtn.setOnClickListener(this);
		moveDownBtn.setOnClickListener(this);
		trashBtn.setOnClickListener(this);

		editItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Tapping the selected row again deselects it. Tapping any other row makes it the
				// selection and enables the buttons.
				if (position == selectedRow)
					clearSelection();
				else
				{
					enableBtns(true);
					selectedRow = position;
				}
			}
		};

		Utility.colorize(topBtns, true, false);
		Utility.colorize(topSeparator, false, false);
		Utility.colorize(bottomSeparator, false, false);

	}

	public void setEditableListListener(EditableListListener editableListListener) {
		this.editableListListener = editableListListener;
	}	
	
	public void setEditing(boolean editing)
	{
        this.editing = editing;
		// Single-choice mode lets the ListView keep a checked row while editing. Mode NONE turns
		// checking off outside edit mode.
		listView.setChoiceMode(editing ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
		boolean rowSelected = (listView.getCheckedItemPosition() != -1);
		// The buttons start enabled only if a row is already checked, so a click always has a row
		// to act on.
		enableBtns(rowSelected);
		topBtns.setVisibility(editing ? View.VISIBLE : View.GONE);
		topSeparator.setVisibility(editing ? View.VISIBLE : View.GONE);
		bottomSeparator.setVisibility(editing ? View.VISIBLE : View.GONE);
		if (editing)
		{
			// The listener in place before editing is saved so it can be put back when edit mode
			// is turned off.
			oldOnItemClickListener = listView.getOnItemClickListener();
			listView.setOnItemClickListener(editItemClickListener);
		}
		else
		{
			listView.setOnItemClickListener(oldOnItemClickListener);
			oldOnItemClickListener = null;
		}
	}

}
