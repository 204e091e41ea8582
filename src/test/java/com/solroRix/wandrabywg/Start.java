/*
 * Launches one activity, named by the "screen" system property, under Robolectric with native
 * graphics, lays its window out at a fixed 720x1280 pixels, and prints a text report and a PNG of
 * it. start() drives the run: it serves stubs/www through LocalHttp for the whole block and gives
 * every media source the same duration, then walks the view tree. find picks the list, rows and
 * describe turn each adapter position into text, controls lists the remaining views that have ids,
 * menu prints the options menu, and name labels views. The report is built in one StringBuilder
 * and printed once at the end.
 */
package com.solroRix.wandrabywg;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one screen the way the launcher does, under Robolectric:
 * mvn -q test -Dtest=Start -Dscreen=Audio549625
 * The playlists' internet hosts are answered by the stub server from stubs/www; media players are
 * told every source plays for three minutes. Prints title, rows and controls; writes
 * target/start/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * 720x1280 pixels is the configured w360dp-h640dp screen at xhdpi's density of 2 (360*2,
     * 640*2), so the drawing matches the qualifiers.
     */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    @Test
    public void start() throws Exception {
        // The value is a simple class name in this package; without it the assert fails before any
        // server is started.
        String screen = System.getProperty("screen");
        assertNotNull("name the screen: -Dscreen=Audio549625 (or Audio549658, Audio549662)", screen);
        // Closing the server at the end of the block restores the proxy properties, so
        // stub.requests() must be read inside it, as it is below.
        try (LocalHttp stub = LocalHttp.serve(new File("stubs/www"))) {
            // MediaInfo(180000, 0) gives every source a duration of 180000 ms, three minutes, and
            // no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
            // ServiceHost starts it from its launcher entry in the manifest.
            Activity activity = ServiceHost.start(Class.forName(Start.class.getPackage().getName() + "." + screen)
                    .asSubclass(Activity.class)).get();

            View decor = activity.getWindow().getDecorView();
            // Measuring with EXACTLY specs and then laying out fixes the decor at the bitmap's
            // size, so the drawing fills the whole picture.
            decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, WIDTH, HEIGHT);

            StringBuilder out = new StringBuilder();
            // The support action bar's title is used when the activity is an AppCompatActivity
            // that has one; otherwise the activity's own title.
            ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
            out.append("Screen ").append(screen).append(": title \"")
                    .append(bar != null ? bar.getTitle() : activity.getTitle()).append("\"\n");
            // Only the first RecyclerView met in a depth-first walk is reported.
            RecyclerView list = find(decor, RecyclerView.class);
            out.append("Rows:\n");
            // The "Rows:" header is printed even when there is no list or no adapter, with nothing
            // under it.
            if (list != null && list.getAdapter() != null) {
                rows(list, out);
            }
            out.append("Controls:\n");
            // The list is passed as the view to skip so that its row views are not listed again as
            // controls; a null skip matches no view.
            controls(activity.findViewById(android.R.id.content), list, out);
            Menu menu = shadowOf(activity).getOptionsMenu();
            // Robolectric returns no options menu when the activity never created one, and then
            // the section is left out.
            if (menu != null) {
                out.append("Menu:\n");
                menu(menu, "  ", out);
            }
            File png = new File("target/start/" + screen + ".png");
            // The result of mkdirs is ignored; an existing folder is fine.
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream file = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            out.append("Picture: ").append(png.getPath()).append('\n');
            // The list prints in its toString form, such as [host/path, host/path].
            out.append("Stub server answered: ").append(stub.requests()).append('\n');
            System.out.print(out);
        }
    }

    /**
     * Each position gets a new holder created and bound here, independent of what the RecyclerView
     * laid out, so rows off screen are listed too; for 3 items it prints "  0: ...", "  1: ...", "
     * 2: ...".
     */
    private static void rows(RecyclerView list, StringBuilder out) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            describe(holder.itemView, texts);
            out.append("  ").append(i).append(": ").append(String.join(" | ", texts)).append('\n');
        }
    }

    /**
     * Invisible and gone views are skipped with their whole subtree. A TextView with text
     * contributes its text and an ImageView with a drawable contributes its name in brackets. An
     * empty TextView adds nothing, because it is not a ViewGroup.
     */
    private static void describe(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            texts.add("[" + name(view) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Only leaf views with an id are printed; groups are not printed but are still walked,
     * including hidden ones. SeekBar is tested before ProgressBar because a SeekBar is also a
     * ProgressBar. For example, a shown SeekBar at 30 with max 100 prints "shown, 30 of 100".
     */
    private static void controls(View view, View skip, StringBuilder out) {
        if (view == skip) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getResources() != null && !(view instanceof ViewGroup)) {
            String state = view.getVisibility() == View.VISIBLE ? "shown" : view.getVisibility() == View.GONE ? "gone" : "hidden";
            if (!view.isEnabled()) {
                state += ", disabled";
            }
            if (view instanceof SeekBar) {
                state += ", " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
            } else if (view instanceof TextView) {
                state += ", \"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof ProgressBar) {
                state += ", progress";
            }
            out.append("  ").append(name(view)).append(": ").append(state).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                controls(((ViewGroup) view).getChildAt(i), skip, out);
            }
        }
    }

    /**
     * Each submenu level adds two spaces of indent, and a checked checkable item prints as, for
     * example, "  Title [x]".
     */
    private static void menu(Menu menu, String indent, StringBuilder out) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.append(indent).append(item.getTitle());
            if (!item.isVisible()) out.append(" (hidden)");
            if (item.isCheckable()) out.append(item.isChecked() ? " [x]" : " [ ]");
            if (item.isActionViewExpanded()) out.append(" (spinning)");
            out.append('\n');
            if (item.hasSubMenu()) {
                menu(item.getSubMenu(), indent + "  ", out);
            }
        }
    }

    /**
     * Falls back to the simple class name when the view has no id or when the id has no resource
     * entry, in which case getResourceEntryName throws a RuntimeException.
     */
    private static String name(View view) {
        if (view.getId() == View.NO_ID) {
            return view.getClass().getSimpleName();
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }

    /**
     * Checks a view before its children, in child order, so the first match in depth-first
     * pre-order wins; returns null when nothing matches.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
