/*
 * Unit tests of the media-tab rules that need no screen: how ChannelMediaCache.merge removes
 * duplicates and orders records, save and load through the cache file, the freshness rule for a
 * file on disk, and the order in which MediaUrlHelper picks a picture source. msg builds bare
 * records and seqs reduces a list to its message_seq values, so order can be compared as a list.
 */
package com.chat.uikit;

import static org.junit.Assert.*;

import android.content.Context;

import com.chat.base.config.WKApiConfig;
import com.chat.uikit.search.ChannelMediaCache;
import com.chat.uikit.search.MediaUrlHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a minimal media record of payload type 2 and adds the url only when one is given, so
     * that tests can build records that lack a URL.
     */
    private static JSONObject msg(long seq, long timestamp, String url) throws Exception {
        JSONObject payload = new JSONObject().put("type", 2);
        if (url != null) {
            payload.put("url", url);
        }
        return new JSONObject().put("message_seq", seq).put("timestamp", timestamp).put("payload", payload);
    }

    private static List<Long> seqs(List<JSONObject> list) {
        List<Long> seqs = new ArrayList<>();
        for (JSONObject m : list) {
            seqs.add(m.optLong("message_seq"));
        }
        return seqs;
    }

    @Test
    public void mergeDeduplicatesOrdersNewestFirstAndCaps() throws Exception {
        // Cached seq 1 has no URL and an order_seq of 0, so the incoming copy of seq 1, which has
        // a URL, should replace it whole.
        JSONObject cachedNoUrl = msg(1, 10, null).put("order_seq", 0);
        JSONObject cachedWithUrl = msg(2, 10, "a.png");
        List<JSONObject> cached = List.of(cachedNoUrl, cachedWithUrl, msg(3, 12, "c.png"));
        JSONObject incomingWithUrl = msg(1, 10, "b.png");
        // This record has the same seq as a cached record that already has a URL, so it only lends
        // its order_seq of 2000 to that record.
        JSONObject incomingOther = msg(2, 10, "z.png").put("order_seq", 2000);
        List<JSONObject> merged = ChannelMediaCache.merge(List.of(incomingWithUrl, incomingOther, msg(4, 5, "d.png")), cached, 500);
        // Worked order: seq 3 has timestamp 12; seqs 2 and 1 share timestamp 10, with 2 ahead of
        // 1; seq 4 has timestamp 5. Duplicates of seqs 1 and 2 collapse to one record each.
        assertEquals(List.of(3L, 2L, 1L, 4L), seqs(merged));
        assertSame("only the incoming one has a URL: it wins", incomingWithUrl, merged.get(2));
        assertSame("both have a URL: the cached one stays", cachedWithUrl, merged.get(1));
        assertEquals("a.png", cachedWithUrl.getJSONObject("payload").getString("url"));
        assertEquals("its blanks are filled from the incoming one", 2000, cachedWithUrl.getLong("order_seq"));
        // Merging with a null second list and a cap of 2 keeps only the two newest records.
        assertEquals(List.of(3L, 2L), seqs(ChannelMediaCache.merge(merged, null, 2)));
    }

    @Test
    public void saveTrimsTo500AndRoundTripsThroughTheFile() throws Exception {
        ChannelMediaCache.CacheEntry entry = new ChannelMediaCache.CacheEntry();
        // 520 records are added newest first; save trims them to 500, marks the entry as having
        // more and records 520 as the newest seq.
        for (int i = 520; i > 0; i--) {
            entry.messages.add(msg(i, i, "m" + i + ".png"));
        }
        entry.fetchedPage = 3;
        ChannelMediaCache.save(context, "rules", (byte) 1, entry);
        assertEquals(500, entry.messages.size());
        assertTrue("a trimmed list is not complete", entry.hasMore);
        assertEquals(520, entry.newestMessageSeq);

        // Clearing the in-memory map forces load to read the file written by save, which
        // assertNotSame then confirms.
        clearMemory();
        ChannelMediaCache.CacheEntry loaded = ChannelMediaCache.load(context, "rules", (byte) 1);
        assertNotSame(entry, loaded);
        assertEquals(500, loaded.messages.size());
        assertEquals(3, loaded.fetchedPage);
        assertTrue(loaded.hasMore);
        assertEquals(520, loaded.newestMessageSeq);
        assertTrue(ChannelMediaCache.isFresh(loaded));
    }

    @Test
    public void staleFileLoadsOnlyWithMessages() throws Exception {
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        // The files are written straight into the cache directory as
        // <channelId>_<channelType>.json, the name that load reads. Their timestamp, eight days
        // back, makes both of them stale.
        File dir = new File(context.getCacheDir(), "WKChannelMediaCache_v2");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "stale_1.json"))) {
            out.write(("{\"updated_at_ms\":" + eightDaysAgo + ",\"messages\":[" + msg(9, 9, "x.png") + "]}").getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "empty_1.json"))) {
            out.write(("{\"updated_at_ms\":" + eightDaysAgo + ",\"messages\":[]}").getBytes());
        }
        ChannelMediaCache.CacheEntry stale = ChannelMediaCache.load(context, "stale", (byte) 1);
        assertFalse(ChannelMediaCache.isFresh(stale));
        // The file has no field for the newest seq, so load takes it from the messages.
        assertEquals("the newest seq falls back to the messages", 9, stale.newestMessageSeq);
        assertNull(ChannelMediaCache.load(context, "empty", (byte) 1));
    }

    /**
     * Reaches the private static MEMORY map by reflection and empties it, leaving the cache files
     * in place.
     */
    @SuppressWarnings("unchecked")
    private static void clearMemory() throws Exception {
        Field memory = ChannelMediaCache.class.getDeclaredField("MEMORY");
        memory.setAccessible(true);
        ((Map<String, ?>) memory.get(null)).clear();
    }

    @Test
    public void urlResolutionOrder() throws Exception {
        WKApiConfig.baseUrl = "http://127.0.0.1:9/";
        File local = File.createTempFile("local", ".png");
        java.nio.file.Files.write(local.toPath(), new byte[]{1});
        File cover = File.createTempFile("cover", ".png");
        // Resolution order, traced step by step below. A relative url is prefixed with baseUrl,
        // and cover is used ahead of url. coverLocalPath is returned even though its file is
        // empty, while a non-empty localPath wins over it. The same empty file as localPath is
        // passed over. show_url on the item beats everything, but an item without a payload yields
        // "".
        JSONObject payload = new JSONObject().put("type", 5).put("url", "file/v.mp4");
        JSONObject item = new JSONObject().put("payload", payload);
        assertEquals("http://127.0.0.1:9/file/v.mp4", MediaUrlHelper.resolveFromPayload(item));
        payload.put("cover", "file/c.png");
        assertEquals("the cover comes before the url", "http://127.0.0.1:9/file/c.png", MediaUrlHelper.resolveFromPayload(item));
        payload.put("coverLocalPath", cover.getAbsolutePath()).remove("cover");
        assertEquals(cover.getAbsolutePath(), MediaUrlHelper.resolveFromPayload(item));
        payload.put("localPath", local.getAbsolutePath());
        assertEquals(local.getAbsolutePath(), MediaUrlHelper.resolveFromPayload(item));
        payload.put("localPath", cover.getAbsolutePath());
        assertEquals("an empty local file does not count", cover.getAbsolutePath(), MediaUrlHelper.resolveFromPayload(item));
        item.put("show_url", "https://cdn/x.png");
        assertEquals("https://cdn/x.png", MediaUrlHelper.resolveFromPayload(item));
        assertEquals("", MediaUrlHelper.resolveFromPayload(new JSONObject().put("show_url", "https://cdn/x.png")));
    }
}
