/*
 * Holds a sky object's identity (file, region and index) together with descriptive data and the
 * details of one observation, and moves them to and from a CSettings group. Identity alone decides
 * equality and hashing, so catnum, name, type and the observation fields never affect whether two
 * instances match. The static helpers put an instance into the null, Sun, Earth or Moon state, or
 * test for those states, by writing and reading the package-visible fields directly. SkyDatabase
 * reads and writes the identity part of a settings group, and this class then reads or writes the
 * observation keys in the same group.
 */
package com.norvelin.skysafari;

/*
  SkyObjectID
  Handle a SkyObjectID, which has the components file:region:index
  and also associated properties
 */
public class SkyObjectID extends CSettings  {
  //////////////////////////////////////////////////////////////////////
  //
  // BEGIN variables
  //
/////////////////////////////////////////////////////////////////

  // keys for CSettings
  public static final String SKY_OBJECT_KEY = "SkyObject";
  /**
   * Keys for the observation fields that readFromCSettings and saveToCSettings handle themselves;
   * the identity fields go through SkyDatabase instead.
   */
  private static final String SKY_OBJECT_OBSERVED_KEY = "DateObserved";
  private static final String SKY_OBJECT_COMMENT_KEY = "Comment";
  private static final String SKY_OBJECT_LOCATION_KEY = "Location";
  private static final String SKY_OBJECT_EQUIPMENT_KEY = "Equipment";
  private static final String SKY_OBJECT_SEEING_KEY = "Seeing";
  private static final String SKY_OBJECT_TRANSPARENCY_KEY = "Transparency";
  private  static final String SKY_OBJECT_DEFAULT_INDEX = "DefaultIndex";

  // The SkyObjectID itself
  long file;
  long region;
  long index;
  /**
   * catnum, name and type describe the object but are ignored by equals, hashCode,
   * skyObjectIDsEqual and isNullSkyObjectID; only isMoonSkyObjectID looks at catnum.
   */
  long catnum;
  String name;
  char type;

  /**
   * A value of 0.0 counts as unset: saveToCSettings skips the key then, and readFromCSettings
   * passes 0.0 as its fallback argument.
   */
  double jdObserved;
  String comment;                   //  comment about the observation
  String location;                  //  observation location
  String equipment;                 //  equipment used to make observation
  /**
   * Seeing and transparency are written only when greater than zero, so zero or a negative value
   * is never stored.
   */
  int seeing;                       //  quality of seeing during observation
  int transparency;                 //  level of transparency during observation
  /**
   * Unlike the other observation fields, defaultIndex is always written, even when it is 0.
   */
  int defaultIndex;                 //  default object index

  //
/////////////////////////////////////////////////////////////////
  //
  // END variables
  //
  //////////////////////////////////////////////////////////////////////

  public long getCatnum() {
    return catnum;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // BEGIN getters and setters
  //
  /////////////////////////////////////////////////////////////////
  public long getFile() {
    return file;
  }

  public long getIndex() {
    return index;
  }

  public String getName() {
    return name;
  }

  public long getRegion() {
    return region;
  }

  public char getType() {
    return type;
  }



  /////////////////////////////////////////////////////////////////
  //
  // END getters and setters
  //
  //////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////
  //
  // BEGIN STATIC methods
  //
  /////////////////////////////////////////////////////////////////
  public static boolean isNullSkyObjectID(SkyObjectID id) {
    // A null reference, or -1 in any one of file, region or index, counts as null; catnum, name
    // and type are not checked. For example, file 1, region -1, index 5 is null.
    return id == null || id.file == -1 || id.region == -1 || id.index == -1;
  }

  public static boolean isSunSkyObjectID(SkyObjectID id) {
    // Only file and index are compared, so any region or catnum with file 1 and index 0 passes; an
    // Earth id (index 3) does not.
    return id != null && id.file == 1 && id.index == 0;
  }

  public static boolean isMoonSkyObjectID(SkyObjectID id) {
    // Needs catnum 301 as well as file 1 and index 10; region is not checked, so a matching file
    // and index with any other catnum fails.
    return id != null && id.file == 1 && id.index == 10 && id.catnum == 301;
  }

  public static void setEarthSkyObjectID(SkyObjectID id) {
    if (id == null) {
      return;
    }
    id.file = 1;
    id.region = 0;
    id.index = 3;
    id.catnum = 3;
    id.name = "Earth";
    // Earth and Sun both get TYPE_PLANET, so type alone cannot tell them apart; index (3 versus 0)
    // does.
    id.type = SkyObject.TYPE_PLANET;
  }

  public static void setMoonSkyObjectID(SkyObjectID id) {
    if (id == null) {
      return;
    }
    id.file = 1;
    id.region = 0;
    id.index = 10;
    id.catnum = 301;
    id.name = "Moon";
    id.type = SkyObject.TYPE_MOON;
  }

  public static void setNullSkyObjectID(SkyObjectID id) {
    if (id == null) {
      return;
    }
    // Sets all three identity parts to -1, which is the state isNullSkyObjectID detects, and
    // clears the descriptive fields; the observation fields are left untouched.
    id.file = -1;
    id.region = -1;
    id.index = -1;
    id.catnum = 0;
    id.name = "";
    id.type = SkyObject.TYPE_UNKNOWN;
  }

  public static void setSunSkyObjectID(SkyObjectID id) {
    if (id == null) {
      return;
    }
    id.file = 1;
    id.region = 0;
    id.index = 0;
    id.catnum = 0;
    id.name = "Sun";
    id.type = SkyObject.TYPE_PLANET;
  }

  public static boolean skyObjectIDsEqual(SkyObjectID id1, SkyObjectID id2) {
    // Two null arguments give false, not true, because each side must be non-null before the three
    // identity parts are compared.
    return  id1 != null && id2 != null && id1.file == id2.file && id1.region == id2.region && id1.index == id2.index;
  }

  /////////////////////////////////////////////////////////////////
  //
  // END STATIC methods
  //
  //////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////
  //
  // BEGIN public methods
  //
  /////////////////////////////////////////////////////////////////
  public SkyObjectID() {
    // A new instance starts as the null id; its observation fields keep Java defaults (0 and null
    // strings).
    setNullSkyObjectID(this);
  }

  public SkyObjectID(long fileSet, long regionSet, long indexSet, long catnumSet,
                     String nameSet, char typeSet) {
    // Values are stored unchecked, so passing -1 for file, region or index yields an id that
    // isNullSkyObjectID reports as null.
    file = fileSet;
    region = regionSet;
    index = indexSet;
    catnum = catnumSet;
    name = nameSet;
    type = typeSet;
  }

  @Override
  public boolean equals(Object in) {
    boolean result = false;

    if (in instanceof SkyObjectID) {
      SkyObjectID skyObjectID = (SkyObjectID) in;
      // Same rule as skyObjectIDsEqual: only file, region and index are compared.
      if (file == skyObjectID.file && region == skyObjectID.region && index == skyObjectID.index) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Folds the three identity parts in order, matching equals; for file 1, region 0, index 10 it
    // gives (1+31)=32, then 32*31+0=992, then 992*31+10=30762. The int cast keeps only the low 32
    // bits of the long.
    long hash = file + 31;
    hash = hash * 31 + region;
    hash = hash * 31 + index;
    return (int)hash;
  }

  //
  // read from CSettings
  // return true if the required fields are found, false if not
  //
  public boolean readFromCSettings(long rootSettingsPtr) {
    // The return value comes only from SkyDatabase's identity read; the observation fields below
    // are assigned regardless of it, with 0.0, empty string or 0 as the fallback arguments.
    boolean result = SkyDatabase.readSkyObjectIDFromCSettings(this, rootSettingsPtr);

    jdObserved = CSettings.getValue(rootSettingsPtr, SKY_OBJECT_OBSERVED_KEY, 0, 0.0);
    comment = CSettings.getValue(rootSettingsPtr, SKY_OBJECT_COMMENT_KEY, 0, "");
    location = CSettings.getValue(rootSettingsPtr, SKY_OBJECT_LOCATION_KEY, 0, "");
    equipment = CSettings.getValue(rootSettingsPtr, SKY_OBJECT_EQUIPMENT_KEY, 0, "");
    seeing = CSettings.getValue(rootSettingsPtr, SKY_OBJECT_SEEING_KEY, 0, 0);
    transparency = CSettings.getValue(rootSettingsPtr, SKY_OBJECT_TRANSPARENCY_KEY, 0, 0);
    defaultIndex = CSettings.getValue(rootSettingsPtr, SKY_OBJECT_DEFAULT_INDEX, 0, 0);
    return result;
  }

  /*
  Write to a CSettings group
   */
  public long saveToCSettings() {
    // SkyDatabase creates the group holding the identity and returns its handle; the optional keys
    // are added into that same group, which is also what this method returns.
    long result = SkyDatabase.writeSkyObjectIDToCSettings(this);
    if (jdObserved != 0.0) {
      CSettings.addValue(result, SKY_OBJECT_OBSERVED_KEY, jdObserved);
    }
    // Null and empty strings are both skipped, matching the empty-string fallback
    // readFromCSettings uses for these keys.
    if (comment != null && comment.length() > 0) {
      CSettings.addValue(result, SKY_OBJECT_COMMENT_KEY, comment);
    }
    if (location != null && location.length() > 0) {
      CSettings.addValue(result, SKY_OBJECT_LOCATION_KEY, location);
    }
    if (equipment != null && equipment.length() > 0) {
      CSettings.addValue(result, SKY_OBJECT_EQUIPMENT_KEY, equipment);
    }
    if (seeing > 0) {
      CSettings.addValue(result, SKY_OBJECT_SEEING_KEY, seeing);
    }
    if (transparency > 0) {
      CSettings.addValue(result, SKY_OBJECT_TRANSPARENCY_KEY, transparency);
    }
    CSettings.addValue(result, SKY_OBJECT_DEFAULT_INDEX, defaultIndex);
    return result;
  }
  /////////////////////////////////////////////////////////////////
  //
  // END public methods
  //
  //////////////////////////////////////////////////////////////////////

  public int describeContents() {
    // Always returns 0.
    return 0;
  }

}
