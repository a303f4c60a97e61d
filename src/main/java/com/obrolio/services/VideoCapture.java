/*
 * Records a video through the device's capture app and copies the result into the app's video
 * folder. startCapture checks that some activity handles the checked action, then
 * launchVideoIntent hands this object to the hosting LayoutActivity and starts the capture for a
 * result. When that result comes back, onVideoResult opens the returned content URI, copies it
 * with copyStream into a timestamped file, and reports the file's absolute path to the
 * BundleCallback. The context must be a LayoutActivity for the launch to work.
 */
package com.obrolio.services;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.DialogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class VideoCapture {
    private Context context = null;
	private BundleCallback listener = null;
	private File outputFile = null;
	private int widgetId = -1;
    private int requestId = -1;
    
	public VideoCapture(Context context, BundleCallback listener, int widgetId, int requestId) {
		this.context = context;
		this.listener = listener;
		this.widgetId = widgetId;
		this.requestId = requestId;
	}
	
	/**
	 * Appends "_", the current local time as yyyyMMdd_HHmmss and ".mp4"; with getFilePrefix for
	 * widget 5 the name is "widget5_video__", then the timestamp, then ".mp4", so names have
	 * one-second resolution.
	 */
	private String makeFileName(String prefix) {
		
        Date now = new Date(System.currentTimeMillis());
        return prefix + "_" + DateUtils2.formatDate(now.getTime(), "yyyyMMdd_HHmmss", null, null) + ".mp4";
	}
		
	private String getFilePrefix() {
		return "widget" + widgetId +  "_video_";
	}
    
	public void startCapture() {
        
		if(isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)){
			launchVideoIntent();
		}
		else {
			// Shown instead of launching when no activity resolves the checked action.
			DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPhotoErrorNoCamera"));
		}
		
	}
	
	/**
	 * Both casts require the context to be a LayoutActivity; the instance is handed to it before
	 * the capture starts, and the result returns to that activity under the
	 * intent_fragment_capture_video request code.
	 */
	private void launchVideoIntent() {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        ((LayoutActivity) context).setVideoCapture(this);
        ((Activity) context).startActivityForResult(videoIntent, com.obrolio.R.id.intent_fragment_capture_video);
	}
	
	/**
	 * True when at least one activity matches the action under MATCH_DEFAULT_ONLY, which limits
	 * the query to activities declaring the default category.
	 */
	public boolean isIntentAvailable(Context context, String action){
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (resolveInfo.size() > 0) {
	        return true;
	    }
	    return false;
	}
    
    /**
     * data must carry the captured video's URI in getData(). On FileNotFoundException or
     * IOException the trace is printed and the listener is not called.
     */
    public void onVideoResult(Intent data) {
      InputStream in = null;
      FileOutputStream out = null;
        try {
            ContentResolver cr = context.getContentResolver();
            AssetFileDescriptor afd = cr.openAssetFileDescriptor(data.getData(), "r");
            in = afd.createInputStream();
            
            StorageFile mediaFile = AppFiles.INSTANCE.getVideoFolder().createFile(makeFileName(getFilePrefix()));
            out = new FileOutputStream(mediaFile);
            
          copyStream(in, out);
          Bundle bundle = new Bundle();
          // The listener receives the copied file's absolute path under "VIDEO_URI", not the
          // source content URI.
          bundle.putString("VIDEO_URI", mediaFile.getAbsolutePath());
          listener.processFinish(bundle);
          
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
    }
    
    /**
     * Copies 1024 bytes at a time until read returns -1, then flushes and closes both streams, so
     * the caller must not use either stream after a normal return.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException    {
        byte[] buffer = new byte[1024];
        int i = 0;
        while((i = in.read(buffer)) != -1) {
            out.write(buffer, 0, i);
        }
        in.close();
        out.flush();
        out.close();
    }

 
    
}
