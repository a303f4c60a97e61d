/*
 * Base for services that an Activity hosts and drives. The constructor rejects codes containing
 * spaces and, when the context is an Activity, hands the service to each consumer interface that
 * activity implements so it can forward pause and resume. start and stop check the running flag,
 * call the subclass hook, update the flag and then fire callbacks. Results and intents fan out to
 * listener lists in the order listeners were added. reset stops the service and empties the
 * listener lists but keeps extras.
 */
package com.obrolio.android.service.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class ServiceBase
        implements ServiceTarget, PauseAware, ResumeAware, LifecycleMarker {

    /**
     * Plain ArrayLists allow duplicates, so a listener added twice is called twice per event.
     */
    private ArrayList<StartCallback> startCallbacks;
    private ArrayList<StopCallback> stopCallbacks;
    private ArrayList<ServiceResultListener> resultListeners;
    private ArrayList<IntentListener> intentListeners;
    private ArrayList<ServiceResumeListener> resumeListeners;
    private ArrayList<PauseCallback> pauseCallbacks;
    private ArrayList<Object> extras;
    private boolean running;
    private String statusSuffix = "";
    private String locale = "en_GB";
    private boolean verbose = false;
    private Context context;
    private String serviceCode;
    private String customName;

    public ServiceBase(Context context, String serviceCode) {
        this.context = context;

        // space check
        if (serviceCode.contains(" ")) {
            // Thrown as an Error, so a catch of Exception will not stop it; a null code fails
            // earlier, at contains.
            throw new InvalidServiceCodeError(serviceCode);
        }

        this.serviceCode = serviceCode;

        startCallbacks = new ArrayList<>();
        stopCallbacks = new ArrayList<>();
        resultListeners = new ArrayList<>();
        intentListeners = new ArrayList<>();
        resumeListeners = new ArrayList<>();
        pauseCallbacks = new ArrayList<>();
        extras = new ArrayList<>();

        // attach this service to the hosting activity for each consumer interface it implements
        Activity activity = getActivity();
        // Attachment happens inside this constructor, before any subclass constructor body runs,
        // so the activity receives the service before subclass fields are set.
        if (activity != null) {
            if (activity instanceof LifecycleConsumer) {
                ((LifecycleConsumer) activity).attachLifecycle(self());
            }
            if (activity instanceof ServiceTargetConsumer) {
                ((ServiceTargetConsumer) activity).attachTo(self());
            }

            if (activity instanceof ResumeAwareConsumer) {
                ((ResumeAwareConsumer) activity).attachResumeAware(self());
            }

            if (activity instanceof PauseAwareConsumer) {
                ((PauseAwareConsumer) activity).attachPauseAware(self());
            }
        }
    }

    public void start() {
        if (isRunning()) {
            return;
        }

        // onStart runs before running is set; if it throws, the flag stays false and no start
        // callbacks fire. A second start while running does nothing.
        onStart();
        running = true;
        fireStartCallbacks();

    }

    public abstract void onStart();

    public void stop() {
        // Stopping a service that is not running does nothing, so stop callbacks fire at most once
        // per successful start.
        if (isRunning()) {
            onStop();

            running = false;
            fireStopCallbacks();
        }
    }

    public abstract void onStop();

    // stops the service and clears all listener lists
    public void reset() {
        // Stopping first lets the stop callbacks run before their list is cleared.
        stop();

        startCallbacks.clear();
        stopCallbacks.clear();
        pauseCallbacks.clear();
        resultListeners.clear();
        intentListeners.clear();
        resumeListeners.clear();
    }

    private void fireStartCallbacks() {
        // A callback that adds or removes start callbacks while this loop runs triggers
        // ConcurrentModificationException.
        for (StartCallback callback : startCallbacks) {
            callback.onStartCallback();
        }
    }

    private void fireStopCallbacks() {
        for (StopCallback callback : stopCallbacks) {
            callback.onStopCallback();
        }
    }

    public void addResultListener(ServiceResultListener listener) {
        resultListeners.add(listener);
    }

    private void notifyResult(ServiceResult result) {
        for (ServiceResultListener listener : resultListeners) {
            listener.onServiceResult(result);
        }
    }

    public void dispatchResult(ServiceResult result) {
        notifyResult(result);
    }

    private void notifyIntent(Intent intent) {
        for (IntentListener listener : intentListeners) {
            listener.onIntent(intent);
        }
    }

    public void dispatchIntent(Intent intent) {
        notifyIntent(intent);
    }

    public void addResumeListener(ServiceResumeListener listener) {
        resumeListeners.add(listener);
    }

    private void notifyResume() {
        for (ServiceResumeListener listener : resumeListeners) {
            listener.onServiceOnResume();
        }
    }

    @Override
    public void onResumeReceived() {
        notifyResume();
    }

    private void firePauseCallbacks() {
        for (PauseCallback callback : pauseCallbacks) {
            callback.onPauseCallback();
        }
    }

    @Override
    public void onPause() {
        firePauseCallbacks();
    }

    public ServiceBase self() {
        return this;
    }

    private class InvalidServiceCodeError extends Error {

        public InvalidServiceCodeError(String code) {
            super("Invalid service code: " + code + ". Must not contain spaces");
        }
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        // Returns null for any non-Activity context, such as an application context, which also
        // skips the attachment done in the constructor.
        return (context != null && context instanceof Activity) ? ((Activity) context) : null;
    }

    public boolean isRunning() {
        return running;
    }

    public String getDisplayName() {
        return customName == null ? getClass().getSimpleName() : "";
    }
}
