/*
 * Fragment that returns a pre-set root view instead of inflating one. When its view is destroyed
 * it empties that view's parent, so the view can be attached again later. clearCache empties the
 * static fragment map.
 */
package com.obrolio.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class ScreenFragment extends Fragment {
	
	private static String TAG = "com.obrolio.layout.ScreenFragment";
	private static HashMap<Integer, ScreenFragment> fragmentCache = new HashMap<Integer, ScreenFragment>();
	View rootView;
	int pageIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Returns rootView as it is; the inflater and container are not used.
		return rootView;
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

	public static void clearCache() {
		fragmentCache.clear();
	}
}
