/*
 * Runs one configuration-set app inside a single activity. onCreate wraps the pager in a
 * RelativeLayout, opens the alphabetically first layout file and checks permissions; openLayout
 * later inflates further layouts on demand and switches the pager to them. Going back uses the
 * pager stack, falling back to the preceding page. Widgets and services register with the activity
 * and follow its lifecycle: they are resumed, paused and destroyed with it. Results from started
 * activities are routed by request code, and screen state is backed up on pause and offered for
 * restoring on resume.
 */
package com.obrolio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.ViewCache;
import com.obrolio.layout.ViewRegistry;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.services.GpsEntry;
import com.obrolio.services.LocationService;
import com.obrolio.services.ReplicationManager;
import com.obrolio.services.VideoCapture;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.BackupManager;
import com.obrolio.storage.database2.UserRecord;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.CacheUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.PermissionUtils;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.GnLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Hosts the screens of the open configuration-set app. Each layout is inflated once into the
 * ViewCache; the pager shows one of their root views at a time and keeps the back stack. The
 * activity also holds the session (login, user), the id tables of the inflater and the device
 * services that widgets register while they are on screen.
 */
public class LayoutActivity extends AppCompatActivity {

	private final static String logTag = LayoutActivity.class.getName();

	/**
	 * Both statics are set in onCreate and onResume. onDestroy clears them only while they still
	 * point at this activity, so a newer activity keeps its reference.
	 */
	public static LayoutActivity instance;
	public static LayoutActivity currentActivity;
	/**
	 * Static, so it outlives a single activity; nothing in this class assigns it.
	 */
	public static LoginSession loginSession;
	// While true, widget listeners do not run their actions.
	public static boolean eventsDisabled = false;

	/**
	 * Widgets that follow the activity's lifecycle.
	 */
	public interface LifecycleListener {
		void onPause();

		void onResume();

		void onDestroy();
	}

	/**
	 * The credentials of the current login and the SSO user the server answered with.
	 */
	public static class LoginSession {
		private LoginData loginCredentials;
		private SsoUser ssoUser;

		public LoginSession(LoginData loginCredentials, SsoUser ssoUser) {
			this.loginCredentials = loginCredentials;
			this.ssoUser = ssoUser;
		}

		public LoginData getLoginCredentials() {
			return loginCredentials;
		}

		public void setSsoUser(SsoUser ssoUser) {
			this.ssoUser = ssoUser;
		}

		public String getTicket() {
			return ssoUser != null ? ssoUser.getTicket() : null;
		}
	}

	// screens: the inflater fills idNames (root id -> "@+id/name"), rootIds (pager index -> root
	// id), rootViews (root id -> this activity's root view; the static ViewCache may by now hold the
	// next activity's screen under the same id), idTable ("@+id/name" -> id) and nextId
	public FragmentViewPager viewPager;
	public Hashtable<String, String> idNames;
	public ArrayList<Integer> rootIds;
	public HashMap<Integer, View> rootViews = new HashMap<Integer, View>();
	public Hashtable<String, Integer> idTable = new Hashtable<String, Integer>();
	/**
	 * reload resets this to 0 together with the id tables.
	 */
	public int nextId = 0;
	public Stack<Integer> pagerStack = new Stack<Integer>();
	public boolean pagerStackLocked = false;
	public boolean childLayoutsLoaded = false;
	public ViewGroup topLayout;

	// session: the local user record of the login (empty until a login fills it) and the AG user
	// the server sent
	public UserRecord user = new UserRecord();
	private AgUserAndroid agUser;

	// device services
	public String nextNfcTarget;
	public boolean nfcSequenceEnabled = false;
	public boolean ignoreFocusChanges = false;
	public GpsEntry mockLocation;
	private HashMap<Integer, ServiceBase> nfcServices = new HashMap<Integer, ServiceBase>();
	private ServiceBase qrService;
	private ArrayList<ServiceBase> locationServices = new ArrayList<ServiceBase>();
	private ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();
	private View signatureWidget;
	private VideoCapture videoCapture;
	/**
	 * True between onResume and onPause; a location service registered in that window is resumed
	 * on the spot.
	 */
	private boolean resumed = false;
	private boolean busy = false;
	private IntentBroadcastReceiverGateway receiverGateway = new IntentBroadcastReceiverGateway();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onCreate()");
		instance = this;
		currentActivity = this;
		StorageManager.init(this);

		topLayout = new RelativeLayout(this);
		viewPager = new FragmentViewPager(this);
		topLayout.addView(viewPager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(topLayout);
		receiverGateway.registerReciever(this);
		CacheUtils.initStorage(this, StorageManager.getInstance());
		LocationService.injectMockLocation(this);

		// With no layout file this opens nothing and the pager stays empty.
		openLayout(getFirstLayoutName());
		// the permissions the app's settings/permissions.xml names; the answers come back below
		PermissionUtils.checkAllPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.checkPermissionResults(requestCode, permissions, grantResults);
	}

	/**
	 * The current app's first layout file, in name order.
	 */
	private String getFirstLayoutName() {
		String[] names = AppFiles.INSTANCE.getLayoutFolder(ObrolioLauncherApplication.getInstance().getCurrentApp()).list();
		// File.list returns null when the folder is missing or unreadable, and an empty array when
		// it holds nothing; both cases return null.
		if (names == null || names.length == 0) {
			Logger2.logGroup(LogGroup.EXCEPTION, logTag, "no layout in app " + ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
			return null;
		}
		// list gives no fixed order, so sorting makes the choice stable: "a_main.xml" wins over
		// "b_form.xml".
		Arrays.sort(names);
		return names[0];
	}

	/**
	 * Shows the layout whose first android:id is the given one, or the file of that name (ending
	 * in ".xml"); it is inflated on first use. Returns false when no such layout loads.
	 */
	public boolean openLayout(String layoutName) {
		if (layoutName == null) {
			return false;
		}
		// busy is true only while this method runs; the finally clears it on every return and on
		// an exception.
		busy = true;
		try {
			int rootId = ViewUtils2.getIdAfterSlash(layoutName, idTable);
			if (!ViewCache.containsView(rootId)) {
				// Roots are counted before inflating so the new layout's root is the first id
				// appended after them. With two roots known, loadLayout adds a third and
				// rootIds.get(2) is shown. No new entry means the layout did not load.
				int loaded = rootIds == null ? 0 : rootIds.size();
				ViewUtils2.loadLayout(layoutName, 0, false);
				if (rootIds == null || rootIds.size() == loaded) {
					return false;
				}
				rootId = rootIds.get(loaded);
			}
			// The pager gets the full list each time, so a root just appended becomes a page
			// before it is selected.
			viewPager.setRootIds(rootIds);
			viewPager.setCurrentItem(rootIds.indexOf(rootId));
			return true;
		} finally {
			busy = false;
		}
	}

	/**
	 * Goes back to the screen on top of the back stack, or to the one before the current one.
	 */
	public void previousPage() {
		// The back stack wins. With the stack empty, page 3 goes to 2, and page 0 gives -1, which
		// changes nothing.
		int index = pagerStack.isEmpty() ? viewPager.getCurrentItem() - 1 : pagerStack.pop();
		if (index >= 0) {
			viewPager.setCurrentItem(index, true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back actions run on every hardware back press, including when the press then leaves the
		// activity from the first page.
		ActionResolver.getInstance().runBackLoad(this, ActionResolver.BackScope.HARDWARE);
		if (viewPager.getCurrentItem() > 0) {
			previousPage();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Drops all inflated screens and shows the first layout again, from the files as they are now.
	 */
	public void reload() {
		// Caches and id tables are cleared first, so openLayout finds nothing cached and inflates
		// from the files again; rootIds set to null makes it count new roots from 0.
		ViewCache.clearAll();
		ViewRegistry.clearAll();
		viewPager.removeAllViews();
		rootIds = null;
		idNames = null;
		idTable.clear();
		nextId = 0;
		pagerStack.clear();
		openLayout(getFirstLayoutName());
	}

	/**
	 * Root view id of the screen on display.
	 */
	public int getCurrentLayoutId() {
		// Returns View.NO_ID, which is -1, when the pager shows no page.
		return viewPager.getCurrentView() != null ? viewPager.getCurrentView().getId() : View.NO_ID;
	}

	/**
	 * Removes what was laid over the screens (an enlarged photo); the pager stays.
	 */
	public void closeTopView() {
		// Walks from the end so that removing a child does not shift the ones still to visit.
		for (int i = topLayout.getChildCount() - 1; i >= 0; i--) {
			if (topLayout.getChildAt(i) != viewPager) {
				topLayout.removeViewAt(i);
			}
		}
	}

	public AgUserAndroid getCurrentUser() {
		return agUser;
	}

	/**
	 * The AG user the server answered for the login: the logged-in user, whose replication details
	 * (sync server URL and cookies) start the push, first-run and command pull replicators; the foreground
	 * ObrolioService reports the first run's progress.
	 */
	public void setAgUser(AgUserAndroid agUser) {
		this.agUser = agUser;
		// The user is also published in the static GnLogin.loggedInUser. agUser must not be null,
		// as its replication details are read at once.
		GnLogin.loggedInUser = agUser;
		// The details are in place before any replicator call below.
		ReplicationManager.replicationDetails = agUser.getReplicationDetails();
		StorageManager.getInstance().getConfigurationReplicator().onStart();
		StorageManager.getInstance().getConfigurationReplicator().onStop();
		// the launcher's command pulls (general and all companies' commands)
		StorageManager.getInstance().getConfigurationReplicator().onPause();
		StorageManager.getInstance().getConfigurationReplicator().onResume();
		// Each call starts the service again; startService on a running service delivers another
		// start command to it.
		startService(new Intent(this, ObrolioService.class));
	}

	public LoginSession getLoginSession() {
		return loginSession;
	}

	/**
	 * True while a layout is being loaded.
	 */
	public boolean isBusy() {
		return busy;
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * Takes the focus off the screen before a service's trigger action runs, without firing the
	 * widgets' focus-lost actions.
	 */
	public void prepareForTriggerAction() {
		// The flag is true only while clearFocus runs, so focus handlers that read it can tell
		// this clearing apart. Nothing happens when no view has focus.
		ignoreFocusChanges = true;
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
		ignoreFocusChanges = false;
	}

	public void onNfcAction() {
		prepareForTriggerAction();
	}

	public void registerNfcService(int classId, ServiceBase service) {
		nfcServices.put(classId, service);
	}

	/**
	 * A tag laid on the device comes back through the NFC services' foreground dispatch.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Iterates a copy so that a service which registers or unregisters during dispatch does
		// not break the loop over the map.
		for (ServiceBase service : new ArrayList<ServiceBase>(nfcServices.values())) {
			service.dispatchIntent(intent);
		}
	}

	public void unregisterNfcService(int classId) {
		nfcServices.remove(classId);
	}

	public void registerQrService(ServiceBase service) {
		qrService = service;
	}

	/**
	 * A service registered while the activity is in the foreground is resumed at once; later it
	 * follows the activity's pause and resume.
	 */
	public void registerLocationService(ServiceBase service) {
		// Duplicates are ignored, so a service is never resumed twice for one registration.
		if (!locationServices.contains(service)) {
			locationServices.add(service);
			if (resumed) {
				service.onResumeReceived();
			}
		}
	}

	public void unregisterLocationService(ServiceBase service) {
		locationServices.remove(service);
	}

	public void addLifecycleListener(LifecycleListener listener) {
		if (!lifecycleListeners.contains(listener)) {
			lifecycleListeners.add(listener);
		}
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.remove(listener);
	}

	public void setSignatureWidget(View signatureWidget) {
		this.signatureWidget = signatureWidget;
	}

	public void setVideoCapture(VideoCapture videoCapture) {
		this.videoCapture = videoCapture;
	}

	/**
	 * Delivers a result as if an activity started for it had returned it.
	 */
	public void sendActivityResult(int requestCode, int resultCode, Intent data) {
		// Goes straight into onActivityResult, so the same routing handles it.
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches are tried in order and the first match wins: the video capture, request code 6
		// for the signature, the photo and document services, then the QR service.
		if (requestCode == com.obrolio.R.id.intent_fragment_capture_video && videoCapture != null) {
			// a recording cancelled in the camera app comes back without data: nothing to store
			if (resultCode == RESULT_OK) {
				videoCapture.onVideoResult(data);
			}
		} else if (requestCode == 6 && signatureWidget instanceof com.obrolio.services.async.BundleCallback) {
			// The signature widget that started CaptureSignature gets its result.
			if (resultCode == RESULT_OK && data != null) {
				((com.obrolio.services.async.BundleCallback) signatureWidget).processFinish(data.getExtras());
			}
		} else if (com.obrolio.services.PhotoService.deliverResult(requestCode, resultCode, data)
				|| com.obrolio.services.DocumentPicker.deliverResult(requestCode, resultCode, data)) {
			// A GnMediaAction's photo or document request came back; its service has handled it.
		} else if (resultCode == RESULT_OK && qrService != null && data != null) {
			// Any request code that no earlier branch claimed reaches the QR branches when a QR
			// service is registered. The service gets the data only for an OK result that carries
			// data.
			qrService.dispatchIntent(data);
		} else if (qrService != null) {
			// The scan was left without a code: the next start launches the scanner again.
			qrService.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again because another LayoutActivity's onCreate or onResume may have replaced these
		// statics meanwhile.
		instance = this;
		currentActivity = this;
		StorageManager.init(this);
		resumed = true;
		for (ServiceBase service : getServices()) {
			service.onResumeReceived();
		}
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(lifecycleListeners)) {
			listener.onResume();
		}
		ActionResolver.getInstance().runOnResume(this);
		// once the user is known, a saved screen state is offered for restoring, once per run
		if (BackupManager.backupAllowed == null && agUser != null && BackupManager.hasStackEntries(this)) {
			DialogHelper.showRestorationDialog();
		}
	}

	/**
	 * The window gets the focus back when the restoration dialog is answered; a yes restores the
	 * saved screens once.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && Boolean.TRUE.equals(BackupManager.backupAllowed)) {
			// Cleared before restoring so that a later focus gain cannot run the restore a second
			// time.
			BackupManager.backupAllowed = false;
			BackupManager.runRestore(this, viewPager.getCurrentView());
		}
	}

	@Override
	protected void onPause() {
		// Cleared first so a location service registered while pausing is not resumed. The backup
		// runs after all services and listeners have paused, and before super.onPause.
		resumed = false;
		ActionResolver.getInstance().runOnPause(this);
		for (ServiceBase service : getServices()) {
			service.onPause();
		}
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(lifecycleListeners)) {
			listener.onPause();
		}
		BackupManager.runBackup(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Listeners are called on a copy, so one may remove itself while being notified.
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(lifecycleListeners)) {
			listener.onDestroy();
		}
		// the widgets of this activity's own screens stop (a server status its polling)
		for (View root : rootViews.values()) {
			ActionResolver.getInstance().removeWidgets(root);
		}
		receiverGateway.unregisterReceiver();
		if (instance == this) {
			instance = null;
		}
		if (currentActivity == this) {
			currentActivity = null;
		}
		super.onDestroy();
	}

	private ArrayList<ServiceBase> getServices() {
		// A fresh list on each call: NFC services, then the QR service, then location services. A
		// service registered in two roles is called twice.
		ArrayList<ServiceBase> services = new ArrayList<ServiceBase>(nfcServices.values());
		if (qrService != null) {
			services.add(qrService);
		}
		services.addAll(locationServices);
		return services;
	}
}
