package com.solroRix.wandrabywg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens start from their launcher entries; AspectRatioImageView reads its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void eachScreenOpensFromItsLauncherEntryWithRowsAndControls() throws Exception {
        // The stub stays open until all three screens are checked and closes even when an
        // assertion fails.
        try (LocalHttp stub = LocalHttp.serve(new File("stubs/www"))) {
            check(Audio549625.class, "Podcast", "Welcome", "Seeds in Spring", "Watering", "City Sounds", "Talk Radio");
            check(Audio549658.class, "Music", "Intro", "Morning Walk", "Evening Rain", "Jazz Radio");
            check(Audio549662.class, "Radio", "Station Call", "News Radio", "Jazz Radio", "Yesterday's Show");
        }
        // This runs after the stub is closed, so it depends only on what starting the screens left
        // in ServiceHost.
        assertNotNull("the screens bind the player", ServiceHost.service(AudioService.class));
    }

    /**
     * Each row is created and bound by hand rather than through layout, so every adapter position
     * is checked, including rows that would be off screen. The titles must match in order, so an
     * extra, missing or reordered row fails.
     */
    private static void check(Class<? extends Activity> screen, String title, String... rows) {
        Activity activity = ServiceHost.start(screen).get();
        assertEquals(title, ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Asking for the view type of each position makes a holder of the right kind when the
            // list mixes row layouts.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList(rows), titles);
        // Nothing has been played yet, so the track title still shows the no_track text and play
        // is offered instead of pause.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawableFromXmlAttributes() throws Exception {
        // Made by the layout inflater from an XML attribute set, as a layout file would.
        AspectRatioImageView view = (AspectRatioImageView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .createView(AspectRatioImageView.class.getName(), null, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height")
                .addAttribute(R.attr.heightRatio, "0.125")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The drawable's intrinsic size of 200 x 100 gives the 2:1 ratio the view keeps.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // The ancestor's id matches the parentViewId attribute, and its layout params supply the
        // 800 x 800 that the ratios are applied to.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 800));
        ancestor.addView(view);

        // Capped by the ancestor: 800 x 0.5 = 400 wide, 800 x 0.125 = 100 high; the drawable's 2:1 fits 200 x 100.
        measure(view, 1000, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // An ancestor that allows more leaves the view's own size: 300 x 150 fits 300 wide.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(2000, 2000));
        // With a 2000 x 2000 ancestor the caps are 1000 wide and 250 high. An offered width of 300
        // keeps the 2:1 ratio at 150 high, which is under both caps.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // In a window with no ancestor of that id, the search stops at the window's root.
        ancestor.setId(View.NO_ID);
        // Only the height is asserted here; it stays 150, so the window root does not cap the view
        // more tightly than the 300 offered.
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager()
                .addView(ancestor, new WindowManager.LayoutParams());
        measure(view, 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    /**
     * Both specs are EXACTLY, yet the view may still measure smaller, as the first case's 200 x
     * 100 shows.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
