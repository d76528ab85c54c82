package com.norvelin.skysafari;

public class SkyObject
{
	public static char TYPE_UNKNOWN = ( char ) 0;
    public static char TYPE_SINGLE_STAR = '\u0001';
    public static char TYPE_DOUBLE_STAR = '\u0002';
    public static char TYPE_BINARY_STAR = '\u0003';
    public static char TYPE_DBL_VAR_STAR = '\u0004';
    public static char TYPE_BIN_VAR_STAR = '\u0005';
    public static char TYPE_VARIABLE_STAR = '\u0006';
    public static char TYPE_SUPERNOVA = '\u0007';
    public static char TYPE_NON_DEEP_SKY = '\u001d';
    public static char TYPE_DEEP_STAR = '\n';
    public static char TYPE_GLOBULAR_CLUSTER = '\f';
    public static char TYPE_OPEN_CLUSTER = '\u000b';
    public static char TYPE_DARK_NEBULA = '\u000e';
    public static char TYPE_BRIGHT_NEBULA = '\r';
    public static char TYPE_PLANETARY_NEBULA = '\u000f';
    public static char TYPE_GALAXY = '\u0010';
    public static char TYPE_SPIRAL_GALAXY = '\u0011';
    public static char TYPE_ELLIPTICAL_GALAXY = '\u0012';
    public static char TYPE_IRREGULAR_GALAXY = '\u0013';
    public static char TYPE_QUASAR = '\u0014';
    public static char TYPE_RADIO_SOURCE = '\u0015';
    public static char TYPE_XRAY_SOURCE = '\u0016';
    public static char TYPE_GAMMA_SOURCE = '\u0017';
    public static char TYPE_BLACK_HOLE = '\u0018';
    public static char TYPE_NON_STAR = '\u0009';
	public static char TYPE_PLANET = '\u001e';
	public static char TYPE_MOON = '\u001f';
	public static char TYPE_SPACECRAFT = '\u0020';
	public static char TYPE_ASTEROID = '\u0021';
	public static char TYPE_COMET = '\"';
	public static char TYPE_SATELLITE = '\u0023';
	public static char TYPE_CONSTELLATION = '\u0028';
	public static char TYPE_TELESCOPE = '\u0032';
	public static char TYPE_PLANET_FEATURE = '\'';
	public static char TYPE_METEOR_SHOWER = '*';
	public static char TYPE_ASTERISM = ')';

	public static int kObjectNameStyleCatalogThenCommon = 1;
    public static int kObjectNameStyleCommonThenCatalog = 2;
    public static int kObjectNameStyleCatalogOnly = 3;
    public static int kObjectNameStyleCommonOnly = 4;

    boolean buffered;	// buffered means the native object is not freed by this object when done
    long cSkyObjectPtr;

    public static native DeepSky GetDeepSkyPtr( long cSkyObjectPtr );
    public static native Planet GetPlanetPtr( long cSkyObjectPtr );
    public static native PlanetFeature GetPlanetFeaturePtr( long cSkyObjectPtr );
    public static native int GetSkyObjectCatalogNumbers( long cSkyObjectPtr, long[] appendNums, int maxCount );
    public static native int GetSkyObjectNames( long cSkyObjectPtr, String[] appendName, int maxCount );
    public static native String nameForObject( long cSkyChartPtr, SkyObjectID objectID, int desiredStyle );

    public native void getDirection( long cSkyObjectPtr, MutableDouble ra, MutableDouble dec, MutableDouble julianDay );
    public native String getName( long cSkyObjectPtr );
    public native void nativeDone( long cSkyObjectPtr );
    public native double getDistance( long cSkyObjectPtr );
    public native char getType( long cSkyObjectPtr );
    public native String getTypeName( long cSkyObjectPtr );

    @Override
    public void finalize()
    {
    	if ( !buffered )
    		nativeDone( cSkyObjectPtr );
    }

    public static boolean equals( SkyObject a, SkyObject b )
    {
    	boolean ret;
    	if ( a == null )
    		ret = ( b == null );
        else
        	ret = a.equals( b );
    	return ret;
    }
    
    public boolean equals( SkyObject b )
    {
		boolean ret = false;

		if ( b == null )
			ret = false;
		else
			ret = ( this.cSkyObjectPtr == b.cSkyObjectPtr );
		
		return ret;
    }

    public long getcSkyObjectPtr()
	{
		return cSkyObjectPtr;
	}

}
