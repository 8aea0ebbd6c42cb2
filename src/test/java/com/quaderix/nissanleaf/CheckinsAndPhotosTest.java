/*
 * Robolectric tests for a charging location's check-ins and photos: the details screen, the list
 * of all check-ins, a check-in's detail and flagging, the photo gallery and full-size pager, and
 * the check-in form. Each test gets location 1001 from the stub server through the app's data
 * layer and starts screens with the base class's helpers. It clicks views, then waits on the main
 * looper for replies that OkHttp threads post there. Results are checked both on screen and in the
 * stub server's request log or the reviews it stores. Stopping the server partway through turns
 * the next request into a network failure.
 */
package com.quaderix.nissanleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.PSPhoto;
import com.quaderix.nissanleaf.ui.AllCheckinsActivity;
import com.quaderix.nissanleaf.ui.BigPhotoActivity;
import com.quaderix.nissanleaf.ui.CheckInActivity;
import com.quaderix.nissanleaf.ui.CheckinDetailActivity;
import com.quaderix.nissanleaf.ui.PhotoGalleryActivity;
import com.quaderix.nissanleaf.ui.PublicLocationActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckinsAndPhotosTest extends AppTest {

    /** Location 1001 in full, through the app's data layer. */
    static PSLocation location() {
        // Most tests use location 1001, the one the stub server's check-ins and three photos
        // belong to.
        return location(1001);
    }

    static PSLocation location(int id) {
        // A one-element array lets the anonymous callback hand its result back to this method.
        PSLocation[] found = new PSLocation[1];
        NissanApp.plugShareDataSource.getLocation(id, null, new ServiceCallback<PSLocation>() {
            public void onSuccess(PSLocation l) {
                found[0] = l;
            }

            public void onFailure(String message) {
                // A failed fetch throws here; if no result is ever stored, await below gives up
                // after ten seconds with its own AssertionError.
                throw new AssertionError(message);
            }
        });
        await(() -> found[0] != null);
        return found[0];
    }

    /**
     * Returns the controller rather than the activity so a test can pause, resume or reach the
     * screen's results. The wait ends when the screen's own load of the location has finished and
     * its spinner is gone.
     */
    private ActivityController<PublicLocationActivity> details() {
        ActivityController<PublicLocationActivity> c = setup(PublicLocationActivity.class,
                new Intent(app, PublicLocationActivity.class).putExtra("location", location()));
        await(() -> c.get().findViewById(R.id.load_location_progress_spinner).getVisibility() == View.GONE);
        return c;
    }

    /**
     * The idle runs the work the click posted, so the chosen option's form is showing before the
     * test goes on.
     */
    private CheckInActivity form(int choice) {
        CheckInActivity a = start(CheckInActivity.class, CheckInActivity.newIntent(app, location()));
        a.findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Returns the comment's input layout so the caller can read any validation error the click
     * set.
     */
    private static TextInputLayout submit(Activity a, String comment) {
        TextInputLayout input = a.findViewById(R.id.comment_text_input);
        input.getEditText().setText(comment);
        a.findViewById(R.id.submit).performClick();
        return input;
    }

    /**
     * Reads location 1001 straight from the stub server, bypassing the app, and takes element 0 of
     * its reviews array, which these tests treat as the newest review.
     */
    private JsonObject newestReview() throws Exception {
        URL url = new URL(app.getString(R.string.plugshare_base_url) + "locations/1001");
        try (InputStreamReader in = new InputStreamReader(url.openStream())) {
            return new Gson().fromJson(in, JsonObject.class).getAsJsonArray("reviews").get(0).getAsJsonObject();
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * instantiateItem returns the pager's fragment for that position, and the page is that
     * fragment's view.
     */
    private static View pageView(ViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /**
     * The resource id the result icon's drawable was made from, so rows can be compared with
     * R.drawable ids.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.checkin_result_icon)).getDrawable()).getCreatedFromResId();
    }

    /** All check-ins from the details, a check-in's detail, flagging it, and a failed flag. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void checkinsListDetailAndFlag() {
        PublicLocationActivity details = details().get();
        details.findViewById(R.id.checkins_header).performClick();
        AllCheckinsActivity all = startNext(details, AllCheckinsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The list only has child views for rows it has laid out; the tall h1200dp screen makes
        // room for all six.
        RecyclerView list = (RecyclerView) ((ViewGroup) all.findViewById(R.id.content)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes name|comment|comment visible|icon; Dave's check-in has no comment,
            // so its text is hidden and the row reads "Dave||false|" plus the positive icon.
            rows.add(texts(row).get(0) + "|" + ((TextView) row.findViewById(R.id.checkin_text)).getText() + "|"
                    + (row.findViewById(R.id.checkin_text).getVisibility() == View.VISIBLE) + "|" + icon(row));
        }
        int pos = R.drawable.ic_checkin_positive_48px, neg = R.drawable.ic_checkin_neg_48px, tip = R.drawable.ic_checkin_tip_48px;
        assertEquals(Arrays.asList("Maria|Charged to 80% in 30 minutes.|true|" + pos,
                "Kenji|DC charger showed a fault code.|true|" + neg, "Anonymous|Keep your ticket for validation.|true|" + tip,
                "Dave||false|" + pos, "Anonymous|Both L2 bays free on a Sunday.|true|" + pos,
                "Priya|Clearance is low for roof racks.|true|" + tip), rows);

        // Row 1 is Kenji's negative check-in, which the stub server knows as review 3002.
        list.getChildAt(1).performClick();
        CheckinDetailActivity detail = startNext(all, CheckinDetailActivity.class);
        assertEquals(Arrays.asList("Mission Street Garage", "Kenji", "DC charger showed a fault code."), Arrays.asList(
                text(detail, R.id.title), text(detail, R.id.user_name), text(detail, R.id.checkin_text)));
        assertEquals(neg, icon(detail.findViewById(R.id.content)));
        detail.findViewById(R.id.flag).performClick();
        await(() -> app.getString(R.string.flag_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().contains("/api/flag/review/3002"));
        // A successful flag hides the button, so the same check-in cannot be flagged again from
        // this screen.
        assertEquals(View.GONE, detail.findViewById(R.id.flag).getVisibility());

        // startNext only peeks at the queue, so Kenji's detail intent is still at its head;
        // clearing it lets the next click's intent be found.
        shadowOf(all).clearNextStartedActivities();
        list.getChildAt(0).performClick();
        CheckinDetailActivity other = startNext(all, CheckinDetailActivity.class);
        server.stop();
        other.findViewById(R.id.flag).performClick();
        await(() -> app.getString(R.string.general_error_network_request).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button comes back and the spinner goes, so the user can try again.
        assertEquals(View.VISIBLE, other.findViewById(R.id.flag).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.progress_spinner).getVisibility());

        // Left before a failed flag comes back, the screen drops the failure.
        other.findViewById(R.id.flag).performClick();
        controller(other).close();
        // settle runs the looper for half a second, time for the failed reply to arrive after the
        // screen is closed; the test fails only if handling it throws.
        settle();
    }

    /** A thumbnail opens the pager there; the gallery grid, its pager (thumbnail then photo), tap toggles. */
    @Test
    public void photosGalleryAndPager() {
        PublicLocationActivity details = details().get();
        ViewGroup thumbs = details.findViewById(R.id.thumbnail_container);
        // Location 1001 has three photos, each shown as a thumbnail.
        assertEquals(3, thumbs.getChildCount());
        assertFalse(details.findViewById(R.id.photos_header).isClickable());
        thumbs.getChildAt(2).performClick();
        // getNextStartedActivity takes the intent off the queue; the third thumbnail opens the
        // pager at position 2.
        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(BigPhotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("starting_position", -1));
        ArrayList<PSPhoto> photos = started.getParcelableArrayListExtra("psphoto_array");

        PhotoGalleryActivity gallery = start(PhotoGalleryActivity.class, new Intent(app, PhotoGalleryActivity.class)
                .putExtra("photos", photos).putExtra("location_name", "Mission Street Garage"));
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = gallery.findViewById(R.id.grid_view);
        assertEquals(3, grid.getChildCount());
        // Clicking the second cell at position 1 opens the pager on that photo.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent opened = shadowOf(gallery).peekNextStartedActivity();
        assertEquals(1, opened.getIntExtra("starting_position", -1));
        assertEquals("Mission Street Garage", opened.getStringExtra("location name"));
        assertEquals(3, opened.getParcelableArrayListExtra("psphoto_array").size());

        BigPhotoActivity big = startNext(gallery, BigPhotoActivity.class);
        ViewPager pager = big.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        View page = pageView(pager, 1);
        ImageView photo = page.findViewById(R.id.photoview);
        await(() -> server.requests().contains("/photos/p1001b.png"));
        // The thumbnail, 96 pixels wide, is shown first while the full photo loads.
        assertEquals(96, photo.getDrawable().getIntrinsicWidth());
        await(() -> {
            // idleFor moves the looper's clock forward in 250 ms steps, so posted delayed work can
            // run until the 480-pixel photo replaces the thumbnail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return photo.getDrawable().getIntrinsicWidth() == 480;
        });
        List<String> requests = server.requests();
        // The thumbnail is requested before the full-size photo.
        assertTrue(requests.indexOf("/photos/p1001b_thumb.png") < requests.indexOf("/photos/p1001b.png"));
        assertEquals("Garage entrance", ((TextView) page.findViewById(R.id.caption)).getText().toString());

        // Each tap on the photo toggles the action bar, first hiding it, then showing it again.
        photo.performClick();
        assertFalse(big.getSupportActionBar().isShowing());
        photo.performClick();
        assertTrue(big.getSupportActionBar().isShowing());

        // Turned, then hidden by a tap, the pager hides the captions beside it as a drag starts.
        BigPhotoActivity turned = (BigPhotoActivity) controller(big).recreate().get();
        ViewPager turnedPager = turned.findViewById(R.id.view_pager);
        // On the recreated screen the tap hides the bars; the pager's listener, read from its
        // private field, is then told a drag has begun, as a finger would.
        pageView(turnedPager, 1).findViewById(R.id.photoview).performClick();
        ((ViewPager.OnPageChangeListener) ReflectionHelpers.getField(turnedPager, "mOnPageChangeListener"))
                .onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        // Pages 0 and 2 sit beside the current page 1, and their captions must be out of sight
        // during the drag.
        for (int i : new int[] {0, 2}) {
            assertEquals(View.INVISIBLE, pageView(turnedPager, i).findViewById(R.id.caption_container).getVisibility());
        }

        // Opened on a photo without a thumbnail, the pager shows that photo.
        BigPhotoActivity unthumbed = start(BigPhotoActivity.class, new Intent(app, BigPhotoActivity.class)
                .putExtra(BigPhotoActivity.EXTRA_PSPHOTO_ARRAYLIST, new ArrayList<>(Arrays.asList(location(1005).getPhotos()))));
        // Location 1005's photos are passed with no starting position, so the pager opens on its
        // first page.
        ViewPager only = unthumbed.findViewById(R.id.view_pager);
        ImageView full = pageView(only, 0).findViewById(R.id.photoview);
        // With no thumbnail the image view may have no drawable until the full photo arrives, so
        // null is checked first.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return full.getDrawable() != null && full.getDrawable().getIntrinsicWidth() == 480;
        });
        assertTrue(server.requests().contains("/photos/p1005a.png"));
    }

    /** The overlay and its cancel, the could-not-charge form, posting with the position, the reload. */
    @Test
    public void checkInFromDetails() throws Exception {
        // The controller is kept so the details screen can be paused and resumed as if it were
        // behind the check-in screen.
        ActivityController<PublicLocationActivity> controller = details();
        PublicLocationActivity details = controller.get();
        details.findViewById(R.id.post_review_button).performClick();
        CheckInActivity overlay = startNext(details, CheckInActivity.class);
        // The overlay lists three options in its fragment container.
        assertEquals(Arrays.asList("Tip", "Could not charge", "Charged successfully"),
                texts(overlay.findViewById(R.id.fragment_container)));
        // Cancel does not finish at once, only after posted work has had a second of looper time.
        overlay.findViewById(R.id.cancel).performClick();
        assertFalse(overlay.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(overlay.isFinishing());

        details.findViewById(R.id.post_review_button).performClick();
        // The request intent is kept so its result can be handed back to the details screen later.
        Intent request = shadowOf(details).peekNextStartedActivity();
        // Recreated before an option is picked, which checks that the choice still works after a
        // turn.
        CheckInActivity checkIn = (CheckInActivity) controller(startNext(details, CheckInActivity.class))
                .recreate().get(); // turned before an option is chosen
        controller.pause();
        checkIn.findViewById(R.id.could_not_charge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not charge", text(checkIn, R.id.checkin_type));
        // Could-not-charge needs a comment; with an empty one the form shows an error and, as the
        // count after settle shows, sends nothing.
        int before = server.requests().size();
        assertEquals(app.getString(R.string.error_could_not_charge_comment_required),
                submit(checkIn, "").getError().toString());
        settle();
        assertEquals(before, server.requests().size());

        submit(checkIn, "Bay blocked by a truck");
        await(checkIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(checkIn).getResultCode());
        // The first request after the failed attempt is the post of the review.
        assertEquals("/api/locations/1001/reviews", server.requests().get(before));
        JsonObject review = newestReview();
        // Could-not-charge is stored as rating -1, with the device's last known location from the
        // base class.
        assertEquals(-1, review.get("rating").getAsInt());
        assertEquals("Bay blocked by a truck", review.get("comment").getAsString());
        assertEquals(LAT, review.get("latitude").getAsDouble(), 1e-6);
        assertEquals(LNG, review.get("longitude").getAsDouble(), 1e-6);

        // Given RESULT_OK and resumed, the details screen reloads location 1001 and puts the new
        // check-in first.
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, null);
        controller.resume();
        ViewGroup cards = details.findViewById(R.id.checkin_cards);
        await(() -> "Bay blocked by a truck".equals(((TextView) cards.getChildAt(0).findViewById(R.id.checkin_text)).getText().toString()));
        // Four check-in cards are shown after the reload, and the photo thumbnails stay at three.
        assertEquals(4, cards.getChildCount());
        assertEquals(3, ((ViewGroup) details.findViewById(R.id.thumbnail_container)).getChildCount());
        assertTrue(server.requests().get(server.requests().size() - 1).startsWith("/api/locations/1001"));
    }

    /** Rules of the form: a successful charge needs no comment (rating 1), a tip does (rating 0); a failed post can be retried. */
    @Test
    public void formTypesValidateRateAndRetry() throws Exception {
        // A successful charge needs no comment and is stored as rating 1.
        CheckInActivity charged = form(R.id.successful_charge);
        assertNull(submit(charged, "").getError());
        await(charged::isFinishing);
        assertEquals(1, newestReview().get("rating").getAsInt());

        CheckInActivity tip = form(R.id.tip);
        // A tip needs a comment and is stored as rating 0.
        assertEquals(app.getString(R.string.error_comment_required), submit(tip, "").getError().toString());
        submit(tip, "Use the left bay");
        await(tip::isFinishing);
        JsonObject review = newestReview();
        assertEquals(0, review.get("rating").getAsInt());
        assertEquals("Use the left bay", review.get("comment").getAsString());

        // Left while its check-in is posted, the form drops the reply.
        CheckInActivity left = form(R.id.successful_charge);
        // The post is sent before the form is closed; the test waits until it reaches the server,
        // then lets the reply arrive at the closed form.
        int posts = server.requests().size();
        submit(left, "");
        controller(left).close();
        await(() -> server.requests().size() > posts);
        settle();

        CheckInActivity failing = form(R.id.successful_charge);
        // With the server stopped, the post fails with a network error toast, and the form stays
        // open with its submit button showing for a retry.
        server.stop();
        submit(failing, "");
        await(() -> app.getString(R.string.general_error_network_request).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, failing.findViewById(R.id.submit).getVisibility());
        assertFalse(failing.isFinishing());
    }
}
