/*
 * Checks in the background whether the app's server can be reached and turns the answer into an
 * HTTP-style status code. Two raw reachability probes run first: one on the server's host and
 * port, and, when replication details with a URL exist, one on the replication host at port 6984.
 * If either probe fails, the result is 404 at once. Otherwise a GET to the api/ping URL returns
 * its real response code, with 504 for a socket timeout and 400 for other failures. On the main
 * thread the code goes to one of two listener methods chosen by followUpCheck.
 */
package com.obrolio.services.address;

import android.content.Context;
import android.os.AsyncTask;

import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.services.ReplicationManager;
import com.obrolio.services.async.HostCheckCallback;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.utils.NetworkUtils;
import com.obrolio.utils.StringUtils2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class AsyncHostCheck extends AsyncTask<String, Void, Integer>{

	private HostCheckCallback listener;
	private Context context;
	/**
	 * Selects isFollowUpCheck instead of onHostChecked when the result is delivered.
	 */
	private boolean followUpCheck = false;
	
	private static final String LOG_TAG = "com.obrolio.services.address.AsyncHostCheck";
	
	public AsyncHostCheck(Context context, HostCheckCallback listener, boolean followUpCheck){
		this.listener = listener;
		this.context = context;
		this.followUpCheck = followUpCheck;
	}

	@Override
	protected Integer doInBackground(String... userNames) {
		long t1 = new Date().getTime();
		// The empty path builds the server's base URL, used only for its host and port; the ping
		// request goes to the api/ping URL.
		String targetName = UrlBuilder.create("").build();
		String pingName = UrlBuilder.create("api/ping").build();
        // A raw TCP check on the server URL's port runs first, so an unreachable host is reported
        // without waiting for the 20-second HTTP timeouts.
        if (!NetworkUtils.isHostReachable(StringUtils2.getUrlHost(targetName), getUrlPort(targetName))) {
        	Logger2.logGroup(LogGroup.CONNECTION, LOG_TAG, "1. AsyncHostCheck: HTTP_NOT_FOUND: " + targetName);
        	return 404; 
        }
        try {
            if (ReplicationManager.replicationDetails != null && ReplicationManager.replicationDetails.getUrl() != null && !NetworkUtils.isHostReachable(new URL(ReplicationManager.replicationDetails.getUrl()).getHost(), 6984)) {
            	Logger2.logGroup(LogGroup.CONNECTION, LOG_TAG, "2. AsyncHostCheck: HTTP_NOT_FOUND: " + targetName);
            	return 404;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            URL targetUrl = new URL(pingName);
            HttpsURLConnection targetConnection = (HttpsURLConnection) targetUrl.openConnection();
            targetConnection.setRequestMethod("GET");
            targetConnection.setReadTimeout(20000);
            targetConnection.setConnectTimeout(20000);
            // getResponseCode sends the request, so any status, including 4xx and 5xx from the
            // server, is returned unchanged.
            return targetConnection.getResponseCode();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 400;
        } catch (IOException e) {
            e.printStackTrace();
            // A timeout of either the 20-second connect or the 20-second read becomes 504; every
            // other I/O failure becomes 400.
            if (e instanceof SocketTimeoutException) {
            	return 504;
            } else return 400;
        }
	}
	
	/**
	 * The URL's port, or its protocol's default port (443 for https); 443 for no URL.
	 */
	private static int getUrlPort(String url) {
		try {
			URL u = new URL(url);
			return u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
		} catch (MalformedURLException e) {
			return 443;
		}
	}

    protected void onPostExecute(Integer result) {
    	
    	notifyResult(result);
    }

	protected void notifyResult(Integer result) {
		if(followUpCheck) {
			listener.isFollowUpCheck(result);
		}
		else {
			listener.onHostChecked(result);
		}
    	// get rid of references
    	listener = null;
    	context = null;
	}
	
}
