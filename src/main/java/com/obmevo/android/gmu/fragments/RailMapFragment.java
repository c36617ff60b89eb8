/*
 * Displays a rail map image fetched from a remote URL with Picasso. Pinch-zoom and panning are
 * enabled through PhotoViewAttacher, but only after the image has loaded.
 */
package com.obmevo.android.gmu.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmevo.android.gmu.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class RailMapFragment extends Fragment {
	ImageView mapImage;
	PhotoViewAttacher photoViewAttacher;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_rail_map, container, false);

		mapImage = (ImageView) v.findViewById(R.id.vendor_map_image);
		
		String railMapUrl = "http://media.metro.net/riding_metro/maps/images/rail_map.gif";

		Picasso.with(getActivity()).load(railMapUrl).into(mapImage, new Callback() {
		    @Override public void onSuccess() {
		    	// The attacher is created only after a successful load, so an image that fails to
		    	// load gets no zoom support.
		    	photoViewAttacher = new PhotoViewAttacher(mapImage);
		    }
		    // A load failure is ignored and leaves the image view empty.
		    @Override public void onError() { }
		});

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
