/*
 * Keeps an in-memory list of Parse objects for one Parse class, loaded from a local pin through
 * paged queries, and keeps both the pin and the server in step with it. Local edits go through a
 * pin step and then a batch server save, and when a batch fails the code falls back to one-by-one
 * chains that advance by index from each async callback. Syncing runs in stages: pinned deletions
 * are pushed first, then new and dirty objects are uploaded, and then objects changed on the
 * server since lastUpdatedAt are pulled down and merged into the caller's list. The dataSyncing
 * flag and lastUpdatedAt belong to each manager, but the static cancellation flag is shared by all
 * of them. An error that stops syncing sets that flag, and automatic syncing stays blocked until
 * clearDataSyncCancelled resets it.
 */
package com.norvelin.skysafari.scparse;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps an array of Parse objects in sync between a local datastore pin and the server, and records
 * the latest server update date seen during syncing.
 */
public abstract class SCParseObjectArrayMgr<T extends SCParseObject> implements SCParseObjectLogging {

	// Loaded objects will be stored in this data structure, which is separately maintained without reference to Parse.
	protected ArrayList<T> loadedObjects = null;
	
	// Owner of the managed objects, may be null
	private SCParseUser user = null;
	 
	// True while a sync with the server is underway.
	private boolean dataSyncing = false;
	
	// During a sync, records the date and time of the latest Parse class object that was fetched from the server.
	public Date lastUpdatedAt;
	
	/**
	 * Static, so every manager shares it: one stopping error blocks automatic sync in all
	 * managers. Only setDataSyncCancelledFromError sets it and only clearDataSyncCancelled clears
	 * it.
	 */
	static boolean dataSyncCancelled = false;
	
	// Paging limits for queries
	public static int MAX_PAGES = 50;
	/**
	 * Together with MAX_PAGES this caps a paged query at 500 * 50 = 25,000 objects with the
	 * defaults. The per-page limit is set on the query by findPagedObjects.
	 */
	public static int MAX_OBJECTS_PER_PAGE = 500;


	/**
	 * The list starts out empty and is never null, so every method iterates it without a null
	 * check.
	 */
	public SCParseObjectArrayMgr() {
		loadedObjects = new ArrayList<T>();
	}
	

	
	//
	// Subclasses must return the SCParseObject class they manage
	//
	public abstract Class<? extends SCParseObject> getSCParseObjectClass();
	
	//
	// Subclasses may override these methods to customize queries
	//
	public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
		// The default adds nothing. loadAndFetch calls this only when objects are not being
		// fetched one by one.
		return query;
	}
	
	
	/**
	 * Matches on the current signed-in user, not on this manager's user field, and drops objects
	 * whose deleted key is true. Both the local count and the local load use this filter.
	 */
	public ParseQuery addSearchKeysToQuery(ParseQuery query) {
		if (hasUserField()) {
			query.whereEqualTo(SCParseObject.KEY_USER, SCParseUser.currentUser());
		}
		query.whereNotEqualTo(SCParseObject.KEY_DELETED, true);
		return query;
	}


	/**
	 * Returns whether cancellation had been set and resets it in the same call, so the caller
	 * learns about a past cancellation exactly once.
	 */
	public static boolean clearDataSyncCancelled() {
		boolean wasCancelled = dataSyncCancelled;
		dataSyncCancelled = false;
		return wasCancelled;
	}
	
	
	public void clearSkyObjectValidations() {
		for (T skyObj : loadedObjects) {
			skyObj.clearSkyObjectValidation();
		}
	}
	
	
	/**
	 * Counts pinned objects with the same filters that load uses. ignoreACLs stops access rules
	 * from hiding objects that sit in the local pin. Any error is logged and then passed on
	 * together with the count.
	 */
	public void countLocalSCObjects(final CountCallback countCallback) {
		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		addSearchKeysToQuery(query);
		query.fromPin(getPinName());
		query.ignoreACLs();
		query.countInBackground(new CountCallback() {
			@Override
			public void done(int count, ParseException e) {
				handleFailure("countInBackground", e);
				if (countCallback != null) {
					countCallback.done(count, e);
				}
			}
		});
	}
	
	
	// Counts the loaded objects that reference the given object
	public int countReferenceToObjectInLoadedObjects(SCParseObject referencedObj) {
		int cnt = 0;
		for (T referencingObj : loadedObjects) {
			if (referencingObj.referencesObj(referencedObj)) {
				cnt++;
			}
		}
		return cnt;
	}
	
	
	/**
	 * Every automatic sync entry point checks this first. It is true when an earlier error
	 * cancelled syncing or when SCParse has turned syncing off globally.
	 */
	public boolean dontAutoSyncDataWithServer() {
		if (getDataSyncCancelled()) {
			return true;
		}
		return SCParse.inst().dontSyncDataWithServer();
	}
	
	
	/* Find object with Identifier, either ObjectId or UUID. */
	public T findWithIdentifierInLoadedobjects(String identifier) {
		// Returns the first match in list order, or null; matchesId decides whether an ObjectId or
		// a UUID matches.
		for (T object : getLoadedObjects()) {
			if (object.matchesId(identifier)) {
				return object;
			}
		}
		return null;
	}
	
	
	public T findWithNameInLoadedobjects(String name) {
		// A null name never matches, and loaded objects without a name are skipped.
		if (name == null) return null;
		for (T object : getLoadedObjects()) {
			if (object.getName() != null && object.getName().equals(name)) {
				return object;
			}
		}
		return null;
	}
	
	
	public boolean getDataSyncCancelled() {
		return dataSyncCancelled;
	}

	
	public boolean getDataSyncing() {
		return dataSyncing;
	}

	
	/**
	 * A null user falls back to the current user. The result is null only when there is no user at
	 * all.
	 */
	public static SCParseObjectArrayMgr getArrayMgrForUserForClass(SCParseUser user, Class<? extends SCParseObject> scParseObjectClass) {
		if (user == null) {
			user = SCParseUser.currentUser();
		}
		if (user != null) {
			return user.getUserData().getObjectMgr(scParseObjectClass);
		}
		return null;
	}


	/**
	 * Returns the live list itself, so changes a caller makes to it change this manager's state.
	 */
	public ArrayList<T> getLoadedObjects() {
		return loadedObjects;
	}
	
	
	/**
	 * Mutates the caller's query by setting its limit here and its skip on every page, so the same
	 * query object must not be reused while a paged find is in flight.
	 */
	public void findPagedObjects(final ParseQuery query, final FindCallback findCallback) {
		// Fetch the query results page by page, merging them into one array.
		query.setLimit(MAX_OBJECTS_PER_PAGE);
		ArrayList<T> toArray = new ArrayList<T>();
		mergeFoundObjectsAtIndex(query, 0, toArray, findCallback);
	}
	
	
	private void mergeFoundObjectsAtIndex(final ParseQuery query, final int idx, final ArrayList<T> toArray, final FindCallback findCallback) {
		// Each call fetches one page starting at idx and appends it to toArray. Example with limit
		// 500 and 1200 matches: skip 0 returns 500, skip 500 returns 500, skip 1000 returns 200,
		// and since 200 < 500 the completion gets all 1200.
		query.setSkip(idx);
		query.findInBackground(new FindCallback<T>() {
			@Override
			public void done(List<T> objects, ParseException e) {
				handleFailure("mergeObjectsAtIndex: findInBackground", e);
				if (objects != null) {
					toArray.addAll(objects);
				}
				boolean callCompletion = true;
				if (e == null) {
					// A new page is requested only after a full page and while the total is below
					// limit * MAX_PAGES; on an error, whatever has been gathered so far is passed
					// on with that error.
					if (query.getLimit() > 0  &&  objects.size() >= query.getLimit()  &&
						toArray.size() < (query.getLimit() * MAX_PAGES)) {
						mergeFoundObjectsAtIndex(query, idx + objects.size(), toArray, findCallback);
						callCompletion = false;
					}
				}
				if (callCompletion) {
					if (findCallback != null) {
						findCallback.done(toArray, e);
					}
				}
			}
		});
	}
	
	
	public String getParseClassName() {
		return SCParseObject.getParseClassNameFromClass(getSCParseObjectClass());
	}

	
	//
	// Pinning methods
	//
	public String getPinName() {
		return getParseClassName();
	}
	
	
	/**
	 * Returns null instead of an empty list when no loaded object references referencedObj, so
	 * callers must check for null.
	 */
	public ArrayList<T> getReferencingObjectsInLoadedObjects(SCParseObject referencedObj) {
		ArrayList<T> referencingObjs = null;
		for (T referencingObj2 : loadedObjects) {
			if (referencingObj2.referencesObj(referencedObj)) {
				if (referencingObjs == null) referencingObjs = new ArrayList<T>();
				referencingObjs.add(referencingObj2);
			}
		}
		return referencingObjs;
	}
	
	
	protected SCParseUser getUser() {
		return user;
	}
	
	
	public void setUser(SCParseUser user) {
		this.user = user;
	}
	
	/**
	 * Null-safe, unlike callDataListenersWithUpdateKey and loadAndFetch, which need user to be
	 * set.
	 */
	protected UserData getUserData() {
		return (user != null ? user.getUserData() : null);
	}

	
	public boolean hasNonTrivialData() {
		return loadedObjects.size() > 0;
	}
	
	
	public boolean hasSortField() {
		// Decided from the first loaded object only, so an empty list reports false even when the
		// class supports sort orders.
		if (loadedObjects.size() > 0) {
			T first = loadedObjects.get(0);
			return (first.hasSortOrderField());
		}
		return false;
	}

	
	/**
	 * Subclasses return false to skip both the user filter in queries and setUser on added
	 * objects.
	 */
	public boolean hasUserField() {
		return true;
	}
	
	
	public void insertLoadedObject(T obj, int atIndex, final SaveCallback saveCallback) {
		// Inserts only for 0 <= atIndex < size. Any other index, including atIndex == size,
		// appends through addLoadedObject instead.
		if (atIndex >= 0  &&  atIndex < loadedObjects.size()) {
			loadedObjects.add(atIndex, obj);
			if (hasUserField()) {
				obj.setUser(user);
			}
			if (hasSortField()) {
				// After an insert, sort orders across the whole list may need renumbering. When
				// they change, the whole list is pinned and saved once the new object persists,
				// without waiting for that save to finish.
				boolean reconciled = SortedObjectArray.reconcileObjectOrderInArray(loadedObjects);
				final boolean reconciled2 = reconciled;
				obj.persistForUserData(new SaveCallback() {
					@Override public void done(ParseException e) {
						if (reconciled2) {
							pinAndSaveAll(loadedObjects, null);
						}
						saveCallback.done(e);
					}
				});
			} else {
				obj.persistForUserData(saveCallback);
			}
		} else {
			addLoadedObject(obj, saveCallback);
		}
	}
	

	
	//
	// addLoadedObject :  Add object to the data array and Parse data store
	//
	public void addLoadedObject(T obj, SaveCallback saveCallback) {
		addToLoadedObjectsArray(obj);
		if (hasSortField()) {
			// The object has already been appended, so with 3 objects already present the size is
			// 4 and the new sort order is 5.
			obj.setSortOrder(loadedObjects.size() + 1);
		}
		if (hasUserField()) {
			obj.setUser(user);
		}
		obj.persistForUserData(saveCallback);
	}
	
	
	/**
	 * Each object is appended and prepared before the batch pin and save, and its aux data is
	 * persisted only after that. The completion always reports null, so pin or save errors are not
	 * forwarded.
	 */
	public void addLoadedObjects(final ArrayList<T> objects, final SaveCallback saveCallback) {
		for (T obj : objects) {
			addToLoadedObjectsArray(obj);
			obj.prepareAuxToPersistForUserData(null);
		}
		pinAndSaveAll(objects, new SaveCallback() {
			@Override public void done(ParseException e) {
				for (SCParseObject obj : objects) {
					obj.persistAuxForUserData(null);
				}
				if (saveCallback != null) {
					saveCallback.done(null);
				}
			}
		});
	}
	
	
	protected void addToLoadedObjectsArray(T obj) {
		loadedObjects.add(obj);
	}
	

	/**
	 * Needs user to be set. Listeners registered under this class's update key are told that the
	 * list changed.
	 */
	protected void callDataListenersWithUpdateKey() {
		user.getUserData().callDataListenersForKey(UserData.getDataUpdateKeyForClass(getSCParseObjectClass()));
	}

	
	protected void callDataListenersWithCompleteKey() {
		user.getUserData().callDataListenersForKey(UserData.getDataCompleteKeyForClass(getSCParseObjectClass()));
	}

	
	public void installLoadedObjects(List<T> objects) {
		// Skipping the copy when the caller passes loadedObjects itself is required: clearing
		// first would empty the source list and then add nothing back.
		if (objects != loadedObjects) {
			loadedObjects.clear();
			loadedObjects.addAll(objects);
		}
		// The list is sorted before finalizing, so listeners notified afterwards see the final
		// order.
		if (hasSortField()) {
			sortLoadedObjectsToMatchObjectOrder();
		}
		for (T obj : loadedObjects) {
			obj.finalizeForUserData();
		}
		callDataListenersWithUpdateKey();
	}
	
	
	protected void load(FindCallback<T> findCallback) {
		final boolean fetchSeparately = false;
		loadAndFetch(fetchSeparately, findCallback);
	}


	protected void loadAndFetch(final boolean fetchSeparately, final FindCallback<T> findCallback) {
		// Once the user's data is marked loaded, the in-memory list is returned at once and no
		// query runs.
		if (user.getUserData().isLoaded()) {
			findCallback.done(loadedObjects, null);
			return;
		}
		// Query the local pin for this class's objects.
		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		addSearchKeysToQuery(query);
		if (!fetchSeparately) {
			addIncludeKeysToQuery(query);
		}
		// Reads only from this class's pin; ignoreACLs keeps access rules from hiding pinned
		// objects.
		query.fromPin(getPinName());
		query.ignoreACLs();
		
		findPagedObjects(query, new FindCallback<T>() {
    		@Override
    		public void done(final List<T> objects, ParseException eFind) {
        		boolean complete = true;
        		if (eFind == null  &&  objects != null) {
        			for (T obj : objects) {
          				// Objects found in the pin are flagged alreadyPinned.
          				obj.alreadyPinned = true;
         			}
        			// On the separate-fetch path each found object is re-read one at a time, and
        			// the caller receives that refetched list in place of the query results.
        			if (fetchSeparately  &&  objects.size() > 0) {
        				complete = false;
        				handleSuccessOrFailure("loadAndFetch: findPagedObjects with separateFetch", null);
        				fetchFromLDSAllSC(objects, new FindCallback<T>() {
   	    					@Override
   	    					public void done(List<T> objectsFetched, ParseException eFetch) {
   	    						findCallback.done(objectsFetched, eFetch);
   	    					}
        				});
        			}
        		}
        		if (complete) {
        			// A CACHE_MISS on the batch path, where include keys were added, triggers
        			// exactly one retry with separate fetches and no include keys. A CACHE_MISS on
        			// the retry is passed on, so the retry cannot loop.
        			if (!fetchSeparately  &&  eFind != null  &&  eFind.getCode() == ParseException.CACHE_MISS) {
        				// Retry, fetching each object separately
        				loadAndFetch(true, findCallback);
        			} else {
        				findCallback.done(objects, eFind);
        			}
        		}
    		}
    	});
	}
	

	//
	// removeLoadedObject :  Remove object from the data array and Parse data store
	//
	protected boolean removeFromLoadedObjectsArray(T obj) {
		// Removal goes by equals and returns false when the object is not in the list.
		return loadedObjects.remove(obj);
	}
	
	
	public void removeLoadedObject(final T obj, final DeleteCallback deleteCallback) {
		removeLoadedObjectForce(obj, deleteCallback);
	}
	

	/**
	 * A non-empty msg acts as a refusal: the callback gets an OTHER_CAUSE exception reading
	 * "title: msg" and nothing is deleted. A null or empty msg deletes at once.
	 */
	protected void removeLoadedObjectWarnOrForce(T obj, String title, String msg, final DeleteCallback deleteCallback) {
		if (msg != null  &&  msg.length() > 0) {
			if (deleteCallback != null) {
				deleteCallback.done(new ParseException(ParseException.OTHER_CAUSE, title + ": " + msg));
			}
		} else {
			removeLoadedObjectForce(obj, deleteCallback);
		}
	}
	
	
	protected void removeLoadedObjectForce(final T obj, final DeleteCallback deleteCallback) {
		obj.deleteFromUserData(new DeleteCallback() {
    		@Override
    		public void done(ParseException e) {
				// The list and the sort orders change only after a successful delete, so a failed
				// delete leaves the array as it was.
				if (e == null) {
					removeFromLoadedObjectsArray(obj);
					reconcileObjectOrder();
				}
				if (deleteCallback != null) {
					deleteCallback.done(e);
				}
			}
   		});
	}
	
	
	public void removeLoadedObjects(final ArrayList<T> objects, final DeleteCallback deleteCallback) {
		// A null list counts as success with nothing deleted.
		if (objects == null) {
			if (deleteCallback != null) {
				deleteCallback.done(null);
			}
			return;
		} else {
			for (T obj : objects) {
				obj.deleteAuxFromUserData(null);
			}
			deleteAllSC(objects, new DeleteCallback() {
	    		@Override
	    		public void done(ParseException e) {
	    			// Objects leave the array and orders are reconciled whatever the delete
	    			// outcome, and the error is then passed to the caller.
	    			for (T obj : objects) {
	    				removeFromLoadedObjectsArray(obj);
	    			}
					reconcileObjectOrder();
					if (deleteCallback != null) {
						deleteCallback.done(e);
					}
				}
			});
		}
	}
	
	
	public boolean reconcileObjectOrder() {
		// When sort orders had to be renumbered, the whole list is pinned and saved with no
		// completion callback.
		boolean reconciled = SortedObjectArray.reconcileObjectOrderInArray(loadedObjects);
		if (reconciled) {
			pinAndSaveAll(loadedObjects, null);
		}
		return reconciled;
	}
	

	public boolean moveLoadedObject(int src, int dest) {
		return moveObjectInArray(src, dest, loadedObjects);
	}
	
	public boolean moveObjectInArray(int src, int dest, ArrayList<T> objects) {
		// Persists the list only when the move actually changed the order.
		boolean reordered = SortedObjectArray.moveObjectInArray(src, dest, objects);
		if (reordered) {
			pinAndSaveAll(objects, null);
		}
		return reordered;
	}
	
	
	public void refreshLoadedObjects() {
		
	}


	protected void pinAndMarkAll(ArrayList<T> objects, final SaveCallback saveCallback) {
		if (objects == null) {
			if (saveCallback != null) {
				saveCallback.done(null);
			}
			return;
		} else {
			// The pin works on a shallow copy, so later changes to the caller's list do not affect
			// the objects being pinned. Pin errors are only logged: every object is still flagged
			// alreadyPinned and the callback gets null.
			final ArrayList<T> objectsCopy = (ArrayList<T>) objects.clone();
			SCParseObject.pinAllInBackground(getPinName(), objectsCopy, new SaveCallback() {
	    		@Override
	    		public void done(ParseException e) {
	    			handleFailure("pinAndMarkAll : pinAllInBackground", e);
	    			for (T obj : objectsCopy) {
	    				obj.alreadyPinned = true;
	    			}
	    			if (saveCallback != null) {
	    				saveCallback.done(null);
	    			}
				}
			});
		}
	}
	

	public void pinAndSaveAll(final ArrayList<T> objects, final SaveCallback saveCallback) {
		// The server save runs after the pin callback even if the pin failed, because that error
		// is not passed on.
		SaveCallback saveCallback2 = new SaveCallback() {
    		@Override
    		public void done(ParseException e) {
				saveAllSC(objects, saveCallback);
			}
		};
		pinAndMarkAll(objects, saveCallback2);
	}
	
	

	//
	// saveAllSC : called to sync with server.  For individual and sequential updates, call persistForUserData
	//
	public void saveAllSC(ArrayList<T> objects, final SaveCallback saveCallback) {
		// Null or empty lists, or syncing turned off globally, finish at once with success. The
		// static cancellation flag is not checked here.
		if (objects == null  ||  objects.size() == 0  ||  SCParse.inst().dontSyncDataWithServer()) {
			if (saveCallback != null) {
				saveCallback.done(null);
			}
			return;
		} else {
			final ArrayList<T> objectsCopy = (ArrayList<T>) objects.clone();
			SCParseObject.saveAllInBackground(objectsCopy, new SaveCallback() {
	    		@Override
	    		public void done(ParseException e) {
	    			handleSuccessOrFailure("SaveAllSC: saveAllInBackground", e);
	    			if (e != null) {
	    				// OBJECT_NOT_FOUND or an error that SCParse treats as covering several
	    				// objects leads to per-object saves of only dirty or local-only objects.
	    				// Any other error goes straight to the callback.
	    				if (e.getCode() == ParseException.OBJECT_NOT_FOUND  ||  
	    					SCParse.inst().errorRepresentsMultiple(e)) {
	    					// Batch save failed. Let's try each separately
	    					ArrayList<T> changedObjs = new ArrayList<T>();
	    					for (T obj : objectsCopy) {
	    						if ((obj.isDirty() || obj.isLocalOnly())) {
	    							changedObjs.add(obj);;
	    						}
	    					}
	    					saveIndexedSC(0, changedObjs, saveCallback);
	    				} else if (saveCallback != null) {
	    					saveCallback.done(e);
						}
					} else if (saveCallback != null) {
						saveCallback.done(null);
					}
				}
			});
		}
	}
	
	
	public void saveIndexedSC(final int idx, final ArrayList<T> objects, final SaveCallback saveCallback) {
		// Ends the chain with success once idx passes the end, or as soon as global syncing is
		// turned off partway through.
		if (idx >= objects.size()  ||  idx < 0  ||  SCParse.inst().dontSyncDataWithServer()) {
			if (saveCallback != null) {
				saveCallback.done(null);
			}
			return;
		} else {
			T obj = objects.get(idx);
			final int idx2 = idx;
			obj.pinAndSave(new SaveCallback() {
	    		@Override
	    		public void done(ParseException e) {
	    			boolean callCompletion = true;
	    			// The chain moves on unless the error is one that stops syncing. Example with
	    			// 2 objects and a non-stopping error on the first: idx 1 is saved, then idx 2
	    			// ends with done(null), so the error is not reported.
	    			if (idx2+1 <= objects.size()  &&  !SCParse.inst().errorShouldStopSyncWithServer(e)) {
	    				saveIndexedSC(idx2+1, objects, saveCallback);
	    				callCompletion = false;
	    			}
	    			if (callCompletion) {
	    				if (saveCallback != null) {
	    					saveCallback.done(e);
	    				}
	    			}
				}
			});
		}
	}

	
	//
	// deleteAllSC : called to sync with server.  For individual and sequential updates, call unpinAndDelete
	//
	public void deleteAllSC(ArrayList<T> objects, final DeleteCallback deleteCallback) {
		if (SCParse.inst().dontSyncDataWithServer()) {
			if (deleteCallback != null) {
				deleteCallback.done(null);
			}
			return;
		} else {
			// Deletion is sent as a batch save of the objects after prepareForDeletion, and they
			// are unpinned only once that save succeeds. The success path reports null even if
			// unpinning failed.
			for (T obj : objects) {
				obj.prepareForDeletion();
			}
			final ArrayList<T> objectsCopy = (ArrayList<T>) objects.clone();
			SCParseObject.saveAllInBackground(objectsCopy, new SaveCallback() {
	    		@Override
	    		public void done(ParseException e) {
					handleSuccessOrFailure("deleteAllSC : saveAllInBackground", e);
					if (e == null) {
						SCParseObject.unpinAllInBackground(objectsCopy, new DeleteCallback() {
							@Override
							public void done(ParseException ePin) {
								handleFailure("deleteAllSC : unpinAllInBackground", ePin);
								if (deleteCallback != null) {
									deleteCallback.done(null);
								}
							}
						});
					} else {
						// OBJECT_NOT_FOUND, SCRIPT_ERROR, VALIDATION_ERROR or an error covering
						// several objects falls through to per-object deletes. Any other error is
						// returned at once.
						switch (e.getCode()) {
						case ParseException.OBJECT_NOT_FOUND:
						case ParseException.SCRIPT_ERROR:
						case ParseException.VALIDATION_ERROR:
							break;
						default:
							if (!SCParse.inst().errorRepresentsMultiple(e)) {
								// Batch save failed for another reason
								if (deleteCallback != null) {
									deleteCallback.done(e);
								}
								return;
							}
						}
						// Batch save failed.  Individually attempt to delete each
						deleteIndexedSC(0, objectsCopy, deleteCallback);
					}
				}
			});
		}
	}

	
	private void deleteIndexedSC(final int idx, final List<T> objects, final DeleteCallback deleteCallback) {
		// Each object is unpinned and deleted in turn; its error is ignored and the chain always
		// moves on, ending with done(null).
		if (idx >= objects.size()  ||  idx < 0  ||  SCParse.inst().dontSyncDataWithServer()) {
			if (deleteCallback != null) {
				deleteCallback.done(null);
			}
			return;
		} else {
			T obj = objects.get(idx);
			final int idx2 = idx;
			obj.unpinAndDelete(new DeleteCallback() {
	    		@Override
	    		public void done(ParseException e) {
					deleteIndexedSC(idx2+1, objects, deleteCallback);
				}
			});
		}
	}

	
	public void fetchAllSC(ArrayList<T> objects, final FindCallback findCallback) {
		// With syncing off globally, the input list is returned unchanged and no error is
		// reported.
		if (SCParse.inst().dontSyncDataWithServer()) {
			if (findCallback != null) {
				findCallback.done(objects, null);
			}
			return;
		} else {
			final ArrayList<T> objectsCopy = (ArrayList<T>) objects.clone();
			SCParseObject.fetchAllInBackground(objectsCopy, new FindCallback<T>() {
	    		@Override
	    		public void done(List<T> objectsFetched, final ParseException eAll) {			
					// Success, or an error other than OBJECT_NOT_FOUND or a several-object error,
					// is forwarded as is. Otherwise each object is fetched separately.
					if (eAll == null  ||  
						(eAll.getCode() != ParseException.OBJECT_NOT_FOUND &&
					     !SCParse.inst().errorRepresentsMultiple(eAll))) {
						handleFailure("fetchAllSC: fetchAllInBackground", eAll);
						if (findCallback != null) {
							findCallback.done(objectsFetched, eAll);
						}
					} else {
						// Batch fetch failed.  Try each separately
						final ArrayList<T> objectsFetchedCopy = new ArrayList<T>();
						fetchIndexedSC(0, objectsCopy, objectsFetchedCopy, new FindCallback<T>() {
							@Override
							public void done(List<T> objectsRefetched, ParseException eIndividual) {
								if (findCallback != null) {
									// The refetched list is delivered together with the original
									// batch error eAll, not with the per-object error.
									findCallback.done(objectsRefetched, eAll);
								}
							}
						});
					}
				}
			});
		}
	}

	
	private void fetchIndexedSC(final int idx, final ArrayList<T> fromObjects, final ArrayList<T> toObjects, final FindCallback findCallback) {
		// The output keeps one entry per input: either the refetched object or, when none came
		// back, the original.
		if (idx >= fromObjects.size()  ||  idx < 0) {
			if (findCallback != null) {
				findCallback.done(toObjects, null);
			}
			return;
		} else {
			T obj = fromObjects.get(idx);
			final int idx2 = idx;
			if (SCParse.inst().dontSyncDataWithServer()) {
				toObjects.add(obj);
				fetchIndexedSC(idx2+1, fromObjects, toObjects, findCallback);
			} else {
				obj.fetchInBackground(new GetCallback<T>() {
					@Override
					public void done(T objectRefetched, ParseException eIndividual) {
						handleFailure("fetchIndexedSCParseObjects : " + toLogName() + " fetchInBackground", eIndividual);
						// A stopping error ends the chain after appending all remaining originals.
						// Example with 4 objects and a stop at idx 2: the output holds fetched 0
						// and 1 plus originals 2 and 3.
						if (SCParse.inst().errorShouldStopSyncWithServer(eIndividual)) {
							for (int i = idx2; i < fromObjects.size(); i++) {
								toObjects.add(fromObjects.get(i));
							}
							if (findCallback != null) {
								findCallback.done(toObjects, eIndividual);
							}
						} else {
							if (objectRefetched != null) {
								toObjects.add(objectRefetched);
							} else {
								toObjects.add(fromObjects.get(idx2));
							}
							fetchIndexedSC(idx2+1, fromObjects, toObjects, findCallback);
						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Reads each object again through fetchFromLocalDatastoreInBackground, one at a time. Objects
	 * that come back null are dropped, so the result can be shorter than the input; errors are
	 * only logged and the callback gets null.
	 */
	public void fetchFromLDSAllSC(List<T> objects, FindCallback findCallback) {
		ArrayList<T> toObjects = new ArrayList<T>();
		fetchFromLDSIndexedSC(0, objects, toObjects, findCallback);
	}
	
	
	private void fetchFromLDSIndexedSC(final int idx, final List<T> fromObjects, final ArrayList<T> toObjects, final FindCallback findCallback) {
		if (idx >= fromObjects.size()  ||  idx < 0) {
			if (findCallback != null) {
				findCallback.done(toObjects, null);
			}
			return;
		} else {
			T obj = fromObjects.get(idx);
			final int idx2 = idx;
			obj.fetchFromLocalDatastoreInBackground(new GetCallback<T>() {
				@Override
				public void done(T objectRefetched, ParseException e) {
					handleFailure("fetchFromLDSIndexedSC : " + toLogName() + " fetchFromLocalDatastoreInBackground", e);
					if (objectRefetched != null) {
						toObjects.add(objectRefetched);
					} 
					fetchFromLDSIndexedSC(idx2+1, fromObjects, toObjects, findCallback);
				}
			});
		}
	}
	
	
	public void unload() {
		// Clearing lastUpdatedAt makes the next download request all of the user's objects.
		// Listeners are notified only when there was something to clear.
		lastUpdatedAt = null;
		if (loadedObjects.size() > 0) {
			loadedObjects.clear();
			callDataListenersWithUpdateKey();
		}
	}
	
	
	public boolean sortLoadedObjectsToMatchObjectOrder() {
		// Reorders the list to match the stored sort orders and persists it only when the order
		// changed.
		boolean reordered = SortedObjectArray.sortArrayToMatchObjectOrder(loadedObjects);
		if (reordered) {
			pinAndSaveAll(loadedObjects, null);
		}
		return reordered;
	}
	
	
	//
	// setDataSyncCancelledFromError - cancels further syncing when the error should stop syncing with the server
	//
	public void setDataSyncCancelledFromError(ParseException e) {
		// Only errors that should stop syncing set the shared flag; null and other errors leave it
		// as it is.
		if (SCParse.inst().errorShouldStopSyncWithServer(e)) {
			dataSyncCancelled = true;
		}
	}
	
	

	//
	// syncDeletionsToServer
	//
	public void syncDeletionsToServer(final DeleteCallback deleteCallback) {
		// Returns at once when automatic sync is blocked. deleteCallback must not be null, since
		// it is called without a check.
		if (dontAutoSyncDataWithServer()) {
			deleteCallback.done(null);
			return;
		}
		dataSyncing = true;
		// Query the local pin for objects marked as deleted.
		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		query.fromPin(getPinName());
		// Filters on this manager's user field, unlike addSearchKeysToQuery, which uses the
		// current user, and looks only for objects whose deleted key is true.
		query.whereEqualTo(SCParseObject.KEY_USER, user);
		query.whereEqualTo(SCParseObject.KEY_DELETED, true);
		query.ignoreACLs();
		findPagedObjects(query, new FindCallback<T>() {
    		@Override
			public void done(List<T> objects, ParseException eFind) {		
    			// The find error is not passed on. Fetch errors are logged and may cancel further
    			// syncing.
    			SCParseObject.fetchAllIfNeededInBackground(objects, new FindCallback<T>() {
    	    		@Override
    				public void done(List<T> objects, ParseException eFetch) {
    					handleFailure("syncDeletionsToServer: fetchAllIfNeededInBackground", eFetch);
    					setDataSyncCancelledFromError(eFetch);
						final ArrayList<T> dirtyObjects = new ArrayList<T>();
						for (int i = 0; objects != null && i < objects.size(); i++) {
							T object = objects.get(i);
							// Only objects that are dirty and marked deleted are sent; deletions
							// that are not dirty are skipped.
							if (object.isDirty()  &&  object.getDeleted()) {
	    						dirtyObjects.add(object);
    						}
    					}
						if (dirtyObjects.size() > 0) {
    						deleteAllSC(dirtyObjects, new DeleteCallback() {
	    			    		@Override
	    			    		public void done(ParseException eDelete) {
	    			    			handleSuccessOrFailure("syncDeletionsToServer, " + dirtyObjects.size() + " deletions synced", eDelete);
	    			    			setDataSyncCancelledFromError(eDelete);
	    			    			// dataSyncing is cleared on both branches before the callback
	    			    			// runs, so the flag is false by the time the caller resumes.
	    			    			dataSyncing = false;
	    							deleteCallback.done(eDelete);
   								}
    						});
    					} else {							
							dataSyncing = false;
		    				deleteCallback.done(eFetch);
   						}
	    			}
    			});
    		}
    	});
	}

	
	//
	// syncObjectsToAndFromServer : iterate objects, saving new and dirty ones to the server, then optionally
	//        pull changed objects from the server.
	// 
	public void syncObjectsToAndFromServer(final List<T> objects, final boolean init, final boolean serverSync, final SCDataSyncCallback<T> syncCallback) {
		// init clears lastUpdatedAt so the download stage fetches everything. syncCallback must
		// not be null.
		if (dontAutoSyncDataWithServer()) {
			syncCallback.done(objects, 0, 0, lastUpdatedAt, null);
			return;
		}
		// Collect new and dirty objects to upload, and remember update dates of clean objects
		if (init) {
			lastUpdatedAt = null;
		}
		dataSyncing = true;
		final ArrayList<T> unsavedObjs = new ArrayList<T>();
		int updateObjs = 0;
		final HashMap<String, Date> fetchedObjects = new HashMap<String, Date>();
		if (objects != null) {
			for (T object : objects) {
				// Deleted objects are skipped, since syncDeletionsToServer handles them.
				// Local-only objects count as new, and dirty ones count as updates.
				if (object.getDeleted()) {
					continue;
				}
				if (object.isLocalOnly()) {
					unsavedObjs.add(object);
				} else if (object.isDirty()) {
					unsavedObjs.add(object);
					updateObjs++;
				} else {
					// Clean objects that are newer than lastUpdatedAt have their server date
					// recorded by objectId, so the download stage can recognise unchanged copies.
					if (serverSync  &&  object.getUpdatedAt() != null) {
						if (lastUpdatedAt == null  ||  object.getUpdatedAt().after(lastUpdatedAt)) {
							Date updateDate = object.getUpdatedAt();
							// Date is mutable, so a clone is stored to keep later changes to the
							// object's date out of the map.
							fetchedObjects.put(object.getObjectId(), (Date) updateDate.clone());
						}
					}
				}
			}
		}
		// Example: 2 local-only and 3 dirty objects give 5 unsaved, 3 updates, so newObjs is 2.
		int newObjs = unsavedObjs.size() - updateObjs;
		if (unsavedObjs.size() > 0) {
			SCParseLog.d("SCParse/.....DATA", "synchronizeObjects: " + newObjs + " new, " + updateObjs + " modified " + toLogName() + " objects uploading");
		}
		final boolean serverSync2 = serverSync;
		final List<T> objects2 = objects;
		final SCDataSyncCallback<T> syncCallback2 = syncCallback;
		pinAndSaveAll(unsavedObjs, new SaveCallback() {
    		@Override
    		public void done(ParseException e) {
				// A stopping error cancels syncing and ends with zero counts. Other save errors
				// still let the download stage run.
				if (SCParse.inst().errorShouldStopSyncWithServer(e)) {
					setDataSyncCancelledFromError(e);
					dataSyncing = false;
					syncCallback.done(objects2, 0, 0, lastUpdatedAt, e);
				} else {
					if (!serverSync2) {
						dataSyncing = false;
						syncCallback2.done(objects2, 0, 0, lastUpdatedAt, e);										
					} else {
						// Objects that were just saved get their new server dates recorded, so the
						// download stage does not count this client's own uploads as server
						// changes.
						for (T obj : unsavedObjs) {
							if (obj.getUpdatedAt() != null  &&  (lastUpdatedAt == null  ||  obj.getUpdatedAt().after(lastUpdatedAt))) {
								Date updateDate = obj.getUpdatedAt();
								fetchedObjects.put(obj.getObjectId(), (Date) updateDate.clone());
							}
						}
						syncObjectsFromServer(fetchedObjects, objects2, syncCallback2);
					}
				}
			}
		});
	}

	
	/**
	 * Queries the server, not the pin, for this user's objects, including deleted ones, and limits
	 * the query by updatedAt only when an earlier sync set lastUpdatedAt.
	 */
	public void syncObjectsFromServer(final HashMap<String, Date> fetchedObjects, final List<T> objects, final SCDataSyncCallback syncCallback) {
		if (dontAutoSyncDataWithServer()) {
			dataSyncing = false;
			syncCallback.done(objects, 0, 0, lastUpdatedAt, null);
			return;
		}
		// Query the server for objects updated since the last sync.
		ParseQuery query = ParseQuery.getQuery(getParseClassName());
		query.include(SCParseObject.KEY_DELETED);
		query.whereEqualTo(SCParseObject.KEY_USER, user);
		if (lastUpdatedAt != null) {
			// Prior lastUpdatedAt was from server updatedAt
			query.whereGreaterThan("updatedAt", lastUpdatedAt);
		}
		findPagedObjects(query, new FindCallback<T>() {
    		@Override
			public void done(List<T> objectsNew, ParseException eFind) {		
				final Date lastOldUpdatedAtDate = lastUpdatedAt;
				// No results, or an error that stops syncing, ends the sync with the input list,
				// zero counts and the old date. A non-stopping error that still came with objects
				// carries on.
				if (objectsNew == null || objectsNew.size() == 0 || SCParse.inst().errorShouldStopSyncWithServer(eFind)) {
					setDataSyncCancelledFromError(eFind);
					dataSyncing = false;
					syncCallback.done(objects, 0, 0, lastOldUpdatedAtDate, eFind);
				} else {
					Date newUpdatedDate = lastUpdatedAt;
					final ArrayList<T> deleted = new ArrayList<T>(); 
					final ArrayList<T> modified = new ArrayList<T>();
					int numNewObjects = 0;
					int numModifiedObjects = 0;
					for (T obj : objectsNew) {
						if (obj.getDeleted()) {
							deleted.add(obj);
						} else {
							// contains uses equals. An object missing from the caller's list
							// counts as new, and one already present counts as modified only when
							// it is newer.
							if (objects == null  ||  !objects.contains(obj)) {
								modified.add(obj);
								numNewObjects++;
							} else {
								if (lastUpdatedAt == null ||
									(obj.getUpdatedAt() != null  &&  obj.getUpdatedAt().after(lastUpdatedAt))) {
									// Don't modify objects that were just saved
									Date fetchUpdatedAt = fetchedObjects.get(obj.getObjectId());
									// A matching recorded date means the local copy already holds
									// this version and the object is skipped. Example: saved here
									// with date X and returned with X, it is skipped; returned
									// with a later Y, it is modified.
									if (fetchUpdatedAt == null  ||  !obj.getUpdatedAt().equals(fetchUpdatedAt)) {
										modified.add(obj);
										numModifiedObjects++;
									}
								}
							} 
						}
						// Deleted objects do not move the date forward. With lastUpdatedAt T1 and
						// live results at T2 and T3, lastUpdatedAt becomes T3.
						if (!obj.getDeleted()  &&  obj.getUpdatedAt() != null) {
							if (newUpdatedDate == null  ||  obj.getUpdatedAt().after(newUpdatedDate)) {
								newUpdatedDate = (Date) obj.getUpdatedAt().clone();
							}									
						}
					}
					// Remember the latest server update date
					lastUpdatedAt = newUpdatedDate;
					final int finalNumNewObjects = numNewObjects;
					final int finalNumModifiedObjects = numModifiedObjects;
					// Modified objects are fetched from the server, the deleted ones are unpinned,
					// and the modified ones are pinned before the merged list is built.
					fetchAllSC(modified, new FindCallback<T>() {
		    			@Override
						public void done(List<T> objectsFetched, final ParseException eFetch) {		
		    				setDataSyncCancelledFromError(eFetch);
		   					SCParseObject.unpinAllInBackground(deleted, new DeleteCallback() {
								@Override 
								public void done(ParseException eUnpin) {
									handleFailure("syncObjectsFromServer: unpinAllInBackground ", eUnpin);
									pinAndMarkAll(modified, new SaveCallback() {
						    			@Override
						    			public void done(ParseException ePin) {
											// A non-null objects list must be an ArrayList because
											// of this cast. The merge starts from a copy of the
											// caller's list, so that list itself is not changed.
											ArrayList<T> objComplete = (objects != null ? (ArrayList<T>) ((ArrayList<T>) objects).clone() : new ArrayList<T>());
											// Note that modified and deleted objects must be filtered
											for (T obj : deleted) {
												objComplete.remove(obj);
											}
											for (T obj : modified) {
												// Modified objects already in the list keep their
												// current place. Only objects that are missing and
												// not deleted are appended.
												if (!objComplete.contains(obj) && !obj.getDeleted()) {
													objComplete.add(obj);
												}
											}
											dataSyncing = false;
											syncCallback.done(objComplete, finalNumNewObjects, finalNumModifiedObjects, lastUpdatedAt, eFetch);
					    				}
									});
								}
			    			});
		    			}
		    		});									
					}
			}
    	});
	}


	@Override
	public String toLogName() {
		// Used as the prefix of every log tag that this manager writes.
		return getParseClassName() + "ArrayMgr";
	}
	
	
	/**
	 * Both logging helpers pass their messages to SCParse under the "SCParse/DATA SYNC" category,
	 * with the tag prefixed by toLogName.
	 */
	public void handleFailure(String tag, ParseException e) {
		SCParse.inst().errorHandleFailure("SCParse/DATA SYNC", toLogName() + ": " + tag, e);
	}
	

	public void handleSuccessOrFailure(String tag, ParseException e) {
		SCParse.inst().errorHandleSuccessOrFailure("SCParse/DATA SYNC", toLogName() + ": " + tag, e);
	}
	
}
