package com.norvelin.skysafari.scparse;

import java.util.Date;
import java.util.List;

/**
 * Called when a manager has synced its objects: the merged list, how many objects came new or
 * changed from the server, the latest server update date seen, and the error if any.
 */
public interface SCDataSyncCallback<T> {

    void done(List<T> objects, int numNew, int numUpdated, Date updatedAt, Exception e);

}
