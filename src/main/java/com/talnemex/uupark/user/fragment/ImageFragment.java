/*
 * Shows one server image full-screen in a touch-enabled view, for a relative path given at
 * creation. newInstance stores the path in the arguments bundle, and onCreate reads it back.
 * onCreateView then builds the view and has Picasso load the server base URL plus that path into
 * it.
 */
package com.talnemex.uupark.user.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.view.TouchImageView;
import com.squareup.picasso.Picasso;

public class ImageFragment extends Fragment {
	private String mImagePath;
	private TouchImageView mView;
	/**
	 * Passing the path through setArguments, not a constructor, lets the framework restore it when
	 * it recreates the fragment.
	 */
	public static ImageFragment newInstance(String path) {
		ImageFragment fragment = new ImageFragment();

		Bundle args = new Bundle();
		args.putString("path", path);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImagePath = getArguments() != null ? getArguments().getString("path") : null;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup.LayoutParams layoutParams  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mView = new TouchImageView(getActivity());
		mView.setLayoutParams(layoutParams);
		Picasso.with(getActivity())
				.load(UrlConstant.SERVER_URL + mImagePath)
				.into(mView);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
