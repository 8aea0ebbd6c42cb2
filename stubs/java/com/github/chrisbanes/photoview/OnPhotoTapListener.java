/*
 * Stand-in for the PhotoView library (not in the registries used here): called on a tap on the
 * photo, with the tap's position as fractions (0..1) of the view's width and height.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
