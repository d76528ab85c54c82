package com.norvelin.skysafari.scparse;

/**
 * A short name for the log: the objects, users and managers of the cloud-data layer describe
 * themselves with it.
 */
public interface SCParseObjectLogging {

    String toLogName();

}
