package com.norvelin.skysafari;

/**
 * A list of sky objects as ObjectListMgr builds it and ObjectListFragment shows it. Only the first
 * count entries of skyObjectIDs belong to the list; objectTimes, when not null, holds a Julian
 * date for each of them.
 */
public class ObjectList {
    String title;
    int count;
    int sortType;
    SkyObjectID[] skyObjectIDs;
    double[] objectTimes;
    boolean indexed;
    boolean showCommonName;
    boolean isHistory;
    /** Name of the Settings method that saves a changed sort type, or null. */
    String settingsSortTypeMethodName;
}
