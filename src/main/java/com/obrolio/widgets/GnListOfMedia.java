/*
 * Shows a list of media items and, for audio, fills in each row's creation time, duration,
 * play/stop checkbox and delete button. The play/stop checkboxes share one list of reset
 * callbacks. Each change of a checkbox adds a callback that unchecks it, and checking one
 * dispatches all callbacks so that other rows reset before playback starts. The shared media
 * player's completion listener, set in onSetTagComplete, dispatches the same callbacks when
 * playback ends. setData empties the list before passing new data on, and onRowCreated branches on
 * the type read from the gn:mediaType attribute.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.MediaPlaybackHelper;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GnListOfMedia extends ExpandedListAdapter implements ExpandedListAdapter.GnTableViewEvents,
        ExpandedListAdapter.RemoveRowClickListener, GnWidgetDataChanges, GnWidgetLifeCycle {

    private static final String ATTRIB_MEDIA_TYPE = "gn:mediaType";

    private MediaType mediaType;

    public GnListOfMedia(Context context) {
        super(context);
    }

    private interface MediaPlayerEvents {
        public void onMediaStoped();
    }

    private static final String TAG = "com.obrolio.widgets.GnListOfMedia";

    /**
     * Reset callbacks, one per checkbox change. The contains check only skips an equal callback,
     * and each change creates a new lambda, so the list keeps growing until setData clears it.
     */
    private List<MediaPlayerEvents> gnMediaPlayerEventsRecievers = new ArrayList<>();

    private void addMediaPlayerEventsListener(MediaPlayerEvents onComplete) {
        if (onComplete != null && !gnMediaPlayerEventsRecievers.contains(onComplete)) {
            gnMediaPlayerEventsRecievers.add(onComplete);
        }
    }

    public void dispatchMediaPlayerEventsListeners() {
        // Walks a copy because a callback unchecks a checkbox, which can run its change listener
        // and add to the live list while the loop is still iterating it.
        List<MediaPlayerEvents> clone = new ArrayList<>(this.gnMediaPlayerEventsRecievers);
        for (MediaPlayerEvents gnMediaPlayerEvents : clone) {
            gnMediaPlayerEvents.onMediaStoped();
        }
    }

    public void clearMediaPlayerEventsListeners() {
        gnMediaPlayerEventsRecievers.clear();
    }

    @Override
    public boolean setData(GnValue data) {
        // Callbacks from the previous rows point at old checkboxes, so they are dropped before the
        // new data arrives.
        clearMediaPlayerEventsListeners();
        // A value of the wrong type is only logged; the base adapter still receives the data.
        if (data != null && data.getValue() != null && !(data.getValue() instanceof DtMedia)) {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "Value not set by setData, value is not of type DtMedia");
        }
        return super.setData(data);
    }

    @Override
    public void onSetTagComplete(Object evaluationResultValue) {
        super.onSetTagComplete(evaluationResultValue);

        // Registers this widget so that onRowCreated is called for each row the base adapter
        // builds.
        addGnTableViewEventsListener(this);

        // This replaces any completion listener already on the shared player, so only this
        // widget's rows are reset when the media finishes.
        ObrolioLauncherApplication.getMediaPlayer().setOnCompletionListener(mp -> {
            // stop playing
            dispatchMediaPlayerEventsListeners();
        });
    }


    @Override
    public boolean invokeObrolioMethod(String name, View view, String attribName, String attribValue, XmlLayoutInflater layoutInflater) {
        // The base class handles the attribute first, and its result is returned for every
        // attribute except gn:mediaType.
        boolean ret = super.invokeObrolioMethod(name, view, attribName, attribValue, layoutInflater);

        switch (attribName) {
            case ATTRIB_MEDIA_TYPE:
                // Converts the attribute value to a plain String before the lookup, and reports
                // gn:mediaType as handled whatever the base returned.
                mediaType = MediaType.getMediaTypeByValue(new SpannableStringBuilder(attribValue).toString());
                return true;
        }

        return ret;
    }

    /**
     * Public entry point that unchecks every play/stop checkbox registered so far.
     */
    public void resetAllIconsToStop() {
        dispatchMediaPlayerEventsListeners();
    }

    @Override
    public void onRowCreated(final int rowNr, View newItemView, Object itemObject) {
        // All four ids are collected so that a single lookup can find every view in the row.
        Set<String> playStopButtonsIds = new HashSet<>();

        switch (mediaType) {
            case AUDIO:
                final MediaAddress mediaAddress = (MediaAddress) itemObject;
                playStopButtonsIds.add("listOfMediaTimeOfCreation");
                playStopButtonsIds.add("listOfMediaDuration");
                playStopButtonsIds.add("listOfMediaPlayStop");
                playStopButtonsIds.add("listOfMediaDelete");

                Map<String, View> result = ViewUtils2.getViewsByIds((ViewGroup) newItemView, playStopButtonsIds);
                for (Map.Entry<String, View> entry : result.entrySet()) {
                    // views are found by id, so their place in the row layout does not matter
                    switch (entry.getKey()) {
                        case "listOfMediaPlayStop":
                            GnCheckBox playStop = (GnCheckBox) entry.getValue();
                            playStop.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                final GnCheckBox fPlayStop = playStop;
                                // Registered on every change, so the same checkbox can appear
                                // several times in the list.
                                addMediaPlayerEventsListener(()-> {
                                    // reset this icon
                                    fPlayStop.setChecked(false);
                                });
                                if (isChecked) {
                                    // first dispatch stop play to stop all other views.
                                    dispatchMediaPlayerEventsListeners();
                                    fPlayStop.setChecked(true);

                                    MediaPlaybackHelper.playMedia(mediaAddress);
                                } else {
                                    fPlayStop.setChecked(false);
                                    // stop playing the media
                                    ObrolioLauncherApplication.getMediaPlayer().stop();
                                }
                            });
                            break;
                        case "listOfMediaDuration":
                            GnTextView duration = (GnTextView) entry.getValue();
                            // Appends the localized unit string from the default app's resources
                            // to the raw duration value.
                            duration.setText(mediaAddress.getDuration() + ResourceManager.getInstance().getStringForDefaultApp("@string/$gnListOfMediaDurationSeconds"));
                            break;
                        case "listOfMediaTimeOfCreation":
                            GnTextView timeOfCreation = (GnTextView) entry.getValue();
                            // The time pattern also comes from the default app's resources, so
                            // each locale can change how the date is shown.
                            timeOfCreation.setText(DateUtils2.formatDate(mediaAddress.getTimeOfCreation(), //
                                    ResourceManager.getInstance().getStringForDefaultApp("@string/$gnListOfMediaTimeFormat"), //
                                    null, null));
                            break;
                        case "listOfMediaDelete":
                            GnButton btnDelete = (GnButton) entry.getValue();
                            // The click is routed back to this widget's onRemoveRowClick with the
                            // row number captured when the row was built.
                            btnDelete.setOnClickListener(new RemoveRowClick(this, rowNr));
                            break;
                    }
                }
                break;
            // Rows of other media types are left exactly as the layout created them.
            default:
                break;
        }
    }

    @Override
    public void onRemoveRowClick(int numberRow) {
        // The row number comes from the RemoveRowClick set on that row's delete button.
        removeRow(numberRow);
    }
}
