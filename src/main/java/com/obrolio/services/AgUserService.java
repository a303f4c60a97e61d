/*
 * Fetches a user record over HTTPS, sending an SSO ticket as the Authorization header, and parses
 * the JSON reply into AgUserAndroid with the shared application ObjectMapper. fetchAgUser is the
 * interactive path: it needs the StorageManager context to be a LayoutActivity, saves a valid user
 * on that activity and in UserStore, and maps failure statuses to broadcasts, marker objects or
 * dialogs posted to the main looper. requestAgUser and postAgUserWithRetry are quieter variants
 * without dialogs; postAgUserWithRetry also POSTs a network history body. On a 401, all three log
 * in again through the credentials in LayoutActivity.loginSession and repeat the request with the
 * new ticket, each with its own bound on repeats. readErrorBody and readResponseBody join the
 * lines of a stream and return null when it can't be read.
 */
package com.obrolio.services;

import android.content.Intent;
import android.os.Handler;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.inviu.ag.user.UserDeviceNetworkHistory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.ErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Get Ag User
 */
public class AgUserService {
	/**
	 * Tag passed with every Logger2 call from this class.
	 */
	private final static String LOG_TAG = "com.obrolio.services.AgUserService";

	/**
	 * Get the user from the ag user path.
	 */
	public static AgUserAndroid fetchAgUser(final int activityStoryFlowControl,
                                            String agUserGetUrl,
                                            String ssoTicket,
                                            final boolean  silent) {
		// Outcomes: the parsed user on success; an id marker (Error_ACCOUNTDISABLED,
		// Error_GINSTRDISABLED, Error_OLDLAUNCHER) for matching 401/403 bodies; a company "Err"
		// marker for other non-200 paths that don't return earlier; the requestAgUser result after
		// a ticket refresh; null otherwise.
		AgUserAndroid agUser = null;

		// The method stores the user on the activity, sends broadcasts through it and uses its
		// main looper for dialogs, so any other context returns null before a request is made.
		if (!(StorageManager.getInstance().getContext() instanceof LayoutActivity)) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, LOG_TAG, "ERROR: context is not LayoutActivity!");
			return null;
		}

		final LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getContext();

		URL url = null;
        HttpsURLConnection connection = null;

		try {
			long conenctionStartMs = (new Date()).getTime();

			url = new URL(agUserGetUrl);
			// The cast requires an https URL; an http URL yields a plain HttpURLConnection, the
			// cast throws, and the outer catch leaves the result null.
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			// The ticket is sent as the raw header value, with no scheme prefix added.
			connection.setRequestProperty("Authorization", ssoTicket);
			// Connect and read each get 20000 ms, i.e. 20 seconds, so a stalled server can hold
			// this call for about 40 seconds.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.connect();

			// Only status 200 takes this branch; every other code, including other 2xx codes, goes
			// to the else branch below.
			if (connection != null && connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				StringBuilder responseResult = readResponseBody(connection);

				// This changes the shared mapper for all its users, so JSON fields that
				// AgUserAndroid lacks are ignored instead of failing the parse.
				ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				try {
					// readResponseBody gives null when reading the input stream throws an
					// IOException.
					if (responseResult == null) {	Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "2. getAgUser ERROR: Server returned no data");
						return agUser;
					}

					String responseResultString = responseResult.toString();
					// An empty 200 body shows the no-response dialog and returns null.
					if (responseResultString == null || responseResultString.equals("")) {

                        Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "1. getAgUser ERROR: " + connection.getURL().toString() + " | Error: " + connection.getResponseCode() + " | Response: " + (responseResultString == null ? "null":responseResultString));


                        // Posting to the activity's main looper puts the dialog on the UI thread
                        // whatever thread runs the request.
                        new Handler(layoutActivity.getMainLooper()).post(new Runnable() {
							public void run() {
								if(!silent) {
									DialogHelper.showCodedErrorDialog(
											ErrorCodes.messageCodes.get("@string/$msgBoxLoginNoResponseServer"),
											ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxLoginNoResponseServer"));
								}

							}
						});

					} else {
						// Only the first 100 characters are logged; a 250-character body logs 100
						// characters followed by "...".
						Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "AgUser responseResult: " + responseResultString.substring(0, Math.min(100, responseResultString.length())) + "...");

						// Plain text match anywhere in the body, checked before any parse; the
						// result stays null.
						if (responseResultString.contains("access denied")) {
                            if(!silent) {
                                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxInvalidUserName"));
                            }
						} else {
							// JsonParseException (malformed JSON) and JsonMappingException (shape
							// mismatch) are both IOException subclasses, which is why they are
							// caught ahead of IOException below; each picks its own dialog.
							agUser = ObrolioLauncherApplication.objectMapper.readValue(responseResultString, AgUserAndroid.class);

							// A user without a non-empty userId is still returned, but not set on
							// the activity or saved to UserStore.
							if (agUser.getUserId() != null && !agUser.getUserId().equals("")) {
								layoutActivity.setAgUser(agUser);
								UserStore.saveAgUser(agUser);
							}
						}
					}
				} catch (JsonParseException jpe) {
					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "3. getAgUser ERROR: " + connection.getURL().toString() + " | " + jpe.getMessage() + "\n" + (jpe.getCause() != null ? jpe.getCause().toString() : ""));

					new Handler(layoutActivity.getMainLooper()).post(new Runnable() {
						public void run() {
							if (!silent) {
								DialogHelper.showCodedErrorDialog(
										ErrorCodes.messageCodes.get("@string/$msgBoxLoginBadUser"),
										ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxLoginBadUser"));
							}
						}
					});

				} catch (JsonMappingException jme) {
					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "4. getAgUser ERROR: " + connection.getURL().toString() + " | " + jme.getMessage() + "\n" + (jme.getCause() != null ? jme.getCause().toString() : ""));

					new Handler(layoutActivity.getMainLooper()).post(new Runnable() {
						public void run() {
							if (!silent) {
								DialogHelper.showCodedErrorDialog(
										ErrorCodes.messageCodes.get("@string/$msgBoxLoginBadUserSso"),
										ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxLoginBadUserSso"));
							}
						}
					});

				} catch (IOException ioe) {
					// Any other IOException from parsing shows the disabled-user dialog.
					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "5. getAgUser ERROR: " + connection.getURL().toString() + " | " + ioe.getMessage() + "\n" + (ioe.getCause() != null ? ioe.getCause().toString() : ""));


					new Handler(layoutActivity.getMainLooper()).post(new Runnable() {
						public void run() {
							// Failures inside the posted dialog are caught here so they don't
							// escape on the main thread.
							try {
								if (!silent) {
									DialogHelper.showCodedErrorDialog(ErrorCodes.messageCodes.get("@string/$msgBoxDisabledUserException"),
											ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxDisabledUserException"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

			} else {
				// These status checks are separate ifs, not else-ifs, so a 401 that doesn't return
				// still passes through the later checks and ends with the "Err" marker.
				if (connection.getResponseCode() == 401) {
					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "5-1. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

					StringBuilder responseResult = readErrorBody(connection);

					// If the error body can't be read, no re-login happens and the call falls
					// through to the "Err" marker.
					if (responseResult != null) {
						// A 401 whose error body contains "8088" is treated as a disabled account:
						// a broadcast is sent and a marker user with id "Error_ACCOUNTDISABLED" is
						// returned.
						if (responseResult.toString().contains("8088")) {
							Intent intent = new Intent();
							intent.setAction("com.obrolio.ACCOUNT_DISABLED");
							layoutActivity.sendBroadcast(intent);

							agUser = new AgUserAndroid();
							agUser.setId("Error_ACCOUNTDISABLED");

							return agUser;
						} else {
							// The re-login uses NFC when the stored credentials carry a non-empty
							// nfc value, otherwise a normal login; the new SsoUser replaces the
							// one on the session.
							SsoUser ssoUser = null;

							//  Refresh SSO user token
							if (LayoutActivity.loginSession != null && LayoutActivity.loginSession.getLoginCredentials() != null) {
								Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
								if (LayoutActivity.loginSession.getLoginCredentials().getNfc() != null && !LayoutActivity.loginSession.getLoginCredentials().getNfc().equals("")) {
									ssoUser = UserAuthService.loginNfc(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
								} else {
									ssoUser = UserAuthService.login(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
								}

								LayoutActivity.loginSession.setSsoUser(ssoUser);
							}

							//  Request the user again only if the ticket changed
							if (!ssoTicket.equals(ssoUser.getTicket())) {
								Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
								// The retry goes through the public requestAgUser, which may
								// repeat once more; its result is returned without being saved on
								// the activity or in UserStore and without dialogs.
								return requestAgUser(agUserGetUrl, ssoUser.getTicket());
							}
						}
					}
				}

				// getResponseCode returns the status already read, so repeated calls here don't
				// send new requests.
				if (connection.getResponseCode() == 403) {

					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "6. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());


					StringBuilder responseResult = readErrorBody(connection);

					if (responseResult != null) {


						String err = responseResult.toString();


						// The body tests run in order 1017, 1018, 1020, and the first match wins:
						// a body containing both "1018" and "1020" yields the Error_OLDLAUNCHER
						// marker.
						if (err.contains("1017")) {
							Intent intent = new Intent();
							intent.setAction("com.obrolio.OBROLIO_DISABLED");
							layoutActivity.sendBroadcast(intent);

							agUser = new AgUserAndroid();
							agUser.setId("Error_GINSTRDISABLED");

							return agUser;
						}

						if (err.contains("1018")) {
							Intent intent = new Intent();
							intent.setAction("com.obrolio.DB_UNAUTHORIZED");
							layoutActivity.sendBroadcast(intent);

							agUser = new AgUserAndroid();
							agUser.setId("Error_OLDLAUNCHER");

							return agUser;
						}

						if (err.contains("1020")) {
							Intent intent = new Intent();
							intent.setAction("com.obrolio.LAUNCHER_DISABLED");
							layoutActivity.sendBroadcast(intent);

							// Unlike the two cases above, this one returns null rather than a
							// marker user.
							return null;
						} else {
							// Copied to a final local so the anonymous Runnable can read the
							// status code when it later runs on the main thread.
							final HttpsURLConnection failedConnection = connection;

							// After the dialog is posted, control falls through to the logging
							// below and returns the "Err" marker.
							new Handler(layoutActivity.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									try {
										if (!silent) {
											DialogHelper.showCodedErrorDialog(ErrorCodes.messageCodes.get("@string/$msgBoxDisabledUserException"),
													ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxDisabledUserException") + " Err # " + failedConnection.getResponseCode());
										}
									} catch (IOException ioe) {
										ioe.printStackTrace();
									}
								}
							});
						}
					}
				}

				// 504, 500 and 404 are only logged with their own prefixes; they end with the same
				// "Err" marker as any other unmatched status.
				if (connection.getResponseCode() == 504) {

					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "7. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());
				}

				if (connection.getResponseCode() == 500) {

					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "8. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());
				}

				if (connection.getResponseCode() == 404) {

					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "9. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());
				}

				Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "Unexpected HTTP response code: " + connection.getResponseCode());

				// Any other outcome is returned as an error marker
				agUser = new AgUserAndroid();
				// This marker is told apart by its company value rather than by an id, unlike the
				// id markers above.
				agUser.setCompany("Err");
				return agUser;
			}
		} catch (Exception ioe) {
			// Any exception (bad URL, timeout, failed cast) only prints a stack trace, and the
			// method returns whatever agUser holds at that point.
			ioe.printStackTrace();
		} finally {
			if (connection != null) {
				// The finally block disconnects on every exit path, including the early returns
				// inside the try.
				connection.disconnect();
			}
		}

		return agUser;
	}


	/**
	 * Gets the user from the ag user path.
	 */
	public static AgUserAndroid requestAgUser(String agUserGetUrl,
                                            String ssoTicket) {
		// The public entry allows one extra request after a ticket refresh.
		return requestAgUser(agUserGetUrl, ssoTicket, true);
	}

	private static AgUserAndroid requestAgUser(String agUserGetUrl,
                                            String ssoTicket,
                                            boolean retryOnNewTicket) {
		// Quiet variant: no dialogs, broadcasts or storage. It returns the parsed user, an
		// Error_ACCOUNTDISABLED marker on a 401 whose body contains "8088", or null for empty
		// bodies, "access denied", parse errors, other statuses and exceptions.
		AgUserAndroid agUser = null;

		URL url = null;
		HttpsURLConnection connection = null;

		try {
			long conenctionStartMs = (new Date()).getTime();

			url = new URL(agUserGetUrl);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", ssoTicket);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.connect();

			// Statuses other than 200 and 401 skip both branches and return null without a log
			// entry.
			if (connection != null && connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}

				ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				try {
					String responseResultString = builder.toString();
					// An empty body and an "access denied" body both leave the result null without
					// a dialog.
					if (responseResultString == null || responseResultString.equals("")) {

					} else {
						Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "AgUser responseResult: " + responseResultString.substring(0, Math.min(100, responseResultString.length())) + "...");

						if (responseResultString.contains("access denied")) {

						} else {
							agUser = ObrolioLauncherApplication.objectMapper.readValue(responseResultString, AgUserAndroid.class);
						}
					}
				} catch (Exception ioe) {
					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "1. getAgUser ERROR: " + url.toString() + " | " + ioe.getMessage() + "\n" + (ioe.getCause() != null ? ioe.getCause().toString() : ""));
					ioe.printStackTrace();
				}

			} else if (connection != null && connection.getResponseCode() == 401) {
				Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "1-1. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

				StringBuilder responseResult = readErrorBody(connection);

				if (responseResult != null) {
					// Same marker as fetchAgUser, but no broadcast is sent here.
					if (responseResult.toString().contains("8088")) {
						agUser = new AgUserAndroid();
						agUser.setId("Error_ACCOUNTDISABLED");
					} else {
						SsoUser ssoUser = null;

						//  Refresh SSO user token
						if (LayoutActivity.loginSession != null && LayoutActivity.loginSession.getLoginCredentials() != null) {
							Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
							if (LayoutActivity.loginSession.getLoginCredentials().getNfc() != null && !LayoutActivity.loginSession.getLoginCredentials().getNfc().equals("")) {
								ssoUser = UserAuthService.loginNfc(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
							} else {
								ssoUser = UserAuthService.login(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
							}

							LayoutActivity.loginSession.setSsoUser(ssoUser);
						}

						//  Request the user again only if the ticket changed
						if (retryOnNewTicket && (ssoTicket == null && ssoUser.getTicket() != null
								|| ssoTicket != null && !ssoTicket.equals(ssoUser.getTicket()))) {
							// The ticket comparison treats a null ticket changing to a non-null
							// one as a change. The retry passes false, so for ticket "a" refreshed
							// to "b" one more request goes out with "b"; if that also gets a 401,
							// the login refreshes again but no third request is sent.
							Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
							return requestAgUser(agUserGetUrl, ssoUser.getTicket(), false);
						}
					}
				}
			}
		} catch (Exception ioe) {
			Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "2. getAgUser ERROR: " + url.toString() + " | " + ioe.getMessage() + "\n" + (ioe.getCause() != null ? ioe.getCause().toString() : ""));
			ioe.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return agUser;
	}

	/**
	 * getErrorStream returns null when there is no error body; the InputStreamReader constructor
	 * then throws NullPointerException, which is caught, giving null. Lines are joined without
	 * separators.
	 */
	public static StringBuilder readErrorBody(HttpsURLConnection con) {
		StringBuilder responseResult = new StringBuilder();
		BufferedReader in = null;

		try {
			in = new BufferedReader(new InputStreamReader(con.getErrorStream()));

			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				responseResult.append(inputLine);
			}

			return responseResult;
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Called only after a 200 in this class, since getInputStream throws an IOException for error
	 * statuses; on failure it returns null. Line breaks are dropped.
	 */
	public static StringBuilder readResponseBody(HttpsURLConnection con) {
		StringBuilder responseResult = new StringBuilder();
		BufferedReader in = null;

		try {
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));

			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				responseResult.append(inputLine);
			}

			return responseResult;
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
	}

	public static AgUserAndroid postAgUserNetworkHistory(String agUserHistoryurl,
										 UserDeviceNetworkHistory networkHistory,
										 String ssoTicket) {

		// Each call here starts a fresh counter; the refresh-and-retry paths below reuse it, so
		// the attempt guard allows one retry after a token refresh.
		AtomicInteger counter = new AtomicInteger();
		return postAgUserWithRetry(agUserHistoryurl, ssoTicket, networkHistory, counter);
	}

	private static AgUserAndroid postAgUserWithRetry(String agUserHistoryurl,
									 String ssoTicket,
									 UserDeviceNetworkHistory networkHistory,
									 AtomicInteger counter) {
		// Result: the parsed user, an Error_ACCOUNTDISABLED marker, or null for every other
		// outcome that reaches the end.
		AgUserAndroid agUser = null;

		// Only the first call on a counter and one retry perform the request
		int attemps = counter.incrementAndGet();
		// The counter is incremented before any network work, so a third call sharing the same
		// counter returns null without sending anything; the first call always sees 1.
		if (attemps > 2) {
			Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "getAgUserShadow: counter=" + attemps);
			return null;
		}

		URL url = null;
		HttpsURLConnection connection = null;

		try {
			long conenctionStartMs = (new Date()).getTime();

			url = new URL(agUserHistoryurl);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", ssoTicket);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			// Output must be enabled before getOutputStream; that call connects implicitly, so the
			// later connect() adds no second connection.
			connection.setDoOutput(true);

			try(OutputStream os = connection.getOutputStream()) {

				// The history is serialized with the shared mapper and sent as UTF-8.
				// Try-with-resources closes the stream before the response is read.
				String jsonInputString = ObrolioLauncherApplication.objectMapper.writeValueAsString(networkHistory);
				byte[] input = jsonInputString.getBytes("utf-8");
				os.write(input, 0, input.length);
			}

			connection.connect();

			if (connection != null && connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}

				ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				try {
					String responseResultString = builder.toString();
					if (responseResultString == null || responseResultString.equals("")) {

					} else {

						if (responseResultString.contains("access denied")) {

						} else {
							agUser = ObrolioLauncherApplication.objectMapper.readValue(responseResultString, AgUserAndroid.class);
							Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "AgUser: " + agUser.toString());
							// Returning here still runs the finally block, so the connection is
							// disconnected.
							return agUser;
						}
					}
				} catch (Exception ioe) {

					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "1. getAgUser ERROR: " + url.toString() + " | " + ioe.getMessage() + "\n" + (ioe.getCause() != null ? ioe.getCause().toString() : ""));
					ioe.printStackTrace();
				}

			} else {
				if (connection != null && connection.getResponseCode() == 401) {
					Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "1-1. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

					StringBuilder responseResult = readErrorBody(connection);
					if (responseResult != null) {
						String responseResultString = responseResult.toString();

						if (responseResultString.contains("8088")) {

							agUser = new AgUserAndroid();
							agUser.setId("Error_ACCOUNTDISABLED");

							return agUser;
						}

						// A 401 body containing "1001" returns null without any re-login.
						if (responseResultString.contains("1001")) {
							return agUser;
						}

						//  Refresh SSO user token
						SsoUser ssoUser = null;
						if (LayoutActivity.loginSession != null && LayoutActivity.loginSession.getLoginCredentials() != null) {
							Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
							if (LayoutActivity.loginSession.getLoginCredentials().getNfc() != null && !LayoutActivity.loginSession.getLoginCredentials().getNfc().equals("")) {
								ssoUser = UserAuthService.loginNfc(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
							} else {
								ssoUser = UserAuthService.login(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
							}

							LayoutActivity.loginSession.setSsoUser(ssoUser);
						}

						//  Request the user again only if the ticket changed
						if (!ssoTicket.equals(ssoUser.getTicket())) {
							Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
							return postAgUserWithRetry(agUserHistoryurl, ssoUser.getTicket(), networkHistory, counter);
						}

					} else {

						//  Refresh SSO user token
						SsoUser ssoUser = null;
						if (LayoutActivity.loginSession != null && LayoutActivity.loginSession.getLoginCredentials() != null) {
							Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh SsoUser in getAgUser()!");
							if (LayoutActivity.loginSession.getLoginCredentials().getNfc() != null && !LayoutActivity.loginSession.getLoginCredentials().getNfc().equals("")) {
								ssoUser = UserAuthService.loginNfc(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
							} else {
								ssoUser = UserAuthService.login(new SsoUser(), LayoutActivity.loginSession.getLoginCredentials());
							}

							LayoutActivity.loginSession.setSsoUser(ssoUser);
						}

						//  Request the user again only if the ticket changed
						if (ssoTicket == null ? ssoUser.getTicket() != null : !ssoTicket.equals(ssoUser.getTicket())) {
							Logger2.logGroup(Logger2.LogGroup.SERVICE, LOG_TAG, "Refresh AgUser again after SsoUser refresh!");
							return postAgUserWithRetry(agUserHistoryurl, ssoUser.getTicket(), networkHistory, counter);
						}
					}
				} else {
					// Statuses other than 200 and 401 are only logged when an error body can be
					// read, and the method returns null.
					StringBuilder responseResult = readErrorBody(connection);
					if (responseResult != null) {
						String responseResultString = responseResult.toString();
						Logger2.logGroup(Logger2.LogGroup.EXCEPTION, LOG_TAG, "2.0 getAgUser ERROR: " + responseResultString);
					}
				}
			}
		} catch (Exception ioe) {
			// Exceptions are logged with the target URL and their cause, including failures while
			// serializing the history body.
			Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, "2. getAgUser ERROR: " + url.toString() + " | " + ioe.getMessage() + "\n" + (ioe.getCause() != null ? ioe.getCause().toString() : ""));
			ioe.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return agUser;
	}
}
