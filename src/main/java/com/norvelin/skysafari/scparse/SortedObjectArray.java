/*
 * Keeps each item's stored sortOrder in step with its position in a list, for lists holding parse
 * objects or plain maps. Moves and sorts first rearrange the list, and then
 * reconcileObjectOrderInArray sets every element's order to its index.
 */
package com.norvelin.skysafari.scparse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

// SortedObjectArray: helper class that keeps the "sortOrder" int of each object in an array
// in step with the object's position in that array

class SortedObjectArray {

    public static final String KEY_SORTORDER = "sortOrder";

    private static final int NOT_SORTABLE = -1;

    /**
     * Example: moving index 0 to 2 in [A, B, C] removes A to give [B, C], then inserts it at 2 to
     * give [B, C, A], after which the orders become 0, 1, 2. Returns whether any order changed. A
     * toIndex at or past the size is rejected because the removal shrinks the list first.
     */
    public static boolean moveObjectInArray(int fromIndex, int toIndex, ArrayList theArray) {
        if (theArray == null) {
            return false;
        }
        if (toIndex >= theArray.size()) {
            return false;
        }
        Object theObject = theArray.get(fromIndex);
        if (theObject == null) {
            return false;
        }
        try {
            theArray.remove(fromIndex);
            theArray.add(toIndex, theObject);
        } catch (Exception anException) {
            anException.printStackTrace();
            return false;
        }
        return reconcileObjectOrderInArray(theArray);
    }   //--*

    public static boolean reconcileObjectOrderInArray(ArrayList theArray) {

        if (theArray == null) {
            return false;
        }
        int i;
        boolean didAdjust = false;

        // Elements reporting NOT_SORTABLE never equal their index, so they count as adjusted on
        // every pass, although setSortOrderForMap leaves them as they are.
        for (i = 0; i < theArray.size(); i++) {
            try {
                Object theObject = theArray.get(i);
                if (getSortOrderForMap(theObject) != i) {
                    try {
                        setSortOrderForMap(theObject, i);
                    } catch (ClassCastException e) {
                    }
                    didAdjust = true;
                }
            } catch (ClassCastException e) {
            }
        }

        return didAdjust;
    }   //--*

    /**
     * Sorts ascending by stored order. Collections.sort is stable, so for A, B, C with orders [3,
     * 0, 0] the result is B, C, A, which is then renumbered 0, 1, 2. Lists of zero or one element
     * return true untouched.
     */
    public static boolean sortArrayToMatchObjectOrder(ArrayList theArray) {
        if (theArray == null) {
            return false;
        }
        if (theArray.size() <= 1) {
            return true;
        }

        Collections.sort(theArray, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return getSortOrderForMap(lhs) - getSortOrderForMap(rhs);
            }
        });

        return reconcileObjectOrderInArray(theArray);
    }   //--*

    /**
     * A map without sortOrder gives 0, as does an unparsable string; "7" gives 7, and numbers are
     * truncated, so 2.9 gives 2. Parse objects without the field, and any other type, give
     * NOT_SORTABLE.
     */
    static int getSortOrderForMap(Object theMap) {
        try {
            if (theMap instanceof SCParseObject) {
                if (((SCParseObject) theMap).hasSortOrderField()) {
                    return ((SCParseObject) theMap).getSortOrder();
                } else {
                    return NOT_SORTABLE;
                }
            } else if (theMap instanceof Map) {
                Object sortOrderObj = ((Map) theMap).get(KEY_SORTORDER);
                if (sortOrderObj == null) {
                    return 0;
                } else if (sortOrderObj instanceof String) {
                    return Integer.parseInt((String) sortOrderObj);
                } else if (sortOrderObj instanceof Number) {
                    return ((Number) sortOrderObj).intValue();
                }

            }
            return NOT_SORTABLE;
        } catch (ClassCastException e) {
            return NOT_SORTABLE;
        } catch (NumberFormatException e) {
            return 0;
        }
    }   //--*

    /**
     * Parse objects without the field, and values that are neither parse objects nor maps, are
     * left unchanged.
     */
    static void setSortOrderForMap(Object theMap, int sortOrder) {
        try {
            if (theMap instanceof SCParseObject) {
                if (((SCParseObject) theMap).hasSortOrderField()) {
                    ((SCParseObject) theMap).setSortOrder(sortOrder);
                }
            } else if (theMap instanceof Map) {
                ((Map) theMap).put(KEY_SORTORDER, sortOrder);
            }
        } catch (ClassCastException e) {
        }
    }   //--*

}   //--CLASS
