/*
 * Drives AudioplayerActivity under Robolectric to check three things: the first start builds and
 * saves the bundled playlist, a later start loads it back, and tapping a track shows either its
 * tags in a dialog or, if they can't be read, a toast. startApp builds the activity, then runs
 * every service intent it started through TestSupport.run so the grid is filled before any
 * assertion. tapTrack first saves a one-track playlist under the activity's filename, so startApp
 * loads that instead. Tests share PlaylistManager's static playlist and the broadcast record,
 * which tearDown clears.
 */
package com.ralvetia.ZikosAppsDev;

import static com.ralvetia.ZikosAppsDev.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    @After
    public void tearDown() {
        // The current playlist is static, so without this a playlist set in one test would be seen
        // by the next.
        PlaylistManager.setCurrentPlaylist(null);
        TestSupport.resetBroadcasts();
    }

    /**
     * Starts the activity and runs each playlist service intent it starts, until none is left.
     */
    static AudioplayerActivity startApp() {
        // setup() takes the activity through create, start and resume, so it has already asked for
        // its services when the loop below looks.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Application application = (Application) context();
        Intent started;
        // The queue is read again after each run, so services started while another runs are
        // drained too.
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            TestSupport.run(PlaylistManager.class, started);
        }
        // Delivers work posted to the main thread by the services' runs before the caller inspects
        // the grid.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView grid(AudioplayerActivity activity) {
        // Relies on the RecyclerView being the direct and first child of the content view.
        return (RecyclerView) activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    static List<String> shownTitles(AudioplayerActivity activity) {
        RecyclerView grid = grid(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for items not laid out, so this expects
            // every item to be on screen.
            titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartBuildsAndSavesBundledPlaylistLaterStartsLoadIt() {
        AudioplayerActivity first = startApp();
        List<String> bundled = java.util.Arrays.asList(
                context().getResources().getStringArray(R.array.playlist_titles));
        assertEquals(bundled, shownTitles(first));
        assertTrue(context().getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).isFile());
        System.out.println("AudioplayerActivity came up showing: " + shownTitles(first));

        // With the static playlist cleared, the second start has to load the file the first one
        // saved; the FRESH status below shows it did.
        PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = startApp();
        assertEquals(bundled, shownTitles(second));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(second));
    }

    /**
     * Saves a one-track playlist as the app's playlist file, starts the app and taps the track.
     */
    private static AudioplayerActivity tapTrack(String path) {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("one", "One")
                .addTracks(new String[] {path}, new String[] {"Song"}, new String[] {""},
                        new String[] {"music"}).build());
        // Saving under PLAYLIST_FILENAME is what makes startApp load this one-track list rather
        // than build the bundled one.
        TestSupport.run(PlaylistManager.class, new Intent(PlaylistManager.getPackagePrefix() + "action.SAVE")
                .putExtra(PlaylistManager.EXTRA_FILENAME, AudioplayerActivity.PLAYLIST_FILENAME));
        AudioplayerActivity activity = startApp();
        grid(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The progress dialog must already be up right after the click, before any tag is read.
        assertTrue(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO).isShowing());
        return activity;
    }

    private static File trackFile() throws Exception {
        // The file only has to exist; its three bytes are never parsed, since the shadow retriever
        // answers from metadata registered by path.
        File file = new File(context().getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    private static void waitFor(AudioplayerActivity activity, String what) throws Exception {
        // Polls at most 1000 times at 10 ms, about ten seconds, and stops early once the activity
        // records this path as its error location or marks the info as shown; real sleeps let
        // other threads progress between main-looper idles.
        for (int i = 0; i < 1000 && !what.equals(String.valueOf(activity.trackInfoErrorLocation))
                && !activity.trackInfoShown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String infoText(AudioplayerActivity activity) {
        Dialog dialog = shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void tappingTaggedTrackShowsItsInfo() throws Exception {
        String path = trackFile().getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioplayerActivity activity = tapTrack(path);
        waitFor(activity, path);

        assertEquals("Title: Song\nArtist: The Band\nAlbum: First\nYear: 1999\nPath: " + path,
                infoText(activity));
        // Null means the progress dialog was removed, not just hidden.
        assertNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO));
        // Running the clock past the full guard timeout proves the guard posts no toast once info
        // has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingTrackWithoutFileShowsTitleAndPath() {
        AudioplayerActivity activity = tapTrack("tracks/absent.ogg");
        shadowOf(Looper.getMainLooper()).idle();
        // Without a file at that path, only the Title and Path lines remain, and one idle is
        // enough to show them.
        assertEquals("Title: Song\nPath: tracks/absent.ogg", infoText(activity));
    }

    @Test
    public void unreadableTrackEndsInToastAfterGuardDelay() throws Exception {
        String path = trackFile().getAbsolutePath();
        // Registering an exception for this path makes the shadow retriever throw when the file is
        // set as its data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("not audio"));
        AudioplayerActivity activity = tapTrack(path);
        waitFor(activity, path);

        assertEquals(path, activity.trackInfoErrorLocation);
        // The failure is recorded, but nothing is shown until the guard delay runs out.
        assertFalse(activity.trackInfoShown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO));
        // After the timeout, the progress dialog is gone and the unable_to_get_track_info text is
        // toasted.
        assertEquals(context().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
