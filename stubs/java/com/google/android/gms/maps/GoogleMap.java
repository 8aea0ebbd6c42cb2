/*
 * Stand-in for the Google Maps SDK (needs Google Play services): the map. It keeps a camera (target
 * and zoom) and shows markers as ImageView children of its view (a FrameLayout), placed by the
 * Web-Mercator projection. A tap on a marker view calls the marker-click listener and, unless that
 * consumes it, shows the marker's info window: the InfoWindowAdapter's view inside a FrameLayout
 * tagged INFO_WINDOW_TAG, placed above the marker; a tap on it calls the info-window-click
 * listener. A tap elsewhere on the map view closes the info window and calls the map-click
 * listener. Each camera move posts onCameraIdle (after the move's callback) to the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {

    /** Tag of the info window's frame in the map view. */
    public static final String INFO_WINDOW_TAG = "info_window";

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private Marker infoWindowMarker;
    private FrameLayout infoWindow;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, view, options);
        view.findViewWithTag(marker).setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                showInfoWindow(marker);
            }
        });
        place();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options);
    }

    /** Removes the markers and the info window (views others added to the map view stay). */
    public void clear() {
        hideInfoWindow();
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i).getTag() instanceof Marker) {
                view.removeViewAt(i);
            }
        }
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves at once; the callback's onFinish is posted to the main looper. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        place();
        handler.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** Uses the map view's size, or the display's while the view has none. */
    public Projection getProjection() {
        boolean sized = view.getWidth() > 0 && view.getHeight() > 0;
        return new Projection(target, zoom,
                sized ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels,
                sized ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** No location layer is drawn here. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Called by Marker.showInfoWindow. Shows nothing when the adapter gives no view (the stand-in
     * has no default window, as markers here have no title).
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                content = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (content == null) {
            return;
        }
        infoWindow = new FrameLayout(view.getContext());
        infoWindow.setTag(INFO_WINDOW_TAG);
        infoWindow.addView(content);
        infoWindow.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindowMarker = marker;
        view.addView(infoWindow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
    }

    /** Called by Marker.isInfoWindowShown. */
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            FrameLayout window = infoWindow;
            infoWindow = null;
            infoWindowMarker = null;
            view.removeView(window);
        }
    }

    /** Places marker views with their bottom center, and the info window above its marker. */
    private void place() {
        Projection projection = getProjection();
        double world = Projection.worldSize(zoom);
        double x = Projection.x(target.longitude), y = Projection.y(target.latitude);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            Marker marker = child.getTag() instanceof Marker ? (Marker) child.getTag()
                    : child == infoWindow ? infoWindowMarker : null;
            if (marker == null) {
                continue;
            }
            double dx = Projection.x(marker.getPosition().longitude) - x;
            dx -= Math.floor(dx + 0.5);
            double dy = Projection.y(marker.getPosition().latitude) - y;
            float lift = child == infoWindow ? view.findViewWithTag(marker).getHeight() : 0;
            child.setTranslationX((float) (projection.width / 2.0 + dx * world) - child.getWidth() / 2f);
            child.setTranslationY((float) (projection.height / 2.0 + dy * world) - child.getHeight() - lift);
        }
    }

    /** The map view. */
    final class MapView extends FrameLayout {

        private float touchX = -1, touchY = -1;

        MapView(Context context) {
            super(context);
            setOnClickListener(v -> {
                Projection projection = getProjection();
                double world = Projection.worldSize(zoom);
                float px = touchX < 0 ? projection.width / 2f : touchX;
                float py = touchY < 0 ? projection.height / 2f : touchY;
                touchX = touchY = -1;
                hideInfoWindow();
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(Projection.latLng(
                            Projection.x(target.longitude) + (px - projection.width / 2.0) / world,
                            Projection.y(target.latitude) + (py - projection.height / 2.0) / world));
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            return super.onTouchEvent(event);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            place();
        }

        @Override
        public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            if (infoWindowMarker != null && child.getTag() == infoWindowMarker) {
                hideInfoWindow();
            }
        }
    }
}
