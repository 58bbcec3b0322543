/*
 * Keeps per-channel lists of media message JSON objects in a process-wide map and mirrors each
 * list to a JSON file in the app cache directory. A caller typically calls load to get a cached
 * entry, combines newly fetched messages with its list through merge, and hands the entry back to
 * save. save trims the list, stamps the time and writes to both memory and disk. filterDisplayable
 * keeps only messages for which MediaUrlHelper resolves a URL, and isFresh judges age against a
 * fixed seven-day window.
 */
package com.chat.uikit.search;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道级媒体缓存。
 * 内存 + 缓存目录 JSON 文件,7 天 TTL,最多保存 500 条。
 */
public final class ChannelMediaCache {

    /**
     * This is 604,800,000 ms; an entry whose updatedAt is older than this fails isFresh.
     */
    private static final long TTL_MS = 7L * 24 * 60 * 60 * 1000L;
    /**
     * save drops every message past this index, so the order of the list decides which messages
     * survive.
     */
    private static final int MAX_ITEMS = 500;
    /**
     * The map is shared by all callers and threads and keyed by key(). Entries are stored by
     * reference, so later changes to a returned CacheEntry are seen by every reader.
     */
    private static final Map<String, CacheEntry> MEMORY = new ConcurrentHashMap<>();

    private ChannelMediaCache() {
    }

    /**
     * Mutable holder with public fields. fetchedPage and hasMore are persisted as given, while
     * save recomputes newestMessageSeq and updatedAt.
     */
    public static final class CacheEntry {
        public final List<JSONObject> messages = new ArrayList<>();
        public int fetchedPage;
        public boolean hasMore;
        public long updatedAt;
        public long newestMessageSeq;
    }

    /**
     * For channel "abc" and type 2 this yields "abc_2", which serves both as the map key and as
     * the file base name.
     */
    private static String key(String channelId, byte channelType) {
        return channelId + "_" + channelType;
    }

    private static File cacheFile(Context context, String channelId, byte channelType) {
        // The directory is created on demand each time a path is requested.
        File dir = new File(context.getCacheDir(), "WKChannelMediaCache_v2");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, key(channelId, channelType) + ".json");
    }

    /**
     * Returns a new list but changes the kept messages in place: each one gets a show_url field
     * holding the resolved URL, so later resolveFromPayload calls return it directly. Null
     * messages and messages with no resolvable URL, including those without a payload, are
     * dropped; null input gives an empty list.
     */
    public static List<JSONObject> filterDisplayable(List<JSONObject> source) {
        List<JSONObject> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (JSONObject msg : source) {
            if (msg == null) {
                continue;
            }
            String url = MediaUrlHelper.resolveFromPayload(msg);
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            try {
                msg.put("show_url", url);
            } catch (Exception ignored) {
            }
            result.add(msg);
        }
        return result;
    }

    /**
     * The in-memory entry is returned only while it is fresh; otherwise the file is read again and
     * a stale memory entry is replaced by the disk contents. Returns null when no file exists, the
     * file is empty or unparsable, or the stored entry is stale and has no messages. A stale entry
     * that still has messages is returned and cached.
     */
    public static CacheEntry load(Context context, String channelId, byte channelType) {
        String k = key(channelId, channelType);
        CacheEntry memory = MEMORY.get(k);
        if (memory != null && isFresh(memory)) {
            return memory;
        }
        File file = cacheFile(context, channelId, channelType);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = fis.read(data);
            if (read <= 0) {
                return null;
            }
            JSONObject root = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            CacheEntry entry = new CacheEntry();
            entry.fetchedPage = root.optInt("fetched_page", 0);
            entry.hasMore = root.optBoolean("has_more", false);
            // updated_at holds seconds as a double, so 1.5 becomes 1500 ms. When that field is
            // missing or zero, the millisecond field updated_at_ms is used instead.
            entry.updatedAt = (long) (root.optDouble("updated_at", 0) * 1000);
            if (entry.updatedAt == 0) {
                entry.updatedAt = root.optLong("updated_at_ms", 0);
            }
            entry.newestMessageSeq = root.optLong("newest_message_seq", 0);
            JSONArray arr = root.optJSONArray("messages");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject msg = arr.optJSONObject(i);
                    if (msg != null) {
                        entry.messages.add(msg);
                    }
                }
            }
            // Files without a stored sequence fall back to the highest message_seq among the
            // loaded messages.
            if (entry.newestMessageSeq <= 0) {
                entry.newestMessageSeq = scanNewestSeq(entry.messages);
            }
            if (!isFresh(entry) && entry.messages.isEmpty()) {
                return null;
            }
            MEMORY.put(k, entry);
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isFresh(CacheEntry entry) {
        if (entry == null) {
            return false;
        }
        if (entry.updatedAt <= 0) {
            return !entry.messages.isEmpty();
        }
        return System.currentTimeMillis() - entry.updatedAt < TTL_MS;
    }

    /**
     * Changes the given entry itself and publishes it to memory before writing the file. Memory is
     * therefore updated even when the file write fails, and that failure is swallowed.
     */
    public static void save(Context context, String channelId, byte channelType, CacheEntry entry) {
        if (entry == null) {
            return;
        }
        // With 520 messages, indices 500 to 519 are removed, and hasMore is forced true because
        // the stored list is no longer complete.
        if (entry.messages.size() > MAX_ITEMS) {
            entry.messages.subList(MAX_ITEMS, entry.messages.size()).clear();
            entry.hasMore = true;
        }
        // A sequence set by the caller is never lowered; it is only raised to the largest
        // message_seq present.
        entry.newestMessageSeq = Math.max(entry.newestMessageSeq, scanNewestSeq(entry.messages));
        entry.updatedAt = System.currentTimeMillis();
        MEMORY.put(key(channelId, channelType), entry);
        try {
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();
            for (JSONObject msg : entry.messages) {
                arr.put(msg);
            }
            root.put("messages", arr);
            root.put("fetched_page", entry.fetchedPage);
            root.put("has_more", entry.hasMore);
            // Both seconds and milliseconds are written; load reads the seconds field first.
            root.put("updated_at", entry.updatedAt / 1000.0);
            root.put("updated_at_ms", entry.updatedAt);
            root.put("newest_message_seq", entry.newestMessageSeq);
            File file = cacheFile(context, channelId, channelType);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A message without message_seq counts as 0, so a null or empty list yields 0.
     */
    public static long scanNewestSeq(List<JSONObject> messages) {
        if (messages == null) {
            return 0;
        }
        long newest = 0;
        for (JSONObject msg : messages) {
            long seq = msg.optLong("message_seq", 0);
            if (seq > newest) {
                newest = seq;
            }
        }
        return newest;
    }

    /** 合并 incoming 与 cached，按 key 去重；返回时间降序且不超过 max。 */
    public static List<JSONObject> merge(List<JSONObject> incoming, List<JSONObject> cached, int max) {
        // cached is ingested before incoming. On a key collision the cached object stays, unless
        // only the incoming one carries a payload url or videoUrl. If both carry one or neither
        // does, the cached object is kept and its blanks are filled from the incoming one, which
        // changes it in place.
        Map<Long, JSONObject> byKey = new HashMap<>();
        ingest(byKey, cached);
        ingest(byKey, incoming);
        List<JSONObject> merged = new ArrayList<>(byKey.values());
        // Sorts newest timestamp first, and equal timestamps by higher message_seq first. For
        // example, (t=10, seq=3), (t=10, seq=5) and (t=12, seq=1) sort as seq 1, 5, 3.
        merged.sort((a, b) -> {
            long ta = a.optLong("timestamp", 0);
            long tb = b.optLong("timestamp", 0);
            if (ta != tb) {
                return Long.compare(tb, ta);
            }
            return Long.compare(b.optLong("message_seq", 0), a.optLong("message_seq", 0));
        });
        if (merged.size() > max) {
            // A copy is returned rather than a view of the sorted list.
            return new ArrayList<>(merged.subList(0, max));
        }
        return merged;
    }

    private static void ingest(Map<Long, JSONObject> byKey, List<JSONObject> list) {
        if (list == null) {
            return;
        }
        for (JSONObject msg : list) {
            if (msg == null) {
                continue;
            }
            // 无论是否有 URL 都收录，按 message_seq/timestamp 去重
            // A message without message_seq is keyed by its negated timestamp, so timestamp 42
            // gives key -42 and stays apart from positive sequence numbers. Two such messages with
            // the same timestamp collapse into one, and a message with neither field gets key 0.
            long seq = msg.optLong("message_seq", 0);
            if (seq == 0) {
                seq = -msg.optLong("timestamp", 0);
            }
            JSONObject existing = byKey.get(seq);
            if (existing == null) {
                byKey.put(seq, msg);
                continue;
            }
            boolean newHasUrl = hasUrl(msg);
            boolean oldHasUrl = hasUrl(existing);
            // An incoming message without a URL never replaces one that has a URL; the incoming
            // message is simply dropped.
            if (newHasUrl && !oldHasUrl) {
                byKey.put(seq, msg);
            } else if (newHasUrl == oldHasUrl) {
                fillMissing(existing, msg);
            }
        }
    }

    private static boolean hasUrl(JSONObject msg) {
        JSONObject payload = msg.optJSONObject("payload");
        if (payload == null) {
            return false;
        }
        return !TextUtils.isEmpty(payload.optString("url"))
                || !TextUtils.isEmpty(payload.optString("videoUrl"));
    }

    /**
     * Copies into target only what it lacks: order_seq when target's is 0 and source's is
     * positive, and the whole source payload when target has none. Otherwise it copies each
     * payload key whose target value is missing or reads as an empty string. Non-empty values
     * already in target are kept.
     */
    private static void fillMissing(JSONObject target, JSONObject source) {
        if (target.optLong("order_seq", 0) == 0 && source.optLong("order_seq", 0) > 0) {
            try {
                target.put("order_seq", source.optLong("order_seq"));
            } catch (Exception ignored) {
            }
        }
        JSONObject tp = target.optJSONObject("payload");
        JSONObject sp = source.optJSONObject("payload");
        if (tp == null && sp != null) {
            try {
                target.put("payload", sp);
            } catch (Exception ignored) {
            }
            return;
        }
        if (tp != null && sp != null) {
            for (Iterator<String> it = sp.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!tp.has(k) || TextUtils.isEmpty(tp.optString(k))) {
                    try {
                        tp.put(k, sp.get(k));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
