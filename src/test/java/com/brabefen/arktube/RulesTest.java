package com.brabefen.arktube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the download jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    static String[] formats() {
        String[] rows = new String[20];
        rows[0] = "399 mp4 1920x1080 1080p 4000k, av01.0.08M.08, 30fps, video only, 1000";
        rows[1] = "137 mp4 1920x1080 1080p 4403k, avc1.640028, 30fps, video only, 131072";
        rows[2] = "140 m4a audio only tiny 129k , mp4a.40.2 @129k, 32768";
        rows[3] = "136 mp4 1280x720 720p 2000k, avc1.4d401f, 30fps, video only, 65536";
        rows[4] = "251 webm audio only tiny 160k , opus @160k, 50000";
        rows[5] = "298 mp4 1280x720 720p 3000k, avc1.4d4020, 60fps, video only, 70000";
        rows[6] = "139 m4a audio only tiny 49k , mp4a.40.5 @49k, 10000";
        return rows;
    }

    static String ids(String[] rows) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; rows[i] != null; i++)
            ids.append(rows[i], 0, rows[i].indexOf(' ') + 1);
        return ids.toString().trim();
    }

    @Test
    public void filterFormatsKeepsVideoRowsSortedAndPicksTheAudio() {
        // AV1 and audio-only rows go; resolution x bitrate x fps sorts the rest
        assertEquals("136 298 137", ids(Parser.filterFormats(formats(), app, 1)));
        assertEquals(140, Parser.audioId);
        assertEquals(32768, Download.audioSize);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("audiocodec", "2").commit();
        Parser.filterFormats(formats(), app, 1);
        assertEquals(251, Parser.audioId);

        String[] unreadable = new String[5];
        unreadable[0] = "140 m4a audio only @ 129, 32768";
        assertEquals("unsupported", Parser.filterFormats(unreadable, app, 1)[0]);
    }

    @Test
    public void parseAwkPercentKeepsTheValueUnlessItRisesOrDropsFar() {
        assertEquals(453, Parser.parseAwkPercent(app, 1, 0, "45.3%"));
        assertEquals(460, Parser.parseAwkPercent(app, 1, 460, "45.3%"));
        assertEquals(100, Parser.parseAwkPercent(app, 1, 900, "10.0%"));
        assertEquals(125, Parser.parseAwkPercent(app, 1, 0, "12.55%"));
        assertEquals(300, Parser.parseAwkPercent(app, 1, 300, "--"));
    }

    @Test
    public void linksAndFileNames() {
        assertEquals("a_b_c_d_e_f_gh -i'jk", Utils.sanitizeFileName("a/b\\c*d<e>f|g?h:i\"j\u0001k"));
        assertEquals("https://youtu.be/abc", Utils.fixUrl(app, "Look: youtu.be/abc", 1));
        assertEquals("https://youtube.com/watch?v=x", Utils.fixUrl(app, "https://www.youtube.com/watch?v=x", 1));
        assertThrows(StringIndexOutOfBoundsException.class, () -> Utils.fixUrl(app, "https://example.com/v", 1));
        assertTrue(Utils.isChannelOrPlaylistUrl("https://youtube.com/playlist?list=pl001"));
        assertTrue(Utils.isChannelOrPlaylistUrl("https://youtube.com/channel/c1"));
        assertTrue(Utils.isChannelOrPlaylistUrl("https://youtube.com/user/u1"));
        assertFalse(Utils.isChannelOrPlaylistUrl("https://youtube.com/watch?v=vid001"));
    }

    @Test
    public void customStringComparatorOrdersByTheLeadingNumber() {
        CustomStringComparator comparator = new CustomStringComparator();
        assertTrue(comparator.compare("10 a", "9 b") > 0);
        assertTrue(comparator.compare("9 b", "10 a") < 0);
        assertEquals(0, comparator.compare("2 x", "2 y"));
    }

    @Test
    public void loadTrackIdsNumbersTracksToTheTotalsWidth() throws Exception {
        String url = "https://youtube.com/playlist?list=pl002";
        File cache = new File(app.getFilesDir(), "../cache/" + Utils.sanitizeFileName(url) + ".json");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), "{\"entries\":[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"c\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        PlaylistHandler.trackTotal.put(8001, 12);
        assertFalse(PlaylistHandler.loadTrackIds(app, url, 8001, false));
        assertEquals(Arrays.asList("a 12-", "b 11-", "c 10-"), PlaylistHandler.trackIds.get(8001));

        PlaylistHandler.trackTotal.put(8002, 12);
        assertFalse(PlaylistHandler.loadTrackIds(app, url, 8002, true));
        assertEquals(Arrays.asList("c 01-", "b 02-", "a 03-"), PlaylistHandler.trackIds.get(8002));

        TestDevice.keepAppRunning(); // the failure's crash report schedules an opportunistic kill
        PlaylistHandler.trackTotal.put(8003, 12);
        assertTrue(PlaylistHandler.loadTrackIds(app, url + "x", 8003, false));
    }

    @Test
    public void deleteRecursiveKeepsYoungFilesWhenAsked() throws Exception {
        File dir = new File(app.getCacheDir(), "old");
        File old = new File(dir, "old.txt"), young = new File(dir, "young.txt");
        dir.mkdirs();
        old.createNewFile();
        young.createNewFile();
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));

        Utils.deleteRecursive(dir, app, true);
        assertArrayEquals(new String[] {"young.txt"}, dir.list());
        assertTrue(Utils.deleteRecursive(dir, app, false));
        assertFalse(dir.exists());
    }
}
