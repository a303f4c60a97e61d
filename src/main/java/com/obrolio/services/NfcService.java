/*
 * Turns NFC directives from layout actions into setup and configuration of a
 * NumberVariableUpdater. The updater sits in the ServiceRegistry timer-service map under
 * ServiceType.NFC, with a null inner key. START checks NFC readiness unless the root holds the
 * emulatorsAllowed key. It then creates and starts the service, wires a resume listener and a
 * result listener, registers the service with the current LayoutActivity and adds the calling
 * widget as a primary listener. On each result the listener writes the tag id, or the tag's text
 * content decrypted when encryption is on, into every primary-listener widget, then may run a
 * trigger action for the current layout. Most other cases only adjust the existing service and
 * return when no NFC entry exists; applyNfcStrings copies localized UI strings onto a foreground
 * service.
 */
package com.obrolio.services;

import android.view.View;

import com.obrolio.actions.Action2;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.NfcForegroundService;
import com.obrolio.android.nfcservice.NfcTagInfo;
import com.obrolio.android.nfcservice.feedback.FeedbackType;
import com.obrolio.android.nfcservice.feedback.TagIdSource;
import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.base.ServiceResultListener;
import com.obrolio.android.service.base.ServiceResumeListener;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.storage2.AppFiles;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.crypto.ApplicationNameCodec;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class NfcService {

    private static final String TAG = "com.obrolio.services.NfcService";
    /**
     * Defaults to the tag id.
     */
    private TagIdSource sourceType = TagIdSource.TAGID;
    /**
     * Layout id paired with an action node, as set through setTriggerAction.
     */
    private AbstractMap.SimpleEntry<Integer, WidgetDataNode> triggerAction = null;

    public TagIdSource getSourceType() {
        return sourceType;
    }

    public void setSourceType(TagIdSource sourceType) {
        this.sourceType = sourceType;
    }

    public void setTriggerAction(AbstractMap.SimpleEntry<Integer, WidgetDataNode> triggerAction) {
        this.triggerAction = triggerAction;
    }

    /**
     * Applies one NFC directive. Apart from START and REQUIRED, each case returns
     * silently unless the NFC entry already exists.
     */
    public static void execute(final Action2 action2, final View source, HashMap<String, String> root, NfcAction attr, String parameter) {
        switch (attr) {
            case START:
                // With the emulatorsAllowed key in root, the readiness check is skipped by
                // short-circuit. Otherwise isNfcReady gets false as its second argument when the
                // PREF_KEY_INPUTS_AUTOMATION preference is on.
                if(root.containsKey(NfcAction.EMULATORSALLOWED.getValue()) || NfcForegroundService.isNfcReady(StorageManager.getInstance().getContext(), !AgPreferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false))) {
                    if (ServiceRegistry.getInstance().getTimerServices() == null) {
                        Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "Currently no services are running, instancing services.");
                        ServiceRegistry.getInstance().setTimerServices(new HashMap<Action2.ServiceType, Map<String, ServiceBase>>());
                    }

                    // A new service is built on every START that passes the check; the map put
                    // below replaces any earlier NFC entry.
                    final NumberVariableUpdater service = new NumberVariableUpdater(StorageManager.getInstance().getContext());
                    service.start();

                    service.addResumeListener(new ServiceResumeListener() {
                        @Override
                        public void onServiceOnResume()
                        {
                            // Restarts the service on resume only if it is not already running, so
                            // start() is not called twice.
                            if(!service.isRunning())
                                service.start();
                        }
                    });

                    service.addResultListener(new ServiceResultListener() {
                        public void onServiceResult(ServiceResult res)
                        {
                            // Snapshot of the primary listeners, taken once per result before the
                            // loop.
                            LinkedHashMap tmp = new LinkedHashMap(ServiceRegistry.getInstance().getPrimaryListeners());

                            final NfcTagInfo tagInfo = (NfcTagInfo) res.getValue();
                            // One GnValue is made per result, and that same instance is set on
                            // every widget, with its value replaced on each pass.
                            GnValue data = new GnValue();
                            data.setDatatype(DataType.TEXT);

                            Set entrySet = tmp.entrySet();
                            for (Object aEntrySet : entrySet) {
                                Map.Entry mEntry = (Map.Entry) aEntrySet;

                                GnWidgetDataChanges widget = (GnWidgetDataChanges) mEntry.getKey();

                                // "nfc,sourceType" chooses between the tag id and the embedded text
                                if(service.getTagIdSource() == TagIdSource.TAGID)
                                    data.setValue(new DtText(tagInfo.getTagId()));
                                else {
                                    String content = tagInfo.getContent();

                                    // When encryption is on, the stored content is decrypted and
                                    // the decrypted text replaces the raw content.
                                    if(service.isEncryptionEnabled()) {
                                        content = ApplicationNameCodec.INSTANCE.decrypt(tagInfo.getContent());
                                    }

                                    data.setValue(new DtText(content));
                                }

                                widget.setData(data);
                            }

                            // Reads the service the registry holds now, which after a later START
                            // is a different one from this listener's service. The trigger runs
                            // only when its layout id equals the current layout id, after the
                            // activity prepares for it.
                            if(NfcService.getNfcService().performFeedback() != null && NfcService.getNfcService().performFeedback().getKey() == ((LayoutActivity)StorageManager.getInstance().getContext()).getCurrentLayoutId()) {
                                ((LayoutActivity)StorageManager.getInstance().getContext()).prepareForTriggerAction();
                                action2.executeAction(NfcService.getNfcService().performFeedback().getValue(), source);
                            }
                        }
                    });

                    // Stored under a null key, which getNfcService and isNfcRunning rely on.
                    HashMap<String, ServiceBase> map = new HashMap<String, ServiceBase>();
                    map.put(null, service);
                    ServiceRegistry.getInstance().getTimerServices().put(Action2.ServiceType.NFC, map);
                    // the tags reach it through the activity; the widget that started it shows them
                    ((LayoutActivity) StorageManager.getInstance().getContext()).registerNfcService(Action2.ServiceType.NFC.ordinal(), service);
                    if (source instanceof GnWidgetDataChanges) {
                        // A source that is not a GnWidgetDataChanges still starts the service but
                        // receives no results here.
                        ServiceRegistry.getInstance().addPrimaryListener((GnWidgetDataChanges) source, new NfcService());
                    }
                }
                else {
                    // Readiness failed: nothing is created or registered.
                    return;
                }
                break;
            case STOP:
                if (!isNfcRunning()) {
                    return;
                }

                // Stop, reset, then unregister from the activity, in that order.
                getNfcService().stop();
                getNfcService().reset();
                ((LayoutActivity) StorageManager.getInstance().getContext()).unregisterNfcService(Action2.ServiceType.NFC.ordinal());

                // If the activity is already resumed, onResumeReceived is called now; any
                // exception it throws is logged and swallowed.
                if(StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof LayoutActivity && ((LayoutActivity) StorageManager.getInstance().getContext()).isActivityResumed()) {
                    try {
                        getNfcService().onResumeReceived();
                    }
                    catch(Exception ex) {
                        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Activity did not resume yet but stopping NFC service came trough. Not true error");
                    }
                }

                // Widgets stay registered when the service still reports running after that step.
                // The NFC entry is not removed, so isNfcRunning keeps returning true.
                if(!getNfcService().isRunning()) {
                    ServiceRegistry.getInstance().getPrimaryListeners().clear();
                    Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "Nfc service stopped and all listeners cleared.");
                }

                break;
            case PASSWORD:
                if (!isNfcRunning()) {
                    return;
                }

                getNfcService().setWriteEnabled(true);
                break;
            case ERRORS:
                if (!isNfcRunning()) {
                    return;
                }

                // A null parameter throws NullPointerException at split. Only the first comma
                // field is used, as the override tag id.
                String[] encVals = parameter.split(",");
                String overrideTagId = StringUtils2.getElementOrNull(encVals, 0);

                // The service is set as its own scan listener.
                getNfcService().setOnScanListener(getNfcService());
                getNfcService().setOverrideTagId(overrideTagId);
                break;
            case NFCREADINGSINTERVAL:
                if (!isNfcRunning()) {
                    return;
                }

                // Invalid text is logged and leaves the interval unchanged instead of reaching
                // Integer.valueOf.
                if (!NumberUtils2.isValidNumber(parameter)) {
                    Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "Invalid parameter value " + parameter);
                    return;
                }

                getNfcService().setReadIntervalSeconds(Integer.valueOf(parameter));
                break;
            case PROGRESS:
                if (!isNfcRunning()) {
                    return;
                }

                String[] progressVals = parameter.split(",");
                String progressValue = StringUtils2.getElementOrNull(progressVals, 0);
                // The first field is looked up as a default-app resource string, and the result
                // becomes the progress message.
                getNfcService().setProgressMessage(ResourceManager.getInstance().getStringForDefaultApp(progressValue));
                break;
            case ALERTTYPE:
                if (!isNfcRunning()) {
                    return;
                }

                // Null or any value other than "none", "sound" or "vibrate" leaves the feedback
                // type unchanged and logs nothing.
                if (parameter != null) {
                    switch (parameter) {
                        case ("none"):
                            getNfcService().setFeedbackType(FeedbackType.NONE);
                            break;
                        case ("sound"):
                            getNfcService().setFeedbackType(FeedbackType.SOUND);
                            break;
                        case ("vibrate"):
                            getNfcService().setFeedbackType(FeedbackType.VIBRATE);
                            break;
                    }
                }
                break;
            case TRIGGER:
                if (!isNfcRunning()) {
                    return;
                }

                // Same "guid,dataNodeName" format as the GPS trigger; a missing second field
                // throws ArrayIndexOutOfBoundsException.
                String[] params = parameter.split(",");
                String guid = params[0];
                String dataNodeName = params[1];

                final WidgetDataNode node = new WidgetDataNode();
                node.setName("gn:act_trigger");
                node.setValue(guid + "," + dataNodeName);

                getNfcService().setPendingResult(new AbstractMap.SimpleEntry<>(((LayoutActivity)StorageManager.getInstance().getContext()).getCurrentLayoutId(), node));
                break;
            case SOURCETYPE:
                if (!isNfcRunning()) {
                    return;
                }

                // Only "embedded" and "tagId" are accepted, case-sensitive; anything else is
                // logged and the current source stays.
                if(parameter != null && parameter.equals("embedded"))
                    getNfcService().setTagIdSource(TagIdSource.EMBEDDED);
                else if(parameter != null && parameter.equals("tagId"))
                    getNfcService().setTagIdSource(TagIdSource.TAGID);
                else
                    Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG , "Invalid parameter value " + parameter);
                break;
            case REQUIRED:
                // Runs the readiness check only for its effect; the result is discarded and no
                // service is created. Skipped when emulatorsAllowed is present.
                if(!root.containsKey(NfcAction.EMULATORSALLOWED.getValue())) {
                    NfcForegroundService.isNfcReady(StorageManager.getInstance().getContext(), !AgPreferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false));
                }
                break;
            case SOUNDFILE:
                if (!isNfcRunning()) {
                    return;
                }

                // The file name is resolved under the app assets folder, and the absolute path is
                // stored.
                getNfcService().setSoundFile(AppFiles.INSTANCE.getAssetsFolder().child(parameter).getAbsolutePath());
                break;
            case ENCRYPTION:
                if (!isNfcRunning()) {
                    return;
                }

                // Only true is ever set here, so no directive in this switch turns encryption back
                // off.
                getNfcService().setEncryptionEnabled(true);
                break;
            case NFCWRITE:
                if (!isNfcRunning()) {
                    return;
                }

                // Expects "widget[,skipRead]": the widget's value is written to the next tag. Only
                // the exact second field "skipRead" enables ignoreNdef.
                String[] vals = parameter.split(",");
                String onScanValue = StringUtils2.getElementOrNull(vals, 0);
                String ignoreNdef = StringUtils2.getElementOrNull(vals, 1);

                // The first field names a target looked up from source; its current value,
                // converted to a string, becomes the expected tag id.
                getNfcService().setExpectedTagId(ValueConverter.toGnValue(Action2.findTarget(source, onScanValue)).valueToString());

                if(ignoreNdef != null && ignoreNdef.equals("skipRead"))
                    getNfcService().setIgnoreNdef(true);
                break;
        }
    }

    private static NumberVariableUpdater getNfcService() {
        // Assumes the map and NFC entry exist; otherwise the chained get calls throw
        // NullPointerException.
        return (NumberVariableUpdater)ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.NFC).get(null);
    }

    /**
     * Checks only that the NFC entry exists, not whether the service is running, so an entry left
     * after STOP still counts.
     */
    private static boolean isNfcRunning() {
        if(ServiceRegistry.getInstance().getTimerServices() == null ||
                ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.NFC) == null)
        {
            Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "Service NFC not running");
            return false;
        }
        return true;
    }

    /**
     * Maps directive strings to cases; matching in fromValue is exact and case-sensitive, and an
     * unknown string gives null.
     */
    public enum NfcAction {
        START("start"),
        STOP("stop"),
        NFCREADINGSINTERVAL("nfcReadingsInterval"),
        TRIGGER("triggerActionSet"),
        SOURCETYPE("sourceType"),
        ALERTTYPE("alertType"),
        REQUIRED("required"),
        SOUNDFILE("soundFile"),
        EMULATORSALLOWED("emulatorsAllowed"),
        NFCWRITE("writeTag"),
        PASSWORD("password"),
        ENCRYPTION("encryption"),
        ERRORS("errorCodes"),
        PROGRESS("progressDialog");

        private final String value;

        NfcAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static NfcAction fromValue(String v) {

            for (NfcAction c: NfcAction.values()) {
                if (c.getValue().equals(v))
                    return c;
            }

            return null;
        }
    }

    /**
     * Does nothing for null. Each message is fetched by resource key for the default app, then
     * Java escapes in it, such as \n, are turned into real characters before being set.
     */
    public static void applyNfcStrings(NfcForegroundService nfcService) {
        if(nfcService != null) {
            nfcService.setAlertCancelText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceCancel")));
            nfcService.setAdapterRequiredMessage(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgNfcAdapterRequired")));
            nfcService.setNfcAlertFileMessage(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgNfcAlertFileRequired")));
            nfcService.setAssetFileTypesMessage(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgNfcSupportedAssetFileTypes")));
            nfcService.setSameTagMessage(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgNoReadIntervalPart1SameTag")));
            nfcService.setNoReadMessagePart1(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgNoReadIntervalPart1")));
            nfcService.setNoReadMessagePart2(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgNoReadIntervalPart2")));
            nfcService.setNoReadMessagePart3(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgNoReadIntervalPart3")));
            nfcService.setSecurityMessage(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgSecurityException")));
            nfcService.setVibrateSecurityMessage(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgSecurityExceptionVibrate")));
            nfcService.setFallbackMessage(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceMsgServiceNotStarted")));
            nfcService.setAlertOkText(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceOk")));
            nfcService.setAlertQuestion(StringEscapeUtils.unescapeJava(ResourceManager.getInstance().getStringForDefaultApp("@string/$nfcServiceQuestion1")));
        }
    }
}
