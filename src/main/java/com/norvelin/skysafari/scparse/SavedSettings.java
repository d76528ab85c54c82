/*
 * Parse object for one saved settings file. It stores title, description, locked flag, revision
 * and the file's full text as skysetData. initWithFileAtPath fills these fields by reading the
 * file through a native Settings handle and as raw text. The key accessors read and rewrite single
 * "key=value" lines inside that newline-separated text.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;
import com.norvelin.skysafari.Settings;
import com.norvelin.skysafari.Utility;

import java.io.File;

@ParseClassName("SavedSettings")
public class SavedSettings extends SCParseObject {
	/**
	 * Field names under which the values are stored on the Parse object.
	 */
	public static String			KEY_TITLE 					= "title";
	public static String			KEY_FILEDESCRIPTION 		= "fileDescription";
	public static String			KEY_LOCKED 					= "locked";
	public static String			KEY_REVISION 				= "revision";
	public static String			KEY_SKYSETDATA 				= "skysetData";
	//==================================================================================================================
	public static SavedSettings		create() {
										SavedSettings savedSettings = new SavedSettings();
										savedSettings.initialize();
										return savedSettings;
									}
	public static String			getDataUpdateKey() {
										return UserData.getDataUpdateKeyForClass(SavedSettings.class);
									}
	//------------------------------------------------------------------------------------------------------------------
	public String					getFileDescription()											{ return this.getString(KEY_FILEDESCRIPTION); }
	public void 					setFileDescription(String fileDescription)						{ this.put(KEY_FILEDESCRIPTION, fileDescription); }
	public boolean					getLocked()														{ return this.getBoolean(KEY_LOCKED); }
	public void 					setLocked(boolean locked)										{ this.put(KEY_LOCKED, locked); }
	public int						getRevision()													{ return this.getInt(KEY_REVISION); }
	public void 					setRevision(int revision)										{ this.put(KEY_REVISION, revision); }
	public String					getSkysetData()													{ return this.getString(KEY_SKYSETDATA); }
	public void 					setSkysetData(String skysetData)								{ this.put(KEY_SKYSETDATA, skysetData); }
	/**
	 * Returns what follows the first line that starts with key, or null if no line does. No "=" is
	 * added, so the caller's key decides what is cut off. Example: data "a=1\nab=2" with key "ab="
	 * gives "2", and with key "a" gives "=1".
	 */
	public String					getSkysetValueForKey(String key) {
										String value = null;
										String csv = this.getSkysetData();
										String[] split = csv.split("\n");
										for (String s : split) {
											if (s.startsWith(key)) {
												value = s.substring(key.length()); 
												break;
											}
										}
										return value;
									}
	public String 					getTitle() 														{ return this.getString(KEY_TITLE); }
	public void 					setTitle(String title) 											{ this.put(KEY_TITLE, title); }
	//------------------------------------------------------------------------------------------------------------------
	public SavedSettings			initWithFileAtPath(String myPath) {
										// If the file does not exist or cannot be read (handle 0),
										// the object comes back unchanged. The revision is the
										// version string truncated: "3.0" gives 3. An empty stored
										// name falls back to the file name without its extension.
										// An exception stops the filling but keeps fields already
										// set, and the handle is destroyed in both cases.
										String title = Utility.lastPathComponent(myPath);
										File f = new File(myPath);
										if (f.exists()) {
											long rootSettings = Settings.readCSettingsFromPath(f.getAbsolutePath());
									        if (rootSettings != 0L) {
									            try {
													this.setRevision((int)Float.parseFloat(Settings.getValue(rootSettings, "SkySafariSettingsVersion", 0, "3.0")));	
									            	String realTitle = Settings.getValue(rootSettings, "SavedSettingsName", 0, "");
													if (realTitle.length() == 0) {
														this.setTitle(Utility.removeExtention(title));
													} else {
														this.setTitle(realTitle);
													}
													String fileDescription = Settings.getValue(rootSettings, "SavedSettingsDescription", 0, "");
													this.setFileDescription(fileDescription);
													String csvData = Utility.readFileAsString(myPath);
													this.setSkysetData(csvData);
									            } catch (Exception e) {
									            }
									            Settings.destroyCSettings(rootSettings);
									        }
										}
										return this;
									}
	//------------------------------------------------------------------------------------------------------------------
	public void 					setSkysetValueForKey(String key, String value) {
										// Every line starting with "key=" is replaced by
										// "key=value", and line order is kept. When no line
										// matches, nothing is added. split drops trailing empty
										// strings, so "a=1\nb=2\n" with key b and value 5 becomes
										// "a=1\nb=5".
										String eqKey = key+"=";
										String csv = this.getSkysetData();
										String[] split = csv.split("\n");
										StringBuilder sb = new StringBuilder("");
										boolean first = true;
										for (String s : split) {
											if (!first) {
												sb.append("\n");
											}
											first = false;
											if (s.startsWith(eqKey) == true) {
												sb.append(eqKey+value);
											} else {
												sb.append(s);
											}
										}
										this.setSkysetData(sb.toString());
									}
}
