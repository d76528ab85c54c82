/*
 * Observing list record that carries a group flag and a parent group name, with a getter and
 * setter over each of two stored keys.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

@SuppressWarnings("UnusedDeclaration")
@ParseClassName("StaticObservingList")
public class StaticObservingList extends ObservingListBase {

    public static final String KEY_ISAGROUP = "isAGroup";
    public static final String KEY_PARENTGROUPNAME = "parentGroupName";

    /**
     * Returns false, so these lists report that they have no user field.
     */
    @Override
    public boolean hasUserField() {
        return false;
    }

    public boolean getIsAGroup() {
        return getBoolean(KEY_ISAGROUP);
    }

    public void setIsAGroup(boolean isAGroup) {
        put(KEY_ISAGROUP, isAGroup);
    }

    public String getParentGroupName() {
        return getString(KEY_PARENTGROUPNAME);
    }

    public void setParentGroupName(String parentGroupName) {
        put(KEY_PARENTGROUPNAME, parentGroupName);
    }

}
