/*
 * Lays out a list of photos as a grid of square thumbnails three columns wide and forwards taps to
 * the hosting PhotoGalleryActivity. The grid is created in onCreateView and gets its adapter in
 * onActivityCreated, once the photo list has been read from the arguments; the inner adapter reads
 * that same list for its count, items and cells.
 */
package com.quaderix.nissanleaf.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.PSPhoto;

import java.util.ArrayList;

public class PhotoGalleryFragment extends Fragment {
    /**
     * Used as the column count when sizing each thumbnail.
     */
    private static final int MAX_THUMBNAILS = 3;

    private static final String TAG = PhotoGalleryFragment.class.getName();

    private GridView gridView;

    private ArrayList<PSPhoto> photos;

    public static PhotoGalleryFragment newInstance(ArrayList<PSPhoto> photos) {
        PhotoGalleryFragment fragment = new PhotoGalleryFragment();

        // The retained instance survives configuration changes; onCreateView still runs again, so
        // gridView is re-bound to the new view.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putParcelableArrayList("photos", photos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        photos = getArguments().getParcelableArrayList("photos");

        // Relies on onCreateView having already assigned gridView.
        gridView.setAdapter(new ThumbnailAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_gallery, container, false);

        gridView = view.findViewById(R.id.grid_view);
        gridView.setColumnWidth(getThumbWidth());

        // The host activity must be a PhotoGalleryActivity, since the click is cast to it; the
        // tapped cell's image view is passed on as the shared element.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((PhotoGalleryActivity) getActivity()).photoSelected(view.findViewById(R.id.thumb_imageview), position);
            }
        });

        return view;
    }

    private int getThumbWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int spacing = getResources().getDimensionPixelSize(R.dimen.photo_spacing);
        // Screen width minus spacing on both sides, split into equal columns with integer
        // division; for example 1080 pixels with 12 pixels of spacing gives (1080 - 24) / 3 = 352.
        return (displayMetrics.widthPixels - (spacing * 2)) / MAX_THUMBNAILS;
    }

    private int getThumbHeight() {
        // Matching the width keeps every cell square.
        return getThumbWidth();
    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            // Recycled cells already carry their layout params, so sizing happens only when a new
            // cell is inflated.
            if (result == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                result = inflater.inflate(R.layout.photo_gallery_thumbnail, null);

                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getThumbHeight());
                result.setLayoutParams(layoutParams);
            }

            PSPhoto photo = photos.get(position);

            ImageView thumbImageview = result.findViewById(R.id.thumb_imageview);
            // Tagging the image with the photo URL lets the big-photo screen match it in the
            // shared-element transition.
            ViewCompat.setTransitionName(thumbImageview, photo.getUrl());

            // Falls back to the full-size image when no thumbnail URL is set.
            String thumbUrl = photo.getThumbnail() == null ? photo.getUrl() : photo.getThumbnail();

            // If loading fails, the placeholder icon is shown in its place.
            Picasso.with(getActivity())
                    .load(thumbUrl)
                    .error(R.drawable.ic_image_black_48dp)
                    .into(thumbImageview);

            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public PSPhoto getItem(int position) {
            return photos.get(position);
        }
    }
}
