/*
 * A ScrollView that reports each scroll change to its registered callbacks as the change in x and
 * y since the previous position.
 */
package com.quaderix.nissanleaf.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ObservableScrollView extends ScrollView {

    private ArrayList<Callback> callbacks = new ArrayList<>();

    public interface Callback {
        void onScrollChanged(int deltaX, int deltaY);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(Callback callback) {
        // Registering the same callback twice, as judged by equals, has no effect, so it is
        // notified only once per change.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);

        for (Callback callback : callbacks) {
            // The deltas are new minus old. For example, scrolling from y 100 to y 120 gives
            // deltaY 20, and scrolling back gives -20.
            callback.onScrollChanged(newX - oldX, newY - oldY);
        }
    }

}
