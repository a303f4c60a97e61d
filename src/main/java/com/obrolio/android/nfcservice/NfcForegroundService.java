/*
 * Drives NFC scanning for the activity passed to the constructor. It turns platform foreground
 * dispatch on and off with the activity lifecycle. dispatchIntent receives each tag intent, builds
 * an NfcTagInfo through TagReader, and runs shouldAcceptTag, which throttles repeat scans using a
 * countdown thread and lastTagId. An accepted scan gets vibration or sound feedback and an
 * optional progress dialog on the main thread; then a worker thread reads text, writes
 * expectedTagId and sets or removes a password through the tag helpers, recording each outcome in
 * readStatus. deliverResult posts back to the main looper to close the dialog, call the listener
 * and hand the result and intent to the base class.
 */
package com.obrolio.android.nfcservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.android.nfcservice.feedback.FeedbackType;
import com.obrolio.android.nfcservice.feedback.PasswordAction;
import com.obrolio.android.nfcservice.feedback.TagIdSource;
import com.obrolio.android.nfcservice.feedback.TagResult;
import com.obrolio.android.nfcservice.nfc.MifareUltralightHelper;
import com.obrolio.android.nfcservice.nfc.NdefTagWriter;
import com.obrolio.android.nfcservice.nfc.TagReader;
import com.obrolio.android.nfcservice.util.AssetSoundPlayer;
import com.obrolio.android.nfcservice.util.DialogUtils;
import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.android.service.base.ServiceResult;

import java.io.IOException;
import java.util.Locale;

/**
 * Service that reads NFC tags while its host activity is in the foreground.
 *
 * Service is initialized as:
 * <code>
 *     service = new NfcForegroundService(this);
 * </code>
 * where the passed context has to be the activity that hosts the service.
 * <br/>
 * Service can be configured as following:
 * <ul>
 *     <li><code>setAlertCancelText()</code> and <code>setAlertOkText()</code> set the button texts of the dialog that prompts the user
 *     to turn on NFC.</li>
 *     <li><code>setAlertQuestion()</code> sets the message of that dialog.</li>
 *     <li><code>setNfcAlertFileMessage(), setNoReadMessagePart1(), setSameTagMessage(), setNoReadMessagePart2(), setNoReadMessagePart3()</code>
 *     allow to provide alert messages for NFC.</li>
 *     <li><code>setVibrateSecurityMessage()</code> is shown when the device is not allowed to vibrate.</li>
 *     <li><code>setReading()</code>: when disabled, any tag scanned before the read interval has elapsed is rejected; when enabled, only
 *     the same tag is rejected.</li>
 *     <li><code>setWriteEnabled()</code> selects whether the tag password is set or removed.</li>
 *     <li><code>setReadIntervalSeconds()</code> sets the minimal interval between two accepted scans.</li>
 *     <li><code>setPlayFeedback()</code> turns on feedback when a tag is discovered.</li>
 *     <li><code>setFeedbackType()</code> sets either vibration or sound as scan feedback.</li>
 *     <li><code>setReadContent()</code> enables reading of additional tag data.</li>
 *     <li><code>setSoundFile()</code> specifies which sound file to play as feedback.</li>
 *     <li><code>setAssetFileTypesMessage()</code> allows a custom localized message.</li>
 *     <li><code>setExpectedTagId()</code> defines the text written to the scanned tag.</li>
 *     <li><code>setIgnoreNdef()</code> disables reading of NDEF messages.</li>
 *     <li><code>setOnScanListener()</code> sets callback that gets triggered after tag was scanned, and tells whether the scan succeeded.</li>
 *     <li><code>setProgressMessage()</code> sets the message of the progress dialog shown while the tag is processed. If not specified,
 *     no dialog will be shown.</li>
 * </ul>
 */
public class NfcForegroundService extends ServiceBase {
    /**
     * Used as the log tag for the debug line in shouldAcceptTag.
     */
    private static final String logTag = "com.obrolio.android.nfcservice.NfcForegroundService";

    private NfcAdapter nfcAdapter;
    private PendingIntent foregroundIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;
    /**
     * While the interval timer runs, true rejects only a repeat of lastTagId, so a different tag
     * still passes; false rejects every tag until the timer finishes.
     */
    private boolean reading = false;
    private boolean readContent = false;
    /**
     * Interval length in milliseconds, applied to the timer each time an accepted scan starts a
     * new window; the constructor default of 5 seconds gives 5000.
     */
    private int readIntervalMillis = 0;
    private boolean playFeedback;
    private FeedbackType feedbackType = FeedbackType.NONE;
    private TagIdSource tagIdSource = TagIdSource.TAGID;
    private String soundFile = null;
    /**
     * Static, so a single flag covers every instance and the static isNfcReady path; it keeps
     * repeated calls from stacking settings dialogs and is cleared by either dialog button.
     */
    private static boolean alertShown;
    /**
     * Replaced on each accepted scan when progressMessage is set, and dismissed on the main thread
     * in deliverResult.
     */
    ProgressDialog progressDialog = null;
    /**
     * Reset to SUCCESS for each tag intent, then overwritten by each helper step on the worker
     * thread, so the last step that ran decides what the listener receives on the main thread.
     */
    private TagResult readStatus = null;

    private String overrideTagId = null;

    /**
     * Public and static; once a throttle toast has been shown it is set to true, which suppresses
     * further throttle toasts. This class only ever sets it to true.
     */
    public static boolean intervalMessageShown = false;

    /**
     * Runnable started on a fresh Thread whenever shouldAcceptTag opens a new interval window; its
     * isFinished flag tells whether that interval has elapsed.
     */
    private CountdownThread nfcTimer;
    /**
     * Id of the most recently accepted tag, updated only after shouldAcceptTag passes, and
     * compared by isSameTag.
     */
    private String lastTagId;
    private Context context;
    private boolean writeEnabled = false;
    private boolean removeEnabled = false;
    /**
     * When non-null, this text is written to every accepted tag by the worker thread, through the
     * helper for formatted tags or as a new NDEF text message otherwise.
     */
    public String expectedTagId = null;
    /**
     * When true, the NDEF messages extra is not passed to TagReader, and the worker thread skips
     * the text-read fallback.
     */
    private boolean ignoreNdef = false;

    /**
     * Invoked on the main thread after background processing; it is not invoked for scans that
     * shouldAcceptTag rejects.
     */
    public OnScanListener onScanListener = null;
    /**
     * A null value means no progress dialog is shown during background processing.
     */
    private String progressMessage;

    /**
     * A context that is not an Activity only produces a toast: context, adapter and timer stay
     * unset. Otherwise the defaults are set before initNfc, which needs context already assigned,
     * and the timer starts with the 5000 ms default. Later setReadIntervalSeconds calls still take
     * effect because shouldAcceptTag reloads the interval for each new window.
     */
    public NfcForegroundService(Context context) {
        super(context, "NFCSERVICE_CODE");
        if (!(context instanceof Activity)) {
            DialogUtils.showMessage(context, "Context has to be activity that hosts nfc service. Service not initialised properly",
            Toast.LENGTH_SHORT);
            return;
        }
        this.context = context;
        //set default values
        setReading(true);
        setReadIntervalSeconds(5);
        setPlayFeedback(true);
        setFeedbackType(FeedbackType.VIBRATE);
        setReadContent(false);
        initNfc();

        if (nfcTimer == null){
            nfcTimer = new CountdownThread();
            nfcTimer.setCountDownTime(readIntervalMillis);
        }

    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }

    /**
     * Converts seconds to milliseconds for the timer, e.g. 3 becomes 3000.
     */
    public void setReadIntervalSeconds(int readIntervalSeconds) {
        this.readIntervalMillis = readIntervalSeconds * 1000;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    /**
     * When true, dispatchIntent also runs TagReader.readAdditionalData on each tag.
     */
    public void setReadContent(boolean readContent) {
        this.readContent = readContent;
    }

    public TagIdSource getTagIdSource() {
        return tagIdSource;
    }

    public void setTagIdSource(TagIdSource tagIdSource) {
        this.tagIdSource = tagIdSource;
    }

    public void setFeedbackType(FeedbackType feedbackType) {
        this.feedbackType = feedbackType;
    }

    public TagResult getReadStatus() {
        return readStatus;
    }


    /**
     * Dispatch is enabled only when an adapter exists and NFC is on. The platform throws
     * IllegalStateException when the activity is not resumed, and here that exception is ignored.
     */
    @Override
    public void onStart() {
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                try {
                    nfcAdapter.enableForegroundDispatch((Activity) context, foregroundIntent, intentFilters, techLists);
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Dispatch is disabled whether or not NFC is currently enabled; an IllegalStateException from
     * the platform is ignored.
     */
    @Override
    public void onStop() {
        if (nfcAdapter != null) {
            if (context instanceof Activity) {
                try {
                    nfcAdapter.disableForegroundDispatch((Activity) context);
                } catch (IllegalStateException e) {
                }
            }
        }
    }


    /**
     * Only the three NFC discovery actions are handled; intents with any other action do nothing
     * here. The tag is read before the throttle check because shouldAcceptTag needs its id.
     */
    @Override
    public void dispatchIntent(Intent intent) {
        if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction()) ||
                "android.nfc.action.TECH_DISCOVERED".equals(intent.getAction()) ||
                "android.nfc.action.TAG_DISCOVERED".equals(intent.getAction()))
        {
            String action = intent.getAction();
            // The key strings equal NfcAdapter.EXTRA_TAG and NfcAdapter.EXTRA_NDEF_MESSAGES.
            Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");

            // Starts from SUCCESS so that a tag needing no write or password step reports success
            // to the listener.
            readStatus = TagResult.SUCCESS;
            Parcelable[] parcelables = !ignoreNdef ? intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES") : null;
            NfcTagInfo nfcTagInfo = TagReader.readTag(action, tag, parcelables, intent, ignoreNdef);
            if (readContent) {
                nfcTagInfo = TagReader.readAdditionalData(nfcTagInfo, tag);
            }
            // A rejected scan returns before feedback, dialog and background work, and leaves
            // lastTagId unchanged.
            if (!shouldAcceptTag(nfcTagInfo.getTagId())) {
                return;
            }
            lastTagId = nfcTagInfo.getTagId();

            if (playFeedback) {
                performFeedback();
            }

            // If progress message provided by user, then show progress dialog
            if (progressMessage != null) {
                // Created on the main thread; the reference is kept in a field so the posted
                // result runnable can dismiss it.
                progressDialog = createProgressDialog(progressMessage);
            }

            readTagInBackground(intent, nfcTagInfo);
        }
    }

    /**
     * The steps run in order on a worker thread. For a tag the helper reports as NDEF formatted: a
     * REMOVE password step when writing is off, a text read if content is still null, a write of
     * expectedTagId, then a SET password step when writing is on. Each step overwrites readStatus,
     * so a later writeText result replaces a READ_FAILED set by the read. An IOException from the
     * format check counts as not formatted and sends the tag to the NdefTagWriter branch.
     */
    private void readTagInBackground(Intent intent, NfcTagInfo nfcTagInfo){
        // The anonymous Runnable can capture only final locals, hence these copies.
        final NfcTagInfo finalNfcTagInfo = nfcTagInfo;
        final Intent finalIntent = intent;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //read mifare ultralight tag
                    boolean isFormatted = false;
                    try {
                        isFormatted = MifareUltralightHelper.isNdefFormatted(finalIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (isFormatted){
                        //perform additional actions for particular tech list
                        if (!isWriteEnabled()){
                            if (MifareUltralightHelper.checkAuthDisabled(finalIntent)){
                                // Runs only when writing is off and checkAuthDisabled returns true
                                // for the tag.
                                readStatus = MifareUltralightHelper.applyPasswordAction(finalIntent, PasswordAction.REMOVE);
                            }
                        }
                        if (!ignoreNdef) {
                            if (finalNfcTagInfo.getContent() == null) {
                                try {
                                    finalNfcTagInfo.setContent(MifareUltralightHelper.readText(finalIntent));
                                } catch (IOException e) {
                                    readStatus = TagResult.READ_FAILED;
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (expectedTagId != null){
                            readStatus = MifareUltralightHelper.writeText(finalIntent, expectedTagId);
                        }
                        if (isWriteEnabled()){
                            if (!MifareUltralightHelper.checkAuthDisabled(finalIntent)){
                                // The SET step is skipped when checkAuthDisabled already returns
                                // true for the tag.
                                readStatus = MifareUltralightHelper.applyPasswordAction(finalIntent, PasswordAction.SET);
                            }
                        }
                    } else { //if not formatted write new string
                        if (expectedTagId != null){
                            readStatus = NdefTagWriter.writeTag(NdefTagWriter.createTextMessage(expectedTagId), finalIntent);
                        }
                    }
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }
                // Built after the IllegalStateException catch, so a result is delivered even when
                // a tag operation failed partway.
                final ServiceResult serviceResult = new ServiceResult(finalNfcTagInfo);
                Log.i("NFC", "TagID: " + finalNfcTagInfo.getTagId() + "; Content: " + finalNfcTagInfo.getContent() + ";");
                //deliver result to main thread
                deliverResult(serviceResult, finalIntent);
            }
        }).start();
    }

    /**
     * Posts to the main looper because dialogs and listeners are UI work. The order is: dismiss
     * the dialog, report success to the listener, dispatch the result, then pass the original
     * intent to ServiceBase. The qualified super call avoids re-entering this class's override,
     * which would run the NFC handling again.
     */
    private void deliverResult(final ServiceResult serviceResult, final Intent intent) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run(){
                if (progressDialog != null){
                    dismissDialog(progressDialog);
                }
                if (onScanListener != null){
                    onScanListener.onScanCompleted(readStatus == TagResult.SUCCESS);
                }
                dispatchResult(serviceResult);
                NfcForegroundService.super.dispatchIntent(intent);
            }
        });
    }

    /**
     * Runs the base resume handling first, then re-enables dispatch. A SecurityException shows the
     * security message with the app name through showMessageAndFinish; IllegalStateException is
     * ignored and other exceptions are only printed.
     */
    @Override
    public void onResumeReceived() {
        super.onResumeReceived();
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                if (context instanceof Activity) {
                    try {
                        nfcAdapter.enableForegroundDispatch((Activity) context, foregroundIntent, intentFilters, techLists);
                    } catch (SecurityException e) {
                        DialogUtils.showMessageAndFinish(context, getSecurityMessage(),
                                getLocalizedString(context, R.string.app_name), true);
                    } catch (IllegalStateException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Disables dispatch after the base pause handling; a SecurityException is reported the same
     * way as in onResumeReceived.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            if (context instanceof Activity) {
                try {
                    nfcAdapter.disableForegroundDispatch((Activity) context);
                } catch (SecurityException se) {
                    DialogUtils.showMessageAndFinish(context, getSecurityMessage(),
                            getLocalizedString(context, R.string.app_name), true);
                }
            }
        }
    }


    /**
     * Each value is built only once. The PendingIntent targets the host activity's own class with
     * FLAG_ACTIVITY_SINGLE_TOP, so tag intents reach the running instance instead of starting a
     * new one. FLAG_MUTABLE lets the system add the tag extras. The adapter stays null on devices
     * without NFC, which every lifecycle method checks.
     */
    private void initNfc() {
        if (foregroundIntent == null) {
            foregroundIntent = PendingIntent.getActivity(
                    (Activity) context, 0, new Intent((Activity) context,
                            ((Activity)context).getClass()
                    ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }
        if (intentFilters == null) {
            intentFilters = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            };
        }
        techLists = null;
        if (nfcAdapter == null) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        }
    }

    /**
     * When forced, checks that the device has an NFC adapter and that it is enabled.
     * Shows an error if there is no adapter, or a dialog leading to the wireless settings if NFC is turned off.
     */
    public static boolean isNfcReady(final Context context, boolean force) {
        // Starts true, so a call with force false reports ready without looking at the adapter.
        boolean result = true;
        if (force) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            result = adapter != null;
            if (!result) {
                DialogUtils.showDialog(context,
                        getAdapterRequiredMessage(context), DialogUtils.noIcon, "Error", true, 0);
                return result;
            }
            // The adapter exists but NFC is off, so the result is false even after the dialog
            // appears; callers must check again once the user returns from settings.
            if (!adapter.isEnabled()) {
                showNfcSettingsDialog(context);
                // User have to click OK to go to settings and enable NFC
                return false;
            }
        }
        return result;
    }

    /**
     * The dialog is built on every call but shown only while alertShown is false. It is not
     * cancelable, so it can only close through a button, and both buttons clear the flag.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context passed to this static method need not
     * be an Activity.
     */
    private static void showNfcSettingsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(
                getAlertQuestion(context))
                .setCancelable(false)
                .setPositiveButton(getAlertOkText(context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface droidDialogInterface, int i) {
                        Intent wirelessSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        wirelessSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(wirelessSettings);
                        alertShown = false;
                    }
                }).setNegativeButton(getAlertCancelText(context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface droidDialogInterface, int i) {
                        alertShown = false;
                    }
                });
        AlertDialog alert = builder.create();
        if (!alertShown) {
            alert.show();
            alertShown = true;
        }
    }

    private ProgressDialog createProgressDialog(String progressMessage) {
        return DialogUtils.showProgressDialog(context, progressMessage,
                0, false, 0, 0);
    }

    /**
     * The isShowing check makes this a no-op for a dialog that is already dismissed.
     */
    private void dismissDialog(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Decides acceptance from the timer state. While the interval is still running, a repeat of
     * the same tag with reading true, or any tag with reading false, is rejected. Each rejection
     * shows a toast built from five space-joined parts: the message, the interval in seconds, part
     * 2, the remaining time in seconds (the full interval when getCurrentTime is 0), and part 3.
     * For example, with a 5 s interval, tag A accepted at 0 s starts the timer; A again at 2 s is
     * rejected. Tag B at 3 s passes when reading is true, without restarting the timer.
     */
    private boolean shouldAcceptTag(String tagId) {
        //first, check for read time out
        if (!nfcTimer.isFinished()) {
            if (reading && isSameTag(tagId)){
                Log.d(logTag, "isReading: " + reading + " check : " + isSameTag(tagId) + " isPassed : " + nfcTimer.finished);
                if (!intervalMessageShown){
                    DialogUtils.showMessage(context,
                            String.format("%s %s %s %s %s",
                                    getSameTagMessage(), readIntervalMillis / 1000,
                                    getNoReadMessagePart2(), (nfcTimer.getCurrentTime() == 0 ? readIntervalMillis : nfcTimer.getCurrentTime()) / 1000,
                                    getNoReadMessagePart3()), Toast.LENGTH_LONG);
                    intervalMessageShown = true;
                }
                return false;
            } else if (!reading){
                if (!intervalMessageShown){
                    DialogUtils.showMessage(context,
                            String.format("%s %s %s %s %s",
                                    getNoReadMessagePart1(), readIntervalMillis / 1000,
                                    getNoReadMessagePart2(), (nfcTimer.getCurrentTime() == 0 ? readIntervalMillis : nfcTimer.getCurrentTime()) / 1000,
                                    getNoReadMessagePart3()), Toast.LENGTH_LONG);
                    intervalMessageShown = true;
                }
                return false;
            }
        } else {
            if (intervalMessageShown){
                return false;
            } else {
                // Opens a new window: it reloads the current interval, clears the finished flag
                // and runs the countdown on its own thread.
                nfcTimer.setCountDownTime(readIntervalMillis);
                nfcTimer.setFinished(false);
                new Thread(nfcTimer).start();
            }

        }
        return true;
    }

    /**
     * Returns false until a tag has been accepted; equals also keeps a null tagId from ever
     * matching.
     */
    private boolean isSameTag(String tagId) {
        return lastTagId != null && lastTagId.equals(tagId);
    }

    /**
     * A null type returns at once, and NONE matches no case, so neither gives feedback.
     */
    private void performFeedback() {
        if (feedbackType == null) {
            return;
        }
        switch (feedbackType) {
            case VIBRATE:
                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    try {
                        // Vibrates for 250 milliseconds; without the vibrate permission the
                        // platform throws SecurityException, which is turned into a toast.
                        vibrator.vibrate(250);
                    } catch (SecurityException e) {
                        DialogUtils.showMessage(context, getVibrateSecurityMessage(), Toast.LENGTH_SHORT);
                    }
                }
                break;
            case SOUND:
                // With no soundFile set nothing is played; the availability of the nfc_scan.mp3
                // asset is checked, and a toast naming it is shown when it is missing.
                if (soundFile != null){
                    AssetSoundPlayer.play(context, soundFile);
                } else {
                    if (!AssetSoundPlayer.isAvailable(context, "nfc_scan.mp3")) {
                        DialogUtils.showMessage(context, getNfcAlertFileMessage()
                                + "nfc_scan.mp3 .\n" + getAssetFileTypesMessage(), Toast.LENGTH_SHORT);
                    }
                }
                break;
        }
    }

    public void setPlayFeedback(boolean playFeedback) {
        this.playFeedback = playFeedback;
    }



    /**
     * The static texts and locale are shared by every instance because the static isNfcReady path
     * reads them without an instance.
     */
    private static String alertQuestion;
    private static String alertOkText;
    private static String alertCancelText;
    private String securityMessage;
    private String vibrateSecurityMessage;
    private static String adapterRequiredMessage;
    private String nfcAlertFileMessage;
    private String assetFileTypesMessage;
    private String noReadMessagePart1;
    private String sameTagMessage;
    private String noReadMessagePart2;
    private String noReadMessagePart3;
    private String fallbackMessage;
    private static Locale locale;

    /**
     * Each getter returns the configured text when it is non-null, otherwise the resource string
     * looked up in the static locale.
     */
    private static String getAlertQuestion(Context context ) {
        return alertQuestion != null ? alertQuestion : getLocalizedString(context, R.string.nfcServiceQuestion1);
    }

    private static String getAlertOkText(Context context ) {
        return alertOkText != null ? alertOkText : getLocalizedString(context, R.string.nfcServiceOk);
    }

    private static String getAlertCancelText(Context context ) {
        return alertCancelText != null ? alertCancelText : getLocalizedString(context, R.string.nfcServiceCancel);
    }

    private String getSecurityMessage() {
        return securityMessage != null ? securityMessage : getLocalizedString(context, R.string.nfcServiceMsgSecurityException);
    }

    private String getVibrateSecurityMessage() {
        return vibrateSecurityMessage != null ? vibrateSecurityMessage : getLocalizedString(context, R.string.nfcServiceMsgSecutiryExceptionVibrate);
    }

    private static String getAdapterRequiredMessage(Context context) {
        return adapterRequiredMessage != null ? adapterRequiredMessage : getLocalizedString(context,R.string.nfcServiceMsgNfcAdapterRequired);
    }

    private String getNfcAlertFileMessage() {
        return nfcAlertFileMessage != null ? nfcAlertFileMessage : getLocalizedString(context,R.string.nfcServiceMsgNfcAlertFileRequired);
    }

    private String getAssetFileTypesMessage() {
        return assetFileTypesMessage != null ? assetFileTypesMessage : getLocalizedString(context,R.string.nfcServiceMsgNfcSupportedAssetFileTypes);
    }

    private String getNoReadMessagePart1() {
        return noReadMessagePart1 != null ? noReadMessagePart1 : getLocalizedString(context,R.string.nfcServiceMsgNoReadIntervalPart1);
    }

    private String getSameTagMessage() {
        return sameTagMessage != null ? sameTagMessage : getLocalizedString(context,R.string.nfcServiceMsgNoReadIntervalPart1SameTag);
    }

    private String getNoReadMessagePart2() {
        return noReadMessagePart2 != null ? noReadMessagePart2 : getLocalizedString(context,R.string.nfcServiceMsgNoReadIntervalPart2);
    }

    private String getNoReadMessagePart3() {
        return noReadMessagePart3 != null ? noReadMessagePart3 : getLocalizedString(context,R.string.nfcServiceMsgNoReadIntervalPart3);
    }


    /**
     * Writes a static field through this, so the text applies to every instance and to isNfcReady.
     */
    public void setAlertQuestion(String alertQuestion) {
        this.alertQuestion = alertQuestion;
    }

    public void setAlertOkText(String alertOkText) {
        this.alertOkText = alertOkText;
    }

    public void setAlertCancelText(String alertCancelText) {
        this.alertCancelText = alertCancelText;
    }

    public void setSecurityMessage(String securityMessage) {
        this.securityMessage = securityMessage;
    }

    public void setVibrateSecurityMessage(String vibrateSecurityMessage) {
        this.vibrateSecurityMessage = vibrateSecurityMessage;
    }


    /**
     * Also static, so the most recently set text is used by every isNfcReady call.
     */
    public void setAdapterRequiredMessage(String adapterRequiredMessage) {
        this.adapterRequiredMessage = adapterRequiredMessage;
    }

    public void setNfcAlertFileMessage(String nfcAlertFileMessage) {
        this.nfcAlertFileMessage = nfcAlertFileMessage;
    }

    public void setAssetFileTypesMessage(String assetFileTypesMessage) {
        this.assetFileTypesMessage = assetFileTypesMessage;
    }

    public void setNoReadMessagePart1(String noReadMessagePart1) {
        this.noReadMessagePart1 = noReadMessagePart1;
    }

    public void setSameTagMessage(String sameTagMessage) {
        this.sameTagMessage = sameTagMessage;
    }

    public void setNoReadMessagePart2(String noReadMessagePart2) {
        this.noReadMessagePart2 = noReadMessagePart2;
    }

    public void setNoReadMessagePart3(String noReadMessagePart3) {
        this.noReadMessagePart3 = noReadMessagePart3;
    }

    public void setFallbackMessage(String fallbackMessage) {
        this.fallbackMessage = fallbackMessage;
    }

    /**
     * Static, so it affects every resource lookup made through getLocalizedString, including those
     * of other instances.
     */
    public static void setLocale(Locale locale) {
        NfcForegroundService.locale = locale;
    }

    /**
     * Applies a fresh Configuration carrying only the static locale to the context's resources
     * before reading the string, so later lookups through those resources also use that locale.
     */
    private static String getLocalizedString(Context context, int resourceId) {
        Configuration conf = new Configuration();
        conf.locale = locale;
        context.getResources().updateConfiguration(conf, null);
        return context.getResources().getString(resourceId);
    }

    /**
     * The text is written to every accepted tag until it is set back to null.
     */
    public void setExpectedTagId(String expectedTagId) {
        this.expectedTagId = expectedTagId;
    }

    public void setOnScanListener(OnScanListener listener){
        this.onScanListener = listener;
    }

    /**
     * Read on the worker thread to choose between the REMOVE and SET password branches, each gated
     * by the helper's checkAuthDisabled result.
     */
    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    public void setWriteEnabled(boolean writeEnabled) {
        this.writeEnabled = writeEnabled;
    }

    public boolean isRemoveEnabled() {
        return removeEnabled;
    }

    public void setRemoveEnabled(boolean removeEnabled) {
        this.removeEnabled = removeEnabled;
    }

    public String getOverrideTagId() {
        return overrideTagId;
    }

    public void setOverrideTagId(String overrideTagId) {
        this.overrideTagId = overrideTagId;
    }

    public void setIgnoreNdef(boolean ignoreNdef) {
        this.ignoreNdef = ignoreNdef;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    /**
     * Receives true only when readStatus is SUCCESS after all background steps.
     */
    public interface OnScanListener {
        void onScanCompleted(boolean result);
    }
}
