package com.norvelin.skysafari;

import android.widget.BaseAdapter;

/**
 * Supplies the adapter of an EditableListView and carries out its edits. The move and delete
 * methods return true only when the item was actually moved or deleted.
 */
public interface EditableListListener {

    BaseAdapter getListAdapter();

    boolean listItemMoveUp(int row);

    boolean listItemMoveDown(int row);

    boolean deleteItem(int row);
}
