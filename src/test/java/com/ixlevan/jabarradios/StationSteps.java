/*
 * Gives the station tests one way to drive a single station activity under Robolectric. open sets
 * the activity up, stores it in station, then lets host run until the recycler holds rows. Every
 * other helper reads views from station, so open must run first. rows lays the recycler out again
 * on each call, so that row, item and context-menu lookups find view holders. Menus and dialogs
 * are read back through ShadowDialog.getLatestDialog, so rowMenu must open a menu before choose
 * can pick from it, and choose lets host run so the work the pick starts has finished before the
 * caller checks.
 */
package com.ixlevan.jabarradios;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the station tests do on a station screen in its Host: open it, use its rows and their menus, read dialogs. */
abstract class StationSteps {
    final Host host = new Host();
    /**
     * Null until open has run; open sets it again each time, so after a second open the helpers
     * act on the newest screen.
     */
    AndromoActivity station;

    /** The parameters of a test run once for each of the stations. */
    static List<Object[]> each(Class<?>... stationClasses) {
        List<Object[]> parameters = new ArrayList<>();
        for (Class<?> stationClass : stationClasses) {
            parameters.add(new Object[]{stationClass});
        }
        return parameters;
    }

    <T extends AndromoActivity> T open(Class<T> stationClass) throws InterruptedException {
        return open(Robolectric.buildActivity(stationClass));
    }

    /** Sets the screen up and runs until its list shows its rows. */
    <T extends AndromoActivity> T open(ActivityController<T> controller) throws InterruptedException {
        T opened = controller.setup().get();
        station = opened;
        // Waits for at least two rows, not just an adapter, because the tests use positions 0 and
        // 1 straight after opening.
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 1);
        return opened;
    }

    RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        // Under Robolectric a recycler that has not been measured and laid out has no bound
        // holders, and findViewHolderForAdapterPosition gives null; 480×1600 px is enough for the
        // rows the tests touch.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    AudioItem item(int position) {
        // Casts the adapter to PlaylistAdapter, so this throws on a recycler that uses any other
        // adapter.
        return ((PlaylistAdapter) rows().getAdapter()).getItem(position);
    }

    /** Long-presses the row and returns the entries of the context menu that opens. */
    List<String> rowMenu(int position) {
        rows().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        return menuEntries();
    }

    private static List<String> menuEntries() {
        // Reads the newest dialog, which must be an AlertDialog with a list, as a row's context
        // menu is here.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /** Picks the entry from the context menu that opened last. */
    void choose(int entry) {
        // Matches the entry by its shown text, so index is -1 when that string is not in the menu.
        int index = menuEntries().indexOf(station.getString(entry));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        host.run();
    }

    /** Picks Track info from the row's context menu and returns the info dialog, once it replaces the progress dialog. */
    Dialog showTrackInfo(int position) throws InterruptedException {
        rowMenu(position);
        choose(R.string.audio_context_menu_track_info);
        // Checks for title_text as well as isShowing, because the progress dialog shown first is
        // also the latest dialog until the info dialog replaces it.
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
