/*
 * Shows a swipeable, full-screen gallery of the photos passed in the launching intent, opening on
 * a chosen start index. Each page is a BigPhotoFragment that loads images with Picasso. The
 * starting page loads its full image right after the thumbnail. Other pages show only the
 * thumbnail until they are selected, when the activity's page listener asks them for the full
 * image. Tapping a photo hides or shows the toolbar and slides that page's caption. On a drag, the
 * pager listener matches the neighbouring pages' captions to the toolbar.
 */
package com.quaderix.nissanleaf.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.PSPhoto;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class BigPhotoActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in onCreate; the location name fills the toolbar's custom title view.
     */
    public static final String EXTRA_STARTING_POSITION =
            "starting_position";

    public static final String EXTRA_PSPHOTO_ARRAYLIST = "psphoto_array";
    public static final String EXTRA_LOCATION_NAME = "location name";

    /**
     * Set from the intent in onCreate; the adapter's page count is its size, so the extra must be
     * present.
     */
    private ArrayList<PSPhoto> photos;
    private ViewPager viewPager;

    /**
     * Defaults to 0 when the extra is absent; the adapter also uses it to mark which page gets the
     * thumbnail-then-full load.
     */
    private int startingPosition;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            PhotoPagerAdapter adapter = (PhotoPagerAdapter) viewPager.getAdapter();
            // instantiateItem returns the fragment the pager already holds for this position, so
            // this upgrades the visible page from thumbnail to full image.
            BigPhotoFragment fragment = (BigPhotoFragment) adapter.instantiateItem(viewPager, position);
            fragment.loadFullPhoto();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When a drag starts, the pages on either side get their caption shown or hidden to
            // match the toolbar, without animation. This keeps a page sliding in in step with a
            // tap made on the current page. instantiateItem hands back the pages the pager holds,
            // also those it restored after a rotation.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                PhotoPagerAdapter adapter = (PhotoPagerAdapter) viewPager.getAdapter();
                int currentPosition = viewPager.getCurrentItem();
                boolean isVisible = getSupportActionBar().isShowing();
                if (currentPosition+1 < adapter.getCount()) {
                    ((BigPhotoFragment) adapter.instantiateItem(viewPager, currentPosition+1)).setCaptionVisibility(isVisible, false);
                }
                if (currentPosition-1 >= 0) {
                    ((BigPhotoFragment) adapter.instantiateItem(viewPager, currentPosition-1)).setCaptionVisibility(isVisible, false);
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so that view inflation in this activity passes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_big_photo);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setBackgroundResource(R.drawable.gradient_vertical_black_transparent);

        // The built-in title is blanked so that only the layout's own title TextView, set on the
        // next line, shows text.
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_LOCATION_NAME));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        photos = getIntent().getParcelableArrayListExtra(EXTRA_PSPHOTO_ARRAYLIST);
        startingPosition = getIntent().getIntExtra(EXTRA_STARTING_POSITION, 0);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        // The keyline dimension becomes the gap between neighbouring pages while swiping.
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.keyline_1));
        viewPager.setOnPageChangeListener(pageChangeListener);

        // Status bar colouring needs API 21; older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

        // On a fresh start, jump to the requested page only if that index exists; otherwise the
        // pager stays on page 0. After recreation the pager restores its own page.
        if (savedInstanceState == null &&
                startingPosition < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(startingPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume, so the app-events logger sees when this screen is
        // in the foreground.
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    /**
     * One pager page. Because the instance is retained across configuration changes, its fields,
     * including isFullPhotoCached, survive a rotation while its views are rebuilt.
     */
    public static class BigPhotoFragment extends Fragment implements OnPhotoTapListener {

        PhotoView photoView;

        PSPhoto photo;
        View captionLayout;

        /**
         * Set once a full-size load succeeds; after a rotation, onActivityCreated then goes
         * straight to the full image instead of the thumbnail.
         */
        boolean isFullPhotoCached = false;

        public BigPhotoFragment() {}

        /**
         * Used only for the starting page: the full photo is chained after the thumbnail, or
         * loaded at once when the photo has no thumbnail. If that load fails, nothing more is
         * requested here.
         */
        private void loadInitialPhoto() {
            Picasso
                    .with(getActivity())
                    .load(photo.getThumbnail() == null ? photo.getUrl() : photo.getThumbnail())
                    .noFade()
                    .into(photoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            loadFullPhoto();
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        /**
         * With no callback, this never upgrades to the full image by itself; that happens only
         * when the page is selected.
         */
        private void loadThumbnail() {
            Picasso
                    .with(getActivity())
                    .load(photo.getThumbnail())
                    .error(R.drawable.ic_image_black_48dp)
                    .noFade()
                    .into(photoView);
        }

        public static BigPhotoFragment newInstance(PSPhoto photo, boolean isInitialFragment) {
            BigPhotoFragment fragment = new BigPhotoFragment();

            Bundle bundle = new Bundle();
            // These argument keys must match the ones read back in onCreate and onActivityCreated.
            bundle.putParcelable("photo", photo);
            bundle.putBoolean("is_initial_photo", isInitialFragment);
            fragment.setArguments(bundle);

            return fragment;
        }

        public void loadFullPhoto() {
            // photo is assigned only in onCreate, so a call that reaches a fragment not yet
            // created returns here without loading.
            if (photo == null) {
                return;
            }
            // noPlaceholder keeps the current thumbnail on screen until the full image arrives,
            // instead of clearing the view first.
            Picasso
                    .with(getActivity())
                    .load(photo.getUrl())
                    .error(R.drawable.ic_image_black_48dp)
                    .noFade()
                    .noPlaceholder()
                    .into(photoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            isFullPhotoCached = true;
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // True only for the fragment the adapter built at startingPosition.
            boolean isInitialPhoto = getArguments().getBoolean("is_initial_photo");

            // Choice order: a cached full image wins, then the starting page's chained load, then
            // a plain thumbnail.
            if (isFullPhotoCached) {
                loadFullPhoto();
            } else if (isInitialPhoto) {
                loadInitialPhoto();
            } else {
                loadThumbnail();
            }

            // Taps on the photo go to onPhotoTap, which toggles the toolbar and caption.
            photoView.setOnPhotoTapListener(this);

            ((TextView) captionLayout.findViewById(R.id.caption)).setText(photo.getCaption());
            ((TextView) captionLayout.findViewById(R.id.date)).setText(DateFormat.getMediumDateFormat(getActivity()).format(photo.getCreatedAt()));

            // Reports the album screen to Firebase Analytics each time a page's activity is
            // created.
            NissanApp.firebaseAnalytics.setCurrentScreen(requireActivity(), "PhotoAlbum", null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retain this fragment across configuration changes.
            setRetainInstance(true);
            // The photo comes from the arguments set in newInstance; it is needed before
            // onCreateView, which reads its URL.
            photo = getArguments().getParcelable("photo");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_photo, container, false);

            photoView = rootView.findViewById(R.id.photoview);
            // The view's transition name is the photo URL, the name a shared-element return
            // transition matches on.
            ViewCompat.setTransitionName(photoView, photo.getUrl());

            captionLayout = rootView.findViewById(R.id.caption_container);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            // Cancels any pending Picasso load so it does not land in a view that is being
            // destroyed.
            Picasso.with(getActivity()).cancelRequest(photoView);
            super.onDestroyView();
        }

        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            // The toolbar's showing state is the single source of truth; the caption simply
            // follows it.
            ActionBar actionBar = ((BigPhotoActivity) getActivity()).getSupportActionBar();
            if (actionBar.isShowing()) {
                actionBar.hide();
                setCaptionVisibility(false, true);
            } else {
                actionBar.show();
                setCaptionVisibility(true, true);
            }
        }

        public void setCaptionVisibility(boolean visible, boolean animate) {
            if (captionLayout == null) {
                return;
            }
            if (visible) {
                // Example: a page 1000 px tall with a 200 px caption animates the caption's y from
                // 1000 up to 800, flush with the bottom edge.
                float screenHeight = getView().getHeight();
                float captionLayoutHeight = captionLayout.getHeight();
                captionLayout.setVisibility(View.VISIBLE);
                if (animate) {
                    ObjectAnimator.ofFloat(captionLayout,
                            "y", screenHeight, screenHeight - captionLayoutHeight)
                            .start();
                } else {
                    captionLayout.setY(screenHeight- captionLayout.getHeight());
                }
            } else {
                // The animated hide only slides the caption below the bottom edge and leaves it
                // VISIBLE; only the non-animated path marks it INVISIBLE.
                if (animate) {
                    float screenHeight = getView().getHeight();
                    float captionLayoutHeight = captionLayout.getHeight();

                    ObjectAnimator.ofFloat(captionLayout,
                            "y", screenHeight - captionLayoutHeight, screenHeight)
                            .start();

                } else {
                    captionLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // When a page leaves the screen, its zoom is reset to 1, so swiping back shows it
            // unzoomed.
            if (!isVisibleToUser && photoView != null) {
                photoView.setScale(1f);
            }
        }
    }

    /**
     * Caches one fragment per position so getItem returns the same instance each time.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position and filled on demand in getItem.
         */
        private SparseArray<BigPhotoFragment> fragments = new SparseArray<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Fragment getItem(int position) {
            BigPhotoFragment fragment = fragments.get(position);

            if (fragment == null) {
                // Only the fragment at the starting index is flagged as initial, which selects the
                // thumbnail-then-full load in onActivityCreated.
                if (position == startingPosition) {
                    fragment = BigPhotoFragment.newInstance(photos.get(position), true);
                } else {
                    fragment = BigPhotoFragment.newInstance(photos.get(position), false);
                }
                fragments.put(position, fragment);
            }
            return fragment;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finishAfterTransition plays the return transition when one is set up; otherwise it
        // simply finishes.
        ActivityCompat.finishAfterTransition(this);
        return super.onSupportNavigateUp();
    }
}
