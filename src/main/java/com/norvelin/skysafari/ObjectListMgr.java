/*
 * Builds the object lists shown by the search screen and keeps a history of recently viewed
 * objects. getList clears the database's global search filters, sets the filters for the chosen
 * title, runs one search into a shared static array, sorts it by the user's stored sort choice
 * when one applies, and wraps the result in an ObjectList. The history list does no search and
 * points at a separate history array instead. Localized list titles are loaded lazily into static
 * fields before any title comparison. History IDs are kept newest first, capped at
 * MAX_HISTORY_IDS, and read from and written to a settings file through native CSettings handles
 * that each caller creates and destroys.
 */
package com.norvelin.skysafari;

import android.util.Log;

import java.io.File;

public class ObjectListMgr implements Constants
{

	/**
	 * Localized list titles, filled by loadIndividualListTitles and null until it runs; getList
	 * and defaultSortTypeForList match the requested title against them with equals.
	 */
	public static String		kHistoryList			= null;
	public static String		kTonightsBestList		= null;
	public static String		kPlanetList				= null;
	public static String		kMoonList				= null;
	public static String		kAsteroidList			= null;
	public static String		kCometList				= null;
	public static String		kSatelliteList			= null;
	public static String		kNamedStarList			= null;
	public static String		kBrightStarList			= null;
	public static String		kNearbyStarList			= null;
	public static String		kDoubleStarList			= null;
	public static String		kVariableStarList		= null;
	public static String		kNamedDeepSkyList		= null;
	public static String		kMessierList			= null;
	public static String		kCaldwellList			= null;
	public static String		kConstellationList		= null;
	public static String		kZodiacalConstList		= null;
	public static String		kAsterismList			= null;
	public static String		kMeteorShowerList		= null;
	
	/**
	 * Titles in menu order for the current edition, built on first use by getTitlesOfLists.
	 */
	private static String[]		listTitles				= null;

	public static final int		MAX_OBJECT_IDS			= 10000;
    
	private static double[]		visibleTimes			= new double[MAX_OBJECT_IDS];
	
	/**
	 * Every getList call except history writes into this one array, so a list returned earlier
	 * sees its entries overwritten by the next call; getSkyObjectIDs hands out this same array.
	 */
	private static SkyObjectID[] objectIDs			= new SkyObjectID[MAX_OBJECT_IDS];			// search results
	
	public static final int		MAX_HISTORY_IDS			= 50;										// max of 50 most recently
	public static final String	HISTORY_FILE_NAME = "History.txt";
	public static final String HISTORY_VERSION_KEY = "HistoryVersion";
	private static final String HISTORY_VERSION_3_0 = "3.0";
	/**
	 * Newest first: index 0 holds the most recently added ID, and only indices below historySize
	 * are valid.
	 */
	private static SkyObjectID[]	historyIDs	= new SkyObjectID[MAX_HISTORY_IDS];
	private static int			historySize				= 0;
	/**
	 * Set by addSkyObjectIDToHistory and cleared by saveHistory, so the file is rewritten only
	 * after a change or when it is missing.
	 */
	private static boolean		historyChanged			= false;

    /**
	 * Gets the Civil Dusk J.D.
	 */
	public static double civilDuskJD()
	{
		// Asks the chart for a rise/set time of database planet 0 at an altitude of -6.0 degrees,
		// the standard civil-twilight depression, with the short flag 1 passed through as is.
		return SkyChart.computeObjectRiseSetTime(SkyDatabase.getPlanet(0, SkyChart.getCSkyChartPtr()).cSkyObjectPtr, (short) 1, -6.0);
	}
	
	/**
	 * Returns the default sort method for the given list.
	 */
	public static int defaultSortTypeForList(String title)
	{
		// Titles must be loaded first; otherwise every comparison below is against null, equals
		// returns false, and the method falls through to 0.
		loadIndividualListTitles();
		if (title.equals(kTonightsBestList))
			return 6;
		else if (title.equals(kPlanetList))
			return 2;
		else if (title.equals(kMoonList))
			return 2;
		else if (title.equals(kAsteroidList))
			return 4;
		else if (title.equals(kCometList))
			return 4;
		else if (title.equals(kSatelliteList))
			return 4;
		else if (title.equals(kNamedStarList))
			return 1;
		else if (title.equals(kBrightStarList))
			return 4;
		else if (title.equals(kNearbyStarList))
			return 5;
		else if (title.equals(kDoubleStarList))
			return 0;
		else if (title.equals(kVariableStarList))
			return 0;
		else if (title.equals(kNamedDeepSkyList))
			return 1;
		else if (title.equals(kMessierList))
			return 2;
		else if (title.equals(kCaldwellList))
			return 2;
		else if (title.equals(kConstellationList))
			return 1;
		else if (title.equals(kAsterismList))
			return 1;
		else if (title.equals(kMeteorShowerList))
			return 1;
		// Titles not matched above, such as History, the zodiacal constellation title or an
		// unknown string, get 0, which getList treats as no sorting.
		return 0;
	}

	/**
	 * Each branch sets the global search filters it needs, runs one search into objectIDs, and
	 * records the stored sort choice and the name of the Settings setter for it. The list carries
	 * that setter name so a changed sort can be saved back. Filters are cleared before and after,
	 * so no branch inherits another's settings or leaves its own behind.
	 */
	public static ObjectList getList(String title, Settings settings)
	{
		int numFound = 0;
		boolean indexed = false;
		boolean showCommonName = true;
		int sortType = 0;
		String sortTypeMethodName = null;
		boolean isHistory = false;
		
		SkyDatabase.clearAllFilters();

		loadIndividualListTitles();
		// History runs no search: its count is historySize, and the list later points at
		// historyIDs rather than objectIDs.
		if (title.equals(kHistoryList))
		{
			numFound = historySize;
			isHistory = true;
		}
		else if (title.equals(kTonightsBestList))
		{
			// selection level depends on the edition
			int level = 1;
			// Later checks win, so an edition flagged as both PRO and PLUS ends up with level 2.
			if (CommonActivity.SKY_SAFARI_PRO)
				level = 3;
			if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
				level = 2;
			numFound = SkyDatabase.getTonightsBest(SkyChart.getCSkyChartPtr(), objectIDs, MAX_OBJECT_IDS, level);
			showCommonName = false;
			sortType = settings.getTonightsBestSort();
			sortTypeMethodName = "setTonightsBestSort";
		}
		else if (title.equals(kPlanetList))
		{
			// This edition uses a fixed list of the Moon followed by seven planets and leaves
			// sortType at 0, so no sort runs.
			if (CommonActivity.SKY_BOX)
			{
				objectIDs[0] = new SkyObjectID();
				SkyObjectID.setMoonSkyObjectID(objectIDs[0]);
				objectIDs[1] = new SkyObjectID(1, 0, 1, 1, "Mercury", SkyObject.TYPE_PLANET);
				objectIDs[2] = new SkyObjectID(1, 0, 2, 2, "Venus", SkyObject.TYPE_PLANET);
				objectIDs[3] = new SkyObjectID(1, 0, 4, 4, "Mars", SkyObject.TYPE_PLANET);
				objectIDs[4] = new SkyObjectID(1, 0, 5, 5, "Jupiter", SkyObject.TYPE_PLANET);
				objectIDs[5] = new SkyObjectID(1, 0, 6, 6, "Saturn", SkyObject.TYPE_PLANET);
				objectIDs[6] = new SkyObjectID(1, 0, 7, 7, "Uranus", SkyObject.TYPE_PLANET);
				objectIDs[7] = new SkyObjectID(1, 0, 8, 8, "Neptune", SkyObject.TYPE_PLANET);
				numFound = 8;
			}
			else
			{
				SkyDatabase.setFindDuplicates(true);
				SkyDatabase.setTypeFilter(SkyObject.TYPE_PLANET, SkyObject.TYPE_PLANET);
				SkyDatabase.setRegionFilter(0, 0);
				// The return value is how many IDs were written at the front of objectIDs; any
				// extra matches below are appended after them.
				numFound = SkyDatabase.findSkyObjectsInFile(1, objectIDs, MAX_OBJECT_IDS);
				if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
				{
					SkyObjectID[] specoidp = new SkyObjectID[1];
					// Switches the type filter to asteroids for the catalog-number lookups. Each
					// lookup that finds exactly one match appends it at numFound and advances the
					// count.
					SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTEROID, SkyObject.TYPE_ASTEROID);
					// The capacity passed is the length of the one-slot result array.
					if (SkyDatabase.findSkyObjectsWithCatalogNumber(1, 1, specoidp, specoidp.length) == 1)
						objectIDs[numFound++] = specoidp[0];
					if (SkyDatabase.findSkyObjectsWithCatalogNumber(136199, 1, specoidp, specoidp.length) == 1)
						objectIDs[numFound++] = specoidp[0];
					if (SkyDatabase.findSkyObjectsWithCatalogNumber(136108, 1, specoidp, specoidp.length) == 1)
						objectIDs[numFound++] = specoidp[0];
					if (SkyDatabase.findSkyObjectsWithCatalogNumber(136472, 1, specoidp, specoidp.length) == 1)
						objectIDs[numFound++] = specoidp[0];
				}
				
				sortType = settings.getPlanetsSort();
			}
			sortTypeMethodName = "setPlanetsSort";
		}
		else if (title.equals(kMoonList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_MOON, SkyObject.TYPE_MOON);
			SkyDatabase.setRegionFilter(0, 0);
			numFound = SkyChart.findSkyObjectsInDataFile(1, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getMoonsSort();
			sortTypeMethodName = "setMoonsSort";
		}
		else if (title.equals(kAsteroidList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTEROID, SkyObject.TYPE_ASTEROID);
			SkyDatabase.setRegionFilter(0, 0);
			// Admits magnitudes from -HUGE_VAL up to 13, so there is no bright limit; the capacity
			// of 100 passed on the next line caps the list at 100 entries.
			SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 13);
			numFound = SkyChart.findSkyObjectsInDataFile(1, objectIDs, 100);
			sortType = settings.getAsteroidsSort();
			sortTypeMethodName = "setAsteroidsSort";
		}
		else if (title.equals(kCometList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_COMET, SkyObject.TYPE_COMET);
			SkyDatabase.setRegionFilter(0, 0);
			SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 16);
			numFound = SkyChart.findSkyObjectsInDataFile(1, objectIDs, 100);
			sortType = settings.getCometsSort();
			sortTypeMethodName = "setCometsSort";
		}
		else if (title.equals(kSatelliteList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_SATELLITE, SkyObject.TYPE_SATELLITE);
			SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 14);
			// Keeps only satellites with an altitude between 0 and 90 degrees, converted to
			// radians, that is, above the horizon.
			SkyDatabase.setAltitudeFilter(0.0, AstroLib.DEG_TO_RAD(90.0F));
			SkyDatabase.setRegionFilter(0, 0);
			numFound = SkyChart.findSkyObjectsInDataFile(1, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getSatellitesSort();
			sortTypeMethodName = "setSatellitesSort";
			indexed = true;
		}
		else if (title.equals(kBrightStarList))
		{
			int numStars = 0;

			SkyDatabase.setFindDuplicates(true);
			if (CommonActivity.SKY_SAFARI_LITE) 
			{
				SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 1.7F);
				// The capacity is one short of the array so the Sun can still be inserted at index
				// 0 after the search.
				numStars = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
			}
			else
			{
				SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 2.6F);
				numStars = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
			}
			// Shifts the results up one slot, walking from the end so no entry is overwritten
			// before it moves. With 20 stars, slots 0..19 move to 1..20, the Sun goes into slot 0,
			// and numFound becomes 21.
			for (int i = numStars - 1; i >= 0; i--)
				objectIDs[i + 1] = objectIDs[i];
			SkyObjectID sunSkyObjectID = new SkyObjectID();
			SkyObjectID.setSunSkyObjectID(sunSkyObjectID);
			objectIDs[0] = sunSkyObjectID;
			numFound = numStars + 1;
			sortType = settings.getBrightestStarsSort();
			sortTypeMethodName = "setBrightestStarsSort";
		}
		else if (title.equals(kNearbyStarList))
		{
			int numStars = 0;

			SkyDatabase.setFindDuplicates(true);
			if (CommonActivity.SKY_SAFARI_LITE) 
			{
				SkyDatabase.setDistanceFilter(0.0, (float)3.65);
				numStars = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
			}
			else
			{
				SkyDatabase.setDistanceFilter(0.0, (float)6.67);
				numStars = SkyChart.findSkyObjectsInDataFile(2, objectIDs, MAX_OBJECT_IDS - 1);
			}
			// Same one-slot shift and Sun insertion as the brightest-star list.
			for (int i = numStars - 1; i >= 0; i--)
				objectIDs[i + 1] = objectIDs[i];
			SkyObjectID sunSkyObjectID = new SkyObjectID();
			SkyObjectID.setSunSkyObjectID(sunSkyObjectID);
			objectIDs[0] = sunSkyObjectID;
			numFound = numStars + 1;
			sortType = settings.getNearestStarsSort();
			sortTypeMethodName = "setNearestStarsSort";
		}
		else if (title.equals(kDoubleStarList))
		{
			SkyDatabase.setFindDuplicates(false);
			int i;
			int n;
			SkyObjectID oid = new SkyObjectID();
			
			// Walks the fixed indices 0..146. A fresh SkyObjectID is allocated only after one is
			// stored, so each stored entry is a separate object and a failed lookup reuses the
			// spare.
			for (i = 0, n = 0; i < 147; i++)
			{
				if (SkyData.getDoubleStar(i, oid)) 
				{
					objectIDs[n] = oid;
					oid = new SkyObjectID();
					n++;
				}
			}
			numFound = n;
			sortType = settings.getDoubleStarsSort();
			sortTypeMethodName = "setDoubleStarsSort";
		}
		else if (title.equals(kVariableStarList))
		{
			SkyDatabase.setFindDuplicates(true);
			int i;
			int n;
			SkyObjectID oid = new SkyObjectID();
			
			// Same pattern as the double-star loop, over indices 0..114.
			for (i = 0, n = 0; i < 115; i++)
			{
				if (SkyData.getVariableStar(i, oid)) 
				{
					objectIDs[n] = oid;
					oid = new SkyObjectID();
					n++;
				}
			}
			numFound = n;
			sortType = settings.getVariableStarsSort();
			sortTypeMethodName = "setVariableStarsSort";
		}
		else if (title.equals(kNamedStarList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setFindProperName("");
			SkyDatabase.setFindCatalogNumber(0);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_SINGLE_STAR, SkyObject.TYPE_VARIABLE_STAR);
			SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 30);
			numFound = SkyDatabase.findSkyObjectsWithProperName("", 2, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getNamedStarsSort();
			sortTypeMethodName = "setNamedStarsSort";
			indexed = true;
		}
		else if (title.equals(kNamedDeepSkyList))
		{
			SkyDatabase.setFindDuplicates(false);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_OPEN_CLUSTER, SkyObject.TYPE_GAMMA_SOURCE);
			SkyDatabase.setMagnitudeFilter(-AstroLib.HUGE_VAL(), 14);
			SkyDatabase.setFindProperName("");
			SkyDatabase.setFindCatalogNumber(0);
			numFound = SkyDatabase.findSkyObjectsWithProperName("", 4, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getDeepSkySort();
			sortTypeMethodName = "setDeepSkySort";
			indexed = true;
		}
		else if (title.equals(kMessierList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setFindCatalogNumber(SkyData.MESSIER_NUM(0L));
			numFound = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getMessierSort();
			sortTypeMethodName = "setMessierSort";
			showCommonName = false;
		}
		else if (title.equals(kCaldwellList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setFindCatalogNumber(SkyData.CALDWELL_NUM(0L));
			numFound = SkyChart.findSkyObjectsInDataFile(4, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getCaldwellSort();
			sortTypeMethodName = "setCaldwellSort";
			showCommonName = false;
		}
		else if (title.equals(kConstellationList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_CONSTELLATION, SkyObject.TYPE_CONSTELLATION);
			SkyDatabase.setFindProperName(null);
			SkyDatabase.setFindCatalogNumber(0);
			numFound = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getConstellationsSort();
			sortTypeMethodName = "setConstellationsSort";
			indexed = true;
		}
		else if (title.equals(kAsterismList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_ASTERISM, SkyObject.TYPE_ASTERISM);
			SkyDatabase.setFindProperName(null);
			SkyDatabase.setFindCatalogNumber(0);
			numFound = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getAsterismsSort();
			sortTypeMethodName = "setAsterismsSort";
		}
		else if (title.equals(kMeteorShowerList))
		{
			SkyDatabase.setFindDuplicates(true);
			SkyDatabase.setTypeFilter(SkyObject.TYPE_METEOR_SHOWER, SkyObject.TYPE_METEOR_SHOWER);
			SkyDatabase.setFindProperName(null);
			SkyDatabase.setFindCatalogNumber(0);
			numFound = SkyChart.findSkyObjectsInDataFile(5, objectIDs, MAX_OBJECT_IDS);
			sortType = settings.getMeteorShowersSort();
			sortTypeMethodName = "setMeteorShowersSort";
		}
		else
		{
			// An unrecognized title runs no search, so numFound stays 0; sortType 1 still reaches
			// sortSearchResults, with a count of 0.
			sortType = 1;
			showCommonName = false;
		}
		
		// Sort type 0 keeps the search order. The planet list with sort type 2 also skips sorting,
		// so it keeps the order assembled above, with any appended asteroids at the end.
		if ((sortType != 0) && !(title.equals(kPlanetList) && (sortType == 2)))
			SkyChart.sortSearchResults(objectIDs, numFound, sortType);	
		
		ObjectList list = new ObjectList();
		list.indexed = indexed;
		list.showCommonName = showCommonName;
		// A history list references historyIDs directly, so later additions to history change what
		// this list holds.
		list.skyObjectIDs = isHistory ? historyIDs : objectIDs;
		list.objectTimes = null;
		list.count = numFound;
		list.isHistory = isHistory;
		list.sortType = sortType;
		list.title = title;
		list.settingsSortTypeMethodName = sortTypeMethodName;
		SkyDatabase.clearAllFilters();
		
		return list;
	}

    /**
     * Returns the shared search array itself, whose contents depend on the last getList call.
     */
    public static SkyObjectID[] getSkyObjectIDs() {
        return objectIDs;
    }
	
	public static String[] getTitlesOfLists()
	{
		// Built once and then reused; the edition flags decide which titles appear and in what
		// order.
		if (listTitles == null)
		{
			loadIndividualListTitles();
			if (CommonActivity.SKY_BOX)
				listTitles = new String[]
				{ 
					kPlanetList, kBrightStarList, kDoubleStarList, kMessierList, kCaldwellList, kConstellationList, kAsterismList
				};
			
			else if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
				listTitles = new String[]
				{ 
					kTonightsBestList, kPlanetList, kMoonList, kSatelliteList, kAsteroidList, kCometList, kBrightStarList, kNearbyStarList,
					kNamedStarList, kNamedDeepSkyList, kMessierList, kCaldwellList, kConstellationList,	kAsterismList, kMeteorShowerList			
				};
			
			else
				listTitles = new String[]
				{ 
					kHistoryList, kTonightsBestList, kPlanetList, kMoonList, kSatelliteList, kAsteroidList, kCometList, kBrightStarList, kNearbyStarList,
					kNamedStarList, kDoubleStarList, kVariableStarList, kNamedDeepSkyList, kMessierList, kCaldwellList, kConstellationList,
					kAsterismList, kMeteorShowerList			
				};
		}

		
		return listTitles;
	}
	
	public static void loadIndividualListTitles()
	{
		// kPlanetList doubles as the loaded marker. All titles are assigned together, and
		// reloadIndividualListTitles nulls only this field to force a reload.
		if (kPlanetList == null)
		{
			kHistoryList = MyApplication.retrieveString(R.string.searchfrag_history);
			kTonightsBestList = MyApplication.retrieveString(R.string.searchfrag_tonightsbest);
			kPlanetList = MyApplication.retrieveString(CommonActivity.SKY_BOX ? R.string.searchfrag_moonplanets : R.string.searchfrag_sunplanets);
			kMoonList = MyApplication.retrieveString(R.string.searchfrag_moons);
			kAsteroidList = MyApplication.retrieveString(R.string.searchfrag_asteroids);
			kCometList = MyApplication.retrieveString(R.string.searchfrag_comets);
			kSatelliteList = MyApplication.retrieveString(R.string.searchfrag_satellites);
			kNamedStarList = MyApplication.retrieveString(R.string.searchfrag_namedstars);
			kBrightStarList = MyApplication.retrieveString(R.string.searchfrag_brighteststars);
			kNearbyStarList = MyApplication.retrieveString(R.string.searchfrag_neareststars);
			kDoubleStarList = MyApplication.retrieveString(R.string.searchfrag_doublestars);
			kVariableStarList = MyApplication.retrieveString(R.string.searchfrag_variablestars);
			kNamedDeepSkyList = MyApplication.retrieveString(R.string.searchfrag_deepskyobjects);
			kMessierList = MyApplication.retrieveString(R.string.searchfrag_messierobjects);
			kCaldwellList = MyApplication.retrieveString(R.string.searchfrag_caldwellobjects);
			kConstellationList = MyApplication.retrieveString(R.string.searchfrag_constellations);
			kAsterismList = MyApplication.retrieveString(R.string.searchfrag_asterisms);
			kMeteorShowerList = MyApplication.retrieveString(R.string.searchfrag_meteorshowers);
			kZodiacalConstList = MyApplication.retrieveString(R.string.searchfrag_zodiacalconstellations);
		}
	}
	
	
	/**
	 * Rebuilds historyIDs from an already parsed settings handle without taking ownership of it;
	 * the caller destroys the handle.
	 */
	private static void loadHistoryFromCSettings(long cSettings)
	{
		// Resets the size first, so a file without the version key yields an empty history.
		historySize = 0;
		
		if (CSettings.getValue(cSettings, HISTORY_VERSION_KEY, 0) != null)
		{
			// read individual ids

			int count = CSettings.countObjects(cSettings, "SkyObject");
			// Entries past the cap are ignored, keeping the first MAX_HISTORY_IDS, which are the
			// newest in the order they were saved.
			if (count > MAX_HISTORY_IDS)
				count = MAX_HISTORY_IDS;
			for (int i = 0; i < count; i++)
			{
				SkyObjectID oid = new SkyObjectID();
				long subSettings = CSettings.getObject(cSettings, "SkyObject", i);
				// An entry that is missing or fails to read is skipped, so historySize can end
				// below count while the array stays packed without gaps.
				if (subSettings != 0 && oid.readFromCSettings(subSettings))
					historyIDs[historySize++] = oid;
			}
		}
	}

    /**
     * Loads the history data from the history file.
     */
	public static void loadHistory() 
	{
        // Reload the list titles
        reloadIndividualListTitles();

		File docsDir = Utility.getExternalStorageDirForSkySafari();
		File historyFile = new File (docsDir, HISTORY_FILE_NAME);
		long cSettings = CSettings.readCSettingsFromPath(historyFile.getAbsolutePath());
		// A zero handle means the file could not be read, and the history in memory then stays as
		// it was.
		if (cSettings != 0)
		{
			loadHistoryFromCSettings(cSettings);
			// The handle is native and must be destroyed here, once the IDs have been copied out.
			CSettings.destroyCSettings(cSettings);
		}
	}
	
    /**
     * Reload the individual list titles
     */
    private static void reloadIndividualListTitles() {
        kPlanetList = null;
        loadIndividualListTitles();
    }
	
	/**
	 * Returns a new handle holding the version key and one SkyObject entry per history ID in
	 * newest-first order, or 0 if creation failed; the caller owns and destroys it.
	 */
	private static long saveHistoryToCSettings()
	{
		long cSettings = CSettings.createCSettings(HISTORY_VERSION_KEY, HISTORY_VERSION_3_0);
		if (cSettings != 0)
		{
			for (int i = 0; i < historySize; i++)
			{
				if (historyIDs[i] != null)
				{
					long subSettings = historyIDs[i].saveToCSettings();
					if (subSettings != 0)
						CSettings.addObject(cSettings, "SkyObject", subSettings);
				}
				else
				{
					// A null slot is logged and left out of the file rather than stopping the
					// save.
					Log.e("Save History", "null history element at index " + i);
				}
			}
		}
		return cSettings;
	}

	public static void saveHistory() 
	{
		File docsDir = new File(Utility.getDocsDir());
		File historyFile = new File (docsDir, HISTORY_FILE_NAME);
		if (historyChanged || (!historyFile.exists()))
		{
			long cSettings = saveHistoryToCSettings();
			if (cSettings != 0)
			{
				CSettings.writeCSettingsToPath(cSettings, historyFile.getAbsolutePath(), 1);
				CSettings.destroyCSettings(cSettings);
				Utility.setLastModifiedTime(historyFile, System.currentTimeMillis());
			}
			// Cleared even when no handle could be created, so the save is not attempted again
			// until the next change or until the file is missing.
			historyChanged = false;
		}
	}
	
	/**
	 * Moves oid to the front of history, removing an earlier copy and dropping the oldest entry
	 * when full. Example: adding B to [A,B,C] removes B to give [A,C], shifts to [_,A,C] and
	 * stores B, giving [B,A,C]. With 50 entries and a new X, the size drops to 49, entries 0..48
	 * move to 1..49 over the oldest, and X lands at 0.
	 */
	public static void addSkyObjectIDToHistory(SkyObjectID oid)
	{
		// Re-adding the current first entry does nothing and leaves historyChanged unchanged; the
		// size check keeps an empty history from being compared against a stale slot.
		if ((historySize <= 0) || (!oid.equals(historyIDs[0])))
		{
			historyChanged = true;
			for (int i = 0; i < historySize; i++)		// remove any earlier occurrences of this ob, shifting the rest toward the start
			{
				if (oid.equals(historyIDs[i]))
				{
					for (int j = i + 1; j < historySize; j++)
						historyIDs[j - 1] = historyIDs[j];
					historySize--;
					break;
				}
			}
			if (historySize >= MAX_HISTORY_IDS)
				historySize--;							// make room for next
			// Walks from the end so each entry is copied before the one below overwrites it; slot
			// historySize is free because the size is below MAX_HISTORY_IDS at this point.
			for (int i = historySize - 1; i >= 0; i--)	// shift existing ids toward the end
			{
				historyIDs[i + 1] = historyIDs[i];
			}
			historyIDs[0] = oid;						// put the new oid in first place
			historySize++;
		}
	}
}
