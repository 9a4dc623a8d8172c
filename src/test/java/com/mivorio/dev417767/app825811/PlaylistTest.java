/*
 * Exercises Playlist on its own: stepping under each repeat mode, play order under shuffle, and
 * building from a feed that cannot be fetched. threeAssets builds a fresh three-track asset
 * playlist for each test, so a mode set in one test cannot leak into another.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist threeAssets() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Folder/list";
        // The four arrays are parallel, one entry per track: file, title, description and track
        // type.
        return builder.addTracks(new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void advancingFollowsTheRepeatMode() {
        Playlist playlist = threeAssets();
        assertEquals("Folder", playlist.folder);
        playlist.setCurrentIndex(2);
        // With repeat OFF, reaching past the last index at a track end returns false, while a
        // MANUAL step wraps from 2 to 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 0 on a track end and still reports that playback goes on.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        // previous() from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceAndKeepsTheRows() {
        Playlist playlist = threeAssets();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The mode is set before shuffle() and the index afterwards; three MANUAL steps must then
        // visit three distinct rows.
        playlist.shuffle();
        playlist.setCurrentIndex(0);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, played.size());
        // Row 1 still holds b.ogg, so shuffling changes only the play order, not the rows.
        assertEquals("b.ogg", playlist.getItemUri(1));
    }

    @Test
    public void aFeedThatCannotBeFetchedBuildsNothing() {
        // This builder gets no Context; the single podcast entry points at a feed the test expects
        // not to load.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Folder/list");
        builder.addTracks(new String[]{"http://localhost:1/feed.xml"}, new String[]{"Feed"}, new String[]{""},
                new String[]{"podcast"});
        // A failed feed makes build() return null and leaves the builder not running.
        assertNull(builder.build());
        assertFalse(builder.isRunning());
    }
}
