/*
 * Holds one list row: a title, an integer type code and a URL that may go unused. In the shown
 * code, SECTION_ENTRY rows render as non-clickable headings and every other type renders as a
 * clickable item.
 */
package com.norvelin.skysafari;

public class ListEntry {
    public String title;
    public int type;
    public String urlStr;

    public static int ITEM_ENTRY = 1;
    public static int SECTION_ENTRY = 2;
    public static int BASIC_CONCEPTS_ENTRY = 3;
    public static int LINKS_ENTRY = 4;
    public static int SETTINGS_ENTRY = 5;
    public static int NIGHT_SKY_NETWORK_ENTRY = 6;
    public static int EMAIL_LOG_FILE_ENTRY = 7;
    public static int RATE_ON_GOOGLE_PLAY_ENTRY = 8;
    public static int JOIN_EMAIL_LIST_ENTRY = 9;
    public static int PLUS_ONE_ENTRY = 10;
    public static int COMMUNITY_FORUMS_ENTRY = 11;
    public static int SELECTION_ENTRY = 12;
    public static int OBSERVE_ENTRY = 13;

    public ListEntry(String newTitle, int newType, String newUrlStr) {
        title = newTitle;
        type = newType;
        urlStr = newUrlStr;
    }
}
