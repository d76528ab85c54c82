/*
 * Signs the app's Parse user in and keeps it usable: automatic login at startup, explicit email
 * and password login, reauthentication, turning anonymous users into opaque users, logout and
 * password reset. A lazily created singleton holds two pieces of state: a flag that blocks
 * overlapping autologins and the last current user seen, kept for change logging. autoLogin picks
 * a path from the backing-up preference, server connectivity, anonymity and the stored
 * Credentials, and passes one completion callback down that path. Failed credential logins go
 * through autoLoginRespondToError, which shows a modal login, converts the damaged user into a new
 * opaque user while copying its local data, or starts over with a new user. Explicit login can
 * copy the previous user's local data into the newly signed-in user.
 */
package com.norvelin.skysafari.scparse;

import android.content.DialogInterface;

import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.norvelin.skysafari.R;

//======================================================================================================================
public class SCParseUserMgr  {
	//- State Data
	private static SCParseUserMgr 	inst;
	/**
	 * True from the start of autoLogin until its completion callback runs. A second autoLogin made
	 * in that window returns at once, so the flag stays set if a path never reaches the
	 * completion.
	 */
	private boolean 				autoLoggingIn;
	/**
	 * The user that currentUser last returned. It is compared only to log when Parse switches the
	 * current user.
	 */
	private SCParseUser 			sPrevCurUser;
	//==================================================================================================================
	public static SCParseUserMgr 	inst() {
										// Built on first use. After reset() clears it, the next
										// call builds a fresh manager with the flag off and no
										// remembered user.
										if (inst == null) inst = new SCParseUserMgr();
										return inst;
									}
	public static void				reset() {
										inst = null;
									}
	//------------------------------------------------------------------------------------------------------------------
	public boolean 					autoLoggingIn()												{ return autoLoggingIn; }
	//==================================================================================================================
	public void 					autoLogin() {
										// Autologin is skipped while the login window is open, so
										// both flows do not try to change the user at once.
										if (SCParse.inst().isLiveSkyAccountLoginOpen()) {
											SCParseLog.i("SCParse/....LOGIN", "Not autologging in because Login Window is open");
											return;
										}
										if (autoLoggingIn()) {
											SCParseLog.i("SCParse/....LOGIN", "Not autologging in because autologin is already running");
											return;
										}
										// Set before any asynchronous work starts, so a call that
										// re-enters before completion runs is refused at the check
										// above.
										autoLoggingIn = true;
										
										// Shared end of every branch below. It clears the flag and
										// calls loginFinish on whichever user is current when it
										// runs, which may not be the user it was given. If there
										// is no error and that user is not signed up, it asks for
										// sign-up.
										final LogInCallback completion = new LogInCallback() {
											public void done(ParseUser user, ParseException e) {
												autoLoggingIn = false;
												SCParseUserMgr.this.currentUser().loginFinish();
												if (e == null && SCParseUserMgr.this.currentUser().isSignedUp() == false) {
													SCParse.inst().doSignUpAlert();
												}
											}
										};
										
										// With backup turned off or no server, the current user is
										// accepted as it stands with a null error, so an unsigned
										// user still gets the sign-up prompt.
										if (SCParse.inst().getUserNotBackingUp()) {											//- User has chosen not to share Parse data
											SCParseLog.i("SCParse/AUTOLOGIN", "user not backing up, continuing with "+this.currentUser().toLogName());
											completion.done(this.currentUser(), null);
											return;
										}
										if (SCParse.inst().isParseServerConnected() == false) {									//- Can't connect to Parse
											SCParseLog.i("SCParse/AUTOLOGIN", "no parse connection, continuing with "+this.currentUser().toLogName());
											completion.done(this.currentUser(), null);
											return;
										}
										
										if (this.currentUser().isAnonymous()) {													//- Current User is Anonymous Opaque User
											// A new opaque user is created only when both username
											// and password are null. If either one is present, the
											// credentialed path below is taken.
											if (Credentials.getUsername() == null && Credentials.getPassword() == null) {		//- ...and there aren't any credentials
												SCParseLog.i("SCParse/AUTOLOGIN", "new login with anonymous user");
												this.createOrConvertAnonymousUserToOpaqueUser(completion);								//-    Create a new opaque user
											} else {																			//- ...but there were credentials already
												final SCParseUser prevUser = this.currentUser();									//-    Convert to credential user
												// Local data is loaded before logging in, because a
												// successful login replaces the current user.
												// prevUser keeps the anonymous user's data reachable
												// so it can be copied across. The load's count and
												// error are ignored.
												prevUser.loadLocalData(new CountCallback() {
													public void done(int count, ParseException e) {
														inst().autoLogInUserWithUsernameAndPassword(Credentials.getUsername(), Credentials.getPassword(), false, new LogInCallback() {
															public void done(ParseUser user, final ParseException e) {
																if (user != null) {											//- we logged in, now import local data
																	// After login, the anonymous user's data goes into
																	// the new current user. Completion gets the save
																	// error, or null.
																	prevUser.getUserData().copyToCurrentUser(new SaveCallback() {
																		public void done(ParseException e) {
																			completion.done(inst().currentUser(), e);
																		}
																	});
																} else {														//- Failed login
																	completion.done(inst().currentUser(), e);
																}
															}});
													}
												});
											}
										} else if (this.currentUser().mustReauthenticate()) {									//- User must reauthenticate (reentering credentials)
											// Reauthentication uses the current user's own
											// username with the stored password. Passing true
											// makes failures repair this user in
											// autoLoginRespondToError.
											this.autoLogInUserWithUsernameAndPassword(this.currentUser().getUsername(), Credentials.getPassword(), true, completion);
										} else if (this.currentUser() != null) {												//- We have a currentUser, but is it up-to-date and has it's local data loaded?
											final SCParseUser prevUser = this.currentUser();
											SCParseLog.d("SCParse/AUTOLOGIN", "fetching " + prevUser.toLogName());
											// A refresh of the current user decides what comes
											// next. An invalid session token marks the user and
											// reauthenticates. Object not found reauthenticates
											// without marking. A connection failure, or any other
											// error, finishes with the user as it is, and the
											// other errors are also logged.
											prevUser.fetchInBackground(new GetCallback<SCParseUser>() {
												public void done(SCParseUser curUser, ParseException e) {
													if (e != null) {																											//- Failed fetch
														if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {																									//-    Invalid Session Token
															prevUser.setHasInvalidToken(true);										//-    Save invalid state
															inst().autoLogInUserWithUsernameAndPassword(inst().currentUser().getUsername(), Credentials.getPassword(), true, completion);					//-    Reauthenticate (reenter credentials)
														} else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {																							//-    Object not found
															inst().autoLogInUserWithUsernameAndPassword(inst().currentUser().getUsername(), Credentials.getPassword(), true, completion);					//-    Reauthenticate (reenter credentials)
														} else if (e.getCode() == ParseException.CONNECTION_FAILED) {																							//-    Not connected to Parse Server
															completion.done(inst().currentUser(), e);
														} else {																													//-    Some other mysterious error
															SCParseLog.w("SCParse/AUTOLOGIN", "Loading user " + inst().currentUser().toLogName() + " despite fetch error ", e);
															completion.done(inst().currentUser(), e);
														}
													} else {																													//-    Successful fetch
														completion.done(inst().currentUser(), e);
													}
												}
											});
										} else {																												//- No currentUser, so login/create new Opaque user
											// Reached when currentUser returns null.
											this.createOrConvertAnonymousUserToOpaqueUser(completion);
										}
									}
	//------------------------------------------------------------------------------------------------------------------
	void							autoLoginRespondToError(final ParseException e, final String username, final SCParseUser userToAuthenticate, final LogInCallback logInCallback) {
										// Chooses how to recover after a credential login fails.
										// If the username contains "@" or the user is signed up,
										// it shows the modal login and completes with the error.
										// Otherwise, if a user was being reauthenticated, its
										// opaque credentials are treated as damaged: its local
										// data is loaded, a new opaque user is made and the data
										// copied over. If neither holds, it shows the
										// lost-credentials alert and starts a new user. Example:
										// username "k7", userToAuthenticate null leads to the last
										// branch.
										if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN && userToAuthenticate != null) {						//- If it's a problem with the user, mark user as having invalid Session Token
											userToAuthenticate.setHasInvalidToken(true);
										}
										if ((username != null && username.contains("@")) || (userToAuthenticate != null && userToAuthenticate.isSignedUp())) {
											if (userToAuthenticate != null && userToAuthenticate.isSignedUp()) {
												SCParseLog.w("SCParse/AUTOLOGIN", userToAuthenticate.toLogName() + " must sign in again");
											} else {
												SCParseLog.w("SCParse/AUTOLOGIN", "user " + username + " must sign in again");
											}
											SCParse.inst().showModalLogin(username, SCParse.inst().getStringFromOwner(R.string.scparse_user_logintitle));
											logInCallback.done(this.currentUser(), e);
										} else if (userToAuthenticate != null) {
											SCParseLog.w("SCParse/AUTOLOGIN", userToAuthenticate.toLogName() + ": login credentials are damaged.  Attempting conversion to new user");
											userToAuthenticate.loadLocalData(new CountCallback() {
												public void done(int count, ParseException eLoad) {
													inst().createOrConvertAnonymousUserToOpaqueUser(new LogInCallback() {
														public void done(ParseUser user, ParseException e2) {
															// Success and a connection failure are handled
															// alike: the old user's data is copied into whatever
															// user is now current. The callback gets the
															// original error e, not e2.
															if (e2 == null || e2.getCode() == ParseException.CONNECTION_FAILED) {
																userToAuthenticate.getUserData().copyToCurrentUser(new SaveCallback() {
																	public void done(ParseException e2) {
																		logInCallback.done(inst().currentUser(), e);
																	}});
															} else {
																// The damaged-credentials alert is shown and backup
																// is turned off only when the conversion error is
																// one that can sync later. Either way the callback
																// gets the original error.
																if (SCParse.inst().errorCanSyncWithServerLater(e2)) {
																	SCParse.inst().showDamagedOpaqueCredentialsAlert(username);
																	SCParse.inst().setUserNotBackingUp(true);
																}
																logInCallback.done(inst().currentUser(), e);
															}
														}});
												}
											});
										} else {
											SCParseLog.w("SCParse/AUTOLOGIN", "user " + username + " cannot be retrieved.  Starting with new user");
											SCParse.inst().showLostOpaqueCredentialsAlert(username);
											this.createOrConvertAnonymousUserToOpaqueUser(logInCallback);
										}
									}
	/**
	 * Logs in with the given credentials. When reauthenticatingCurrentUser is true, the current
	 * user is remembered as the user to repair. Otherwise null is passed on, and a failure can
	 * only lead to the modal login or a fresh user.
	 */
	void							autoLogInUserWithUsernameAndPassword(final String username, final String password, final boolean reauthenticatingCurrentUser, final LogInCallback logInCallback) {
										if (reauthenticatingCurrentUser) {
											SCParseLog.w("SCParse/AUTOLOGIN", "re-authenticating " + this.currentUser().toLogName());
										} else {
											SCParseLog.w("SCParse/AUTOLOGIN", "logging in credentialed user " + username);
										}
										final SCParseUser authenticatingUser;
										if (reauthenticatingCurrentUser) {
											authenticatingUser = this.currentUser();
										} else {
											authenticatingUser = null;
										}
										// Missing or empty credentials skip the network call. The
										// error handler gets a null exception, so no user is
										// marked as having an invalid token.
										if (username == null || username.length() == 0 || password == null || password.length() == 0) {
											SCParseLog.w("SCParse/AUTOLOGIN", "damaged credentials for username: " + username + " with " + (password == null || password.length() == 0 ? "missing" : "present") + " password");
											this.autoLoginRespondToError(null, username, authenticatingUser, logInCallback);
											return;
										}
										// Captured so a failed login that still switched Parse's
										// current user can be logged.
										final SCParseUser prevUser = this.currentUser(); 
										ParseUser.logInInBackground(username, password, new LogInCallback() {
											public void done(ParseUser user, ParseException e) {
												SCParseUser loggedInUser = inst().currentUser();
												if (e != null) { 																		//- Failed login
													SCParseLog.w("SCParse/AUTOLOGIN", "re-authentication/login failed for " + username + ": " + e);
													if (prevUser != loggedInUser) {
														SCParseLog.w("SCParse/AUTOLOGIN", "failed login for " + username + " has still changed user from " + prevUser.toLogName() + " to " + loggedInUser.toLogName());
													}
													int ec = e.getCode();	
													// Errors that errorCanSyncWithServerLater accepts
													// end with the current user kept, except codes 209
													// and 206. Those codes, and any rejected error, go
													// to autoLoginRespondToError.
													if (ec != 209 && ec != 206 && SCParse.inst().errorCanSyncWithServerLater(e)) { 		//- ...and could sync later, proceed
														logInCallback.done(loggedInUser, e);
													} else {																			//- ...and couldn't sync later, we need to try something else
														inst().autoLoginRespondToError(e, username, authenticatingUser, logInCallback);
													}
												} else {																				//- Successful login
													// On success the invalid-token mark is cleared and
													// the credentials are saved under the username the
													// server returned. The app id is added to the user's
													// clients before completion.
													loggedInUser.setHasInvalidToken(false);
													Credentials.setUsernameAndPassword(loggedInUser.getUsername(), password);
													loggedInUser.addAppIDToClientsArray();
													logInCallback.done(loggedInUser, e);
												}
											}
										});
									}
	//------------------------------------------------------------------------------------------------------------------
	public void 					createOrConvertAnonymousUserToOpaqueUser(final LogInCallback logInCallback) {
										// An anonymous current user is converted in place, with 3
										// passed as the retry count. Otherwise the user is logged
										// out. If logging out leaves the same object current, a
										// new SCParseUser is built and converted instead. Either
										// way the callback gets the user that is current at
										// completion.
										if (this.currentUser().isAnonymous()) {
											this.currentUser().convertToOpaqueUserRetrying(3, new SignUpCallback() {
												public void done(ParseException e) {
													logInCallback.done(inst().currentUser(), e);
												}});
										} else {
											SCParseUser prevUser = this.currentUser();
											this.logOut();
											SCParseUser newUser = this.currentUser();
											if (newUser == prevUser) {
												newUser = new SCParseUser();
											}
											newUser.convertToOpaqueUserRetrying(3, new SignUpCallback() {
												public void done(ParseException e) {
													logInCallback.done(inst().currentUser(), e);
												}});
										} 
									}
	//=------------------------------------------------------------------------------------------------------------------
	public SCParseUser 				currentUser() {
										// Returns null whenever SCParse.doesParse() is false.
										// Otherwise it returns Parse's current user and logs each
										// identity change against sPrevCurUser.
										if (SCParse.doesParse() == false) return null;
										SCParseUser cur = (SCParseUser)ParseUser.getCurrentUser();
										if (cur != sPrevCurUser) {
											if (sPrevCurUser != null) {
												SCParseLog.i("SCParse/....LOGIN", "currentUser has changed from " + sPrevCurUser.toLogName() + " to " + cur.toLogName());
											} else {
												SCParseLog.i("SCParse/....LOGIN", "currentUser has changed from null to " + cur.toLogName());
											}
										    sPrevCurUser = cur;
										}
										return cur;
									}
	//------------------------------------------------------------------------------------------------------------------
	public void						handleLoginFailure(String recoveryMsg, final ParseException pe, final LogInCallback callback) {
										// The message comes from the exception, or a generic
										// string when pe is null. The callback gets a null user
										// only after the alert is dismissed. The sync timer
										// restarts here, because the login attempt stopped it.
										String errorMsg;
										if (pe != null) {
											errorMsg = pe.getLocalizedMessage();
										} else {
											errorMsg = SCParse.inst().getStringFromOwner(R.string.scparse_user_loginfailure_unknownreason);
										}
										SCParse.inst().showAlert(recoveryMsg, errorMsg, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												callback.done(null, pe);
											}});
										this.currentUser().synchronizeTimerStart();
									}
	//------------------------------------------------------------------------------------------------------------------
	public void 					logInWithEmailAndPassword(final String email, final String password, final LogInCallback logInCallback) {
										// Email is checked before password, so when both are empty
										// only the email message shows. Validation failures report
										// code 125 after the alert is dismissed.
										String alertTitle = SCParse.inst().getStringFromOwner(R.string.scparse_user_loginfailure_title);
										String errorMessage = null;
										if (email == null || email.length() == 0) {
											errorMessage = SCParse.inst().getStringFromOwner(R.string.scparse_user_entervalidemail);
										} else if (password == null || password.length() == 0) {
											errorMessage = SCParse.inst().getStringFromOwner(R.string.scparse_user_passwordmissing);
										}
							          	if (errorMessage != null) {
							          		final ParseException pe = new ParseException(125, errorMessage);
							          		SCParse.inst().showAlert(alertTitle, errorMessage, new DialogInterface.OnClickListener() {
								            	public void onClick(DialogInterface dialog, int which) {
								            		logInCallback.done(SCParseUserMgr.this.currentUser(), pe);
								            	}});
									    	return;
							    		}
										final SCParseUser prevUser = this.currentUser(); 
										boolean transferData = true;
										// Local data is loaded first for an unsigned user whose
										// data was never loaded, so the transfer choice can rest
										// on its real contents. Otherwise data is moved only from
										// an unsigned user with non-trivial data. Example: a
										// signed-up user gives false.
										if (prevUser.isSignedUp() == false && prevUser.getLocalDataLoadAttempted() == false) {
											SCParse.inst().showSpinner(true);
											prevUser.loadLocalData(new CountCallback() {
												public void done(int count, ParseException e) {
													SCParse.inst().showSpinner(false);
													inst().logInWithEmailAndPasswordTransferringData(email, password, prevUser.getUserData().hasNonTrivialData(), logInCallback);
												}});
										} else {
											if (prevUser.isSignedUp() || prevUser.getUserData().hasNonTrivialData() == false) {
												transferData = false;
											}
											this.logInWithEmailAndPasswordTransferringData(email, password, transferData, logInCallback);
										}
									}
	/**
	 * Stops the previous user's sync timer, then logs in with the email lowercased. A failed login
	 * or fetch goes to handleLoginFailure, which restarts the timer. On success the new user is
	 * fetched before credentials are saved and data is moved.
	 */
	public void 					logInWithEmailAndPasswordTransferringData(final String email, final String password, final boolean shouldTransferData, final LogInCallback logInCallback) {
										SCParse.inst().showSpinner(true);
										final SCParseUser prevUser = this.currentUser();	
										prevUser.synchronizeTimerStop();
										ParseUser.logInInBackground(email.toLowerCase(), password, new LogInCallback() {
											public void done(ParseUser newUser, ParseException e) {
												SCParse.inst().errorHandleSuccessOrFailure("SCParse/....LOGIN", "loginInBackground", e);
												if (e != null || newUser == null) {
													SCParse.inst().showSpinner(false);
													SCParseUserMgr.this.handleLoginFailure(SCParse.inst().getStringFromOwner(R.string.scparse_user_loginerror_title), e, logInCallback);
												} else {
													newUser.fetchInBackground(new GetCallback<SCParseUser>() {
														public void done(SCParseUser newUserFetched, final ParseException e) {
															SCParse.inst().showSpinner(false);
															if (e == null && newUserFetched != null) {
																// Identity comparison. If the fetched object is not
																// Parse's current user, logging out and re-reading
																// currentUser picks the user that is used from here
																// on.
																if (newUserFetched != SCParseUserMgr.inst().currentUser()) {
																	SCParseLog.w("SCParse/....LOGIN", "Successful login, but newUser (" + newUserFetched.toLogName() + ") != this.currentUser() (" + SCParseUserMgr.inst().currentUser().toLogName() + ")");
																	SCParseUserMgr.inst().logOut();
																	newUserFetched = SCParseUserMgr.inst().currentUser();
																}
																final SCParseUser newUser = newUserFetched;
																newUser.setHasInvalidToken(false);
																Credentials.setUsernameAndPassword(newUser.getUsername(), password);
																newUser.addAppIDToClientsArray();
																// Save errors from the copy are ignored: the
																// callback always gets a null error. The previous
																// user's data is unloaded once the user changes,
																// whether or not it was copied.
																if (prevUser != newUser && shouldTransferData == true) {
																	prevUser.getUserData().copyToCurrentUser(new SaveCallback() {
																		public void done(ParseException e) {
																			prevUser.getUserData().unload();
																			logInCallback.done(newUser, null);
																		}});
																} else {
																	if (prevUser != newUser) {
																		prevUser.getUserData().unload();
																	}
																	logInCallback.done(newUser, null);
																}
															} else {
																SCParseUserMgr.this.handleLoginFailure(SCParse.inst().getStringFromOwner(R.string.scparse_user_fetcherror_title), e, logInCallback);
															}
														}});
												}
											}});
									}
	//------------------------------------------------------------------------------------------------------------------
	public void 					logOut() {
										// createOrConvertAnonymousUserToOpaqueUser reads
										// currentUser right after this call to get the user left
										// in place.
										ParseUser.logOut();
									}
	//------------------------------------------------------------------------------------------------------------------
	public void 					sendForgotPasswordEmail(final String email, final RequestPasswordResetCallback resultCallback) {
										// An empty email never reaches the server. The alert is
										// shown, and once it is dismissed the callback gets code
										// 125.
										if (email == null || email.length() == 0) {
											String alertTitle = SCParse.inst().getStringFromOwner(R.string.scparse_user_forgotpwd_cantsendemail_title);
											final String errorMsg = SCParse.inst().getStringFromOwner(R.string.scparse_user_forgotpwd_cantsendemail_msg);
											SCParse.inst().showAlert(alertTitle, errorMsg, new DialogInterface.OnClickListener() {
	 											public void onClick(DialogInterface dialog, int which) {
													resultCallback.done(new ParseException(125, errorMsg));
												}});
											return;
										} 
										SCParse.inst().showSpinner(true);
				                        // The result alert puts the email into its text. After it
				                        // is dismissed, the callback, if present, gets the
				                        // request's exception, which is null on success.
				                        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
				                            public void done(final ParseException e) {
					                            SCParse.inst().showSpinner(false);
												String alertTitle, alertMsg;
				                            	if (e == null) {
		    										alertTitle = SCParse.inst().getStringFromOwner(R.string.scparse_user_forgotpwd_sentemail_title);
		    										alertMsg = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_user_forgotpwd_sentemail_msg), email);
		            							} else {
		            								alertTitle = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_user_forgotpwd_sentemailfailed_title), email);
		            								alertMsg = e.getLocalizedMessage();
		            							}
												SCParse.inst().showAlert(alertTitle, alertMsg, new DialogInterface.OnClickListener() {
		 											public void onClick(DialogInterface dialog, int which) {
		 												if (resultCallback != null) {
		 													resultCallback.done(e);
		 												}
		 											}});
				                            }
				                        });
									}
}
//=======================================================================================================================
