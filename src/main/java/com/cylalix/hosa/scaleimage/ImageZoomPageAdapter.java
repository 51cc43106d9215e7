/*
 * Pager adapter that creates one ImageZoomFragment for each {big, small} URL pair in the list it
 * is given.
 */
package com.cylalix.hosa.scaleimage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ImageZoomPageAdapter extends FragmentStatePagerAdapter {

		
		private static final String TAG = "ImageZoomPageAdapter";
		private ArrayList<String[]> urlArray;
		
		
		public ImageZoomPageAdapter(FragmentManager fm,ArrayList<String[]> urlArray) {
			super(fm);
			this.urlArray = urlArray;
		}

		@Override
		public Fragment getItem(int arg0) {
			// Each page gets its own pair, passed through the fragment's arguments.
			return  ImageZoomFragmentActivity.ImageZoomFragment.newInstance(urlArray.get(arg0));
		}

		@Override
		public int getCount() {
			return urlArray.size();
		}

	
}
