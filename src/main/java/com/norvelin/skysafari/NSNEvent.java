package com.norvelin.skysafari;

/**
 * One row of the Night Sky Network events list: a date section heading, an event read from the
 * events feed, or the credits row. All event fields are kept as the feed's text.
 */
public class NSNEvent {
    static final int SECTION_ENTRY = 0;
    static final int ITEM_ENTRY = 1;
    static final int CREDITS_ENTRY = 2;

    int type;

    String title;
    String displayTitle;
    String description;
    String eventID;
    String eventState;
    String eventURL;
    String startDate;
    String endDate;
    String startTime;
    String endTime;
    String clubName;
    String clubShortName;
    String clubPhone;
    String locationName;
    String locationAddress;
    String locationCity;
    String locationState;
    String locationZip;
    String locationLatitude;
    String locationLongitude;
    String locationPhone;
    String locationURL;
}
