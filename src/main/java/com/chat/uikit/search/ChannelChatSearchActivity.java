/*
 * Shows a search screen over one channel's message history, with two tabs: a text list searched in
 * the local message store and a three-column grid of image and video messages. Tab switches,
 * debounced keyword edits and scrolling near the end of the list all go through reload. reload
 * bumps a generation counter and starts a background load, whose result is posted back to the UI
 * thread and dropped if a newer load has begun. The media path serves pages from ChannelMediaCache
 * when it can, and otherwise asks SearchModel for a remote page, converts it to the same JSON
 * shape as local messages, merges, saves and displays it. The fields page, hasMore and loading
 * link the scroll listener to the loaders.
 */
package com.chat.uikit.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.entity.ChatViewMenu;
import com.chat.base.ui.Theme;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKReader;
import com.chat.base.utils.singleclick.SingleClickUtil;
import com.chat.uikit.R;
import com.chat.uikit.chat.manager.WKIMUtils;
import com.chat.uikit.databinding.ActChannelChatSearchBinding;
import com.chat.uikit.search.service.SearchModel;
import com.google.android.material.tabs.TabLayout;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.msgmodel.WKImageContent;
import com.xinbida.wukongim.msgmodel.WKMessageContent;
import com.xinbida.wukongim.msgmodel.WKVideoContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 파일명：ChannelChatSearchActivity
 * 설명：채팅기록검색
 * 탭：全部（메시지） vs 图片/视频（미디어 전용, 썸네일 그리드）
 * 미디어 탭은 백엔드 API로 페이지 로드, 클릭 프리뷰 지원
 */
public class ChannelChatSearchActivity extends WKBaseActivity<ActChannelChatSearchBinding> {
    /**
     * These indices match the order the tabs are added in initView, because currentTab is taken
     * straight from tab.getPosition().
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_MEDIA = 1;
    /** 텍스트 로컬 페이지 크기 */
    private static final int LIMIT_TEXT = 20;
    /** 미디어 그리드 페이지 크기 */
    private static final int LIMIT_MEDIA = 40;

    /**
     * Read from the launching intent in initPresenter; reload does nothing while channelId is
     * empty.
     */
    private String channelId;
    private byte channelType;

    private int currentTab = TAB_ALL;
    /**
     * One-based page number. It is reset to 1 on a tab or keyword change and incremented by the
     * scroll listener, and the media path writes the loaded page back into it.
     */
    private int page = 1;
    /**
     * Set when a load starts and cleared only when a result of the current generation arrives, so
     * the scroll listener cannot request the same next page twice.
     */
    private boolean loading;
    private boolean hasMore = true;

    private SearchMsgResultAdapter textAdapter;
    private SearchMediaAdapter mediaAdapter;

    /**
     * Trimmed search text. The text loader copies it at start, so later edits cannot change a
     * search that is already running.
     */
    private String keyword = "";
    /** Counts the loads that reload starts; a result of an earlier one is dropped. */
    private int loadGeneration;
    /**
     * The latest debounced search. It is removed before a new one is posted, so only the last edit
     * in a burst triggers a reload.
     */
    private Runnable pendingSearch;
    /**
     * Bound to the main looper, so debounced reloads run on the UI thread, which is where the
     * paging fields are changed.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Puts the extras "channelId" and "channelType", which initPresenter reads back under the same
     * keys.
     */
    public static void start(Context context, String channelId, byte channelType) {
        Intent intent = new Intent(context, ChannelChatSearchActivity.class);
        intent.putExtra("channelId", channelId);
        intent.putExtra("channelType", channelType);
        context.startActivity(intent);
    }

    @Override
    protected ActChannelChatSearchBinding getViewBinding() {
        return ActChannelChatSearchBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.chat_records);
    }

    @Override
    protected void initPresenter() {
        channelId = getIntent().getStringExtra("channelId");
        // A missing channel type defaults to 1.
        channelType = getIntent().getByteExtra("channelType", (byte) 1);
    }

    @Override
    protected void initView() {
        // Tabs are added as "all" and then "media", which gives positions 0 and 1.
        TabLayout tab = wkVBinding.tabLayout;
        tab.addTab(tab.newTab().setText(R.string.search_tab_all));
        tab.addTab(tab.newTab().setText(R.string.search_tab_media));
        tab.setSelectedTabIndicatorColor(Theme.colorAccount);
        tab.setTabTextColors(getResources().getColor(R.color.color999), Theme.colorAccount);

        // Starts with an empty highlight key and an empty list; first-page text results set both.
        textAdapter = new SearchMsgResultAdapter("", new ArrayList<>());

        mediaAdapter = new SearchMediaAdapter();

        wkVBinding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        wkVBinding.recyclerView.setAdapter(textAdapter);

        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Paging is reset before the adapter is swapped, so the reload for the new tab
                // starts at page 1.
                currentTab = tab.getPosition();
                page = 1;
                hasMore = true;
                applyTabUi();
                reload();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        wkVBinding.searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null editable counts as an empty keyword.
                keyword = s == null ? "" : s.toString().trim();
                if (pendingSearch != null) {
                    uiHandler.removeCallbacks(pendingSearch);
                }
                pendingSearch = () -> {
                    page = 1;
                    hasMore = true;
                    reload();
                };
                // On the text tab, edits less than 250 ms apart collapse into one reload; for
                // example, three quick keystrokes search once. The media tab posts with no delay,
                // so the search still runs after this callback returns.
                uiHandler.postDelayed(pendingSearch, currentTab == TAB_MEDIA ? 0 : 250);
            }
        });

        wkVBinding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll, with no load in flight and more pages left, can fetch
                // more.
                if (dy <= 0 || loading || !hasMore) {
                    return;
                }
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                LinearLayoutManager llm;
                // GridLayoutManager extends LinearLayoutManager, so the media grid passes this
                // check as well.
                if (lm instanceof LinearLayoutManager) {
                    llm = (LinearLayoutManager) lm;
                } else {
                    return;
                }
                int last = llm.findLastVisibleItemPosition();
                // Fetches ahead of the end: with 40 items loaded, this fires once the last visible
                // position reaches 37.
                if (last >= lm.getItemCount() - 3) {
                    // The page is raised before reload because both loaders read the page field.
                    page++;
                    reload();
                }
            }
        });

        // The item may be null, so it is checked before its order and message sequences go to
        // openMsg.
        textAdapter.setOnItemClickListener((adapter, view, position) ->
                SingleClickUtil.determineTriggerSingleClick(view, v -> {
                    WKMsg msg = textAdapter.getItem(position);
                    if (msg != null) {
                        openMsg(msg.orderSeq, msg.messageSeq);
                    }
                }));

        mediaAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The thumbnail is used as the preview anchor; previewMedia substitutes a placeholder
            // when the anchor is missing or not yet laid out.
            ImageView anchor = view.findViewById(R.id.thumbIv);
            previewMedia(position, anchor);
        });
        // Long press opens the chat at the item. Missing sequence values default to 0, and openMsg
        // then looks up the order from the message sequence. Returning true consumes the gesture.
        mediaAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            JSONObject obj = mediaAdapter.getItem(position);
            if (obj != null) {
                long orderSeq = obj.optLong("order_seq", 0L);
                long messageSeq = obj.optLong("message_seq", 0L);
                openMsg(orderSeq, messageSeq);
            }
            return true;
        });

        // Sets up the default tab and runs its first load.
        applyTabUi();
        reload();
    }

    @Override
    protected void initListener() {
    }

    /** 탭 전환 시 가시성 / 레이아웃 매니저 / 어댑터 전환 */
    private void applyTabUi() {
        // The media tab hides the search box and uses a three-column grid; the text tab uses a
        // vertical list. Each switch installs a new layout manager together with the adapter.
        if (currentTab == TAB_MEDIA) {
            wkVBinding.searchBox.setVisibility(View.GONE);
            wkVBinding.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            wkVBinding.recyclerView.setAdapter(mediaAdapter);
        } else {
            wkVBinding.searchBox.setVisibility(View.VISIBLE);
            wkVBinding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            wkVBinding.recyclerView.setAdapter(textAdapter);
        }
    }

    /**
     * Without a channel id nothing loads. Raising loadGeneration makes every earlier in-flight
     * result fail its generation check. The media loader is told to refresh only when page is 1.
     */
    private void reload() {
        if (TextUtils.isEmpty(channelId)) {
            return;
        }
        loadGeneration++;
        if (currentTab == TAB_MEDIA) {
            loadMedia(page == 1);
        } else {
            loadLocalText();
        }
    }

    /** 텍스트 탭：로컬 DB에서 채널 내 메시지 검색 */
    private void loadLocalText() {
        // Page, generation and keyword are copied into finals so the worker thread uses the values
        // from the start of the load.
        loading = true;
        final int p = page;
        final int generation = loadGeneration;
        final String key = keyword;
        new Thread(() -> {
            List<WKMsg> list = WKIM.getInstance().getMsgManager().searchLocalInChannel(
                    channelId, channelType, key, null, p, LIMIT_TEXT);
            runOnUiThread(() -> {
                // A stale result returns without touching loading, because the newer load owns
                // that flag.
                if (generation != loadGeneration) {
                    return;
                }
                loading = false;
                // Page 1 replaces the list and the highlight key; later pages append only when
                // non-empty.
                if (p == 1) {
                    textAdapter.setSearchKey(key);
                    textAdapter.setList(list);
                } else if (WKReader.isNotEmpty(list)) {
                    textAdapter.addData(list);
                }
                // A full page means more may exist; for example, 20 rows gives true and 13 gives
                // false. A last page of exactly 20 rows leads to one more request that comes back
                // empty.
                hasMore = WKReader.isNotEmpty(list) && list.size() >= LIMIT_TEXT;
                updateEmpty(textAdapter.getItemCount() == 0);
            });
        }).start();
    }

    /**
     * Media 탭 로드:
     * 1) 캐시가 유효하면 로컬 신규 미디어를 병합해 캐시로 표시
     * 2) 캐시가 다음 페이지를 채우지 못하고 서버에 더 있으면 원격 요청
     * 3) 캐시가 없거나 만료되면 원격 결과와 로컬 결과를 병합
     */
    private void loadMedia(boolean refresh) {
        // Because refresh is true exactly when page is 1, targetPage always equals page.
        loading = true;
        final int targetPage = refresh ? 1 : page;
        final int generation = loadGeneration;

        new Thread(() -> {
            // The same two content types are sent to the server in requestRemoteMedia. The local
            // list read below holds up to Math.max(LIMIT_MEDIA, 100), which is 100 rows, and is
            // used only when the remote path runs.
            int[] types = new int[]{2, 5};
            ChannelMediaCache.CacheEntry entry = ChannelMediaCache.load(this, channelId, channelType);
            // 로컬 미디어 메시지를 서버 결과와 병합해 누락되지 않게 함
            List<JSONObject> localList = msgsToJson(
                    WKIM.getInstance().getMsgManager().searchMsgWithChannelAndContentTypes(
                            channelId, channelType, 0, Math.max(LIMIT_MEDIA, 100), types));

            // ── 1) 캐시 즉시 표시 전략 ──
            if (entry != null && ChannelMediaCache.isFresh(entry)) {
                // Only messages newer than the cache's newest sequence are queried. When any
                // exist, they are merged ahead of the cached rows and filtered, the list is
                // replaced in place, and the newest sequence is recomputed before saving, so the
                // next call looks past them.
                List<WKMsg> newMsgs = WKIM.getInstance().getMsgManager()
                        .searchLocalMediaNewerThan(channelId, channelType, entry.newestMessageSeq, types, 100);
                if (WKReader.isNotEmpty(newMsgs)) {
                    List<JSONObject> newJson = msgsToJson(newMsgs);
                    List<JSONObject> merged = ChannelMediaCache.filterDisplayable(
                            ChannelMediaCache.merge(newJson, entry.messages, 500));
                    entry.messages.clear();
                    entry.messages.addAll(merged);
                    entry.newestMessageSeq = ChannelMediaCache.scanNewestSeq(entry.messages);
                    ChannelMediaCache.save(this, channelId, channelType, entry);
                }

                // 캐시가 목표 페이지의 행 수를 채우지 못하면 다음 페이지는 원격으로 보강
                boolean cacheShortOfTarget = refresh
                        && targetPage > entry.fetchedPage
                        && entry.messages.size() < targetPage * LIMIT_MEDIA;
                // For example, page 2 needs 80 rows: a cache with 60 rows that records more on the
                // server falls through to the remote request.
                boolean pageShortOfLoaded = targetPage > 1
                        && entry.hasMore
                        && entry.messages.size() < targetPage * LIMIT_MEDIA;
                // A fresh cache always serves page 1. A later page goes remote only when the cache
                // is short of targetPage * 40 rows.
                if ((!cacheShortOfTarget && !pageShortOfLoaded) || targetPage <= 1) {
                    finishMediaFromCache(entry, targetPage, refresh, generation);
                    return; // 캐시 히트: 네트워크 요청 없음
                }
            }

            // ── 2) 원격 요청 후 로컬 결과와 병합 ──
            requestRemoteMedia(targetPage, refresh, entry, localList, generation);
        }).start();
    }

    /** 캐시 목록을 표시 가능한 항목으로 정리해 저장하고 그리드에 표시. refresh면 전체 교체. */
    private void finishMediaFromCache(ChannelMediaCache.CacheEntry entry, int targetPage, boolean refresh, int generation) {
        // Runs on a background thread on both paths. The entry is rewritten and saved only when
        // filtering removed something.
        List<JSONObject> merged = ChannelMediaCache.filterDisplayable(entry.messages);
        if (merged.size() != entry.messages.size()) {
            entry.messages.clear();
            entry.messages.addAll(merged);
            ChannelMediaCache.save(this, channelId, channelType, entry);
        }
        runOnUiThread(() -> {
            if (generation != loadGeneration) {
                return;
            }
            loading = false;
            // The page is committed only here, after the generation check.
            page = targetPage;
            if (refresh || targetPage <= 1) {
                // Shows the first targetPage * 40 rows; for example, page 2 shows up to 80.
                mediaAdapter.setAllItems(takePrefix(merged, targetPage * LIMIT_MEDIA));
            } else {
                // 누적 모드：현재 표시 개수를 확장
                List<JSONObject> existing = mediaAdapter.getAllItems();
                // Appending never shrinks the grid; for example, with 90 shown and targetPage 2,
                // all 90 stay.
                mediaAdapter.setAllItems(takePrefix(merged, Math.max(existing.size(), targetPage * LIMIT_MEDIA)));
            }
            // More is possible when the server said so or the cache holds rows past what is shown;
            // for example, 130 cached rows at page 3 (120 shown) gives true.
            hasMore = entry.hasMore || merged.size() > targetPage * LIMIT_MEDIA;
            updateEmpty(mediaAdapter.getItemCount() == 0);
        });
    }

    /** 네트워크 + 로컬 혼합 전략 */
    private void requestRemoteMedia(int targetPage, boolean refresh,
                                    ChannelMediaCache.CacheEntry existing,
                                    List<JSONObject> localList, int generation) {
        // Searches the server with an empty keyword for this channel's messages of the two media
        // types, one page of LIMIT_MEDIA at a time.
        com.alibaba.fastjson.JSONObject body = new com.alibaba.fastjson.JSONObject();
        body.put("keyword", "");
        body.put("page", targetPage);
        body.put("limit", LIMIT_MEDIA);
        body.put("only_message", 1);
        body.put("content_type", new int[]{2, 5});
        body.put("channel_id", channelId);
        body.put("channel_type", channelType);

        // Merging and saving the cache run on a new thread rather than on the callback's thread.
        SearchModel.getInstance().searchGlobal(body, (code, msg, resultBody) -> new Thread(() -> {
            List<JSONObject> remote = new ArrayList<>();
            boolean serverHasMore = false;
            // A non-200 code or null body leaves remote empty and serverHasMore false.
            if (code == 200 && resultBody != null) {
                JSONArray msgs = resultBody.getJSONArray("messages");
                if (msgs != null) {
                    // A full page of 40 suggests another page exists.
                    serverHasMore = msgs.size() >= LIMIT_MEDIA;
                    for (int i = 0; i < msgs.size(); i++) {
                        Object obj = msgs.get(i);
                        // Entries that are not JSON objects are skipped.
                        if (!(obj instanceof com.alibaba.fastjson.JSONObject)) {
                            continue;
                        }
                        remote.add(normalizeRemote((com.alibaba.fastjson.JSONObject) obj));
                    }
                }
            }
            // The cache entry loaded earlier, fresh or stale, is reused and its list overwritten;
            // when there was none, a new entry is made.
            ChannelMediaCache.CacheEntry entry = existing != null ? existing : new ChannelMediaCache.CacheEntry();
            // Later pages add remote rows onto the cached list. The first page rebuilds from local
            // and remote results, so older cached rows not found in either are dropped.
            if (targetPage > 1 && !refresh) {
                // 더 보기: 기존 캐시 + 원격 결과 병합
                List<JSONObject> merged = ChannelMediaCache.filterDisplayable(
                        ChannelMediaCache.merge(entry.messages, remote, 500));
                entry.messages.clear();
                entry.messages.addAll(merged);
            } else {
                // 첫 페이지 / 새로고침: 로컬 결과와 원격 결과 병합
                List<JSONObject> merged = ChannelMediaCache.filterDisplayable(
                        ChannelMediaCache.merge(localList, remote, 500));
                entry.messages.clear();
                entry.messages.addAll(merged);
            }
            // 서버 실패로 비어 있으면 로컬 결과로 채움
            if (code != 200 && entry.messages.isEmpty() && WKReader.isNotEmpty(localList)) {
                entry.messages.addAll(ChannelMediaCache.filterDisplayable(
                        ChannelMediaCache.merge(localList, null, 500)));
            }
            // fetchedPage never goes down, while hasMore reflects only this response.
            entry.fetchedPage = Math.max(entry.fetchedPage, targetPage);
            entry.hasMore = serverHasMore;
            entry.newestMessageSeq = ChannelMediaCache.scanNewestSeq(entry.messages);
            ChannelMediaCache.save(this, channelId, channelType, entry);

            // Display goes through the same path as a cache hit, including the generation check.
            finishMediaFromCache(entry, targetPage, refresh, generation);
        }).start());
    }

    /** 원격 검색 결과 → payload/show_url 형식으로 정규화 */
    private JSONObject normalizeRemote(com.alibaba.fastjson.JSONObject obj) {
        // Builds the same keys that msgsToJson produces. Any parse failure is swallowed, and
        // whatever was filled in so far is returned.
        JSONObject out = new JSONObject();
        try {
            out.put("timestamp", obj.getLongValue("timestamp"));
            out.put("message_seq", obj.getLongValue("message_seq"));
            long serverOrderSeq = obj.getLongValue("order_seq");
            long messageSeq = obj.getLongValue("message_seq");
            // order_seq가 없으면 message_seq로 로컬에서 조회
            if (serverOrderSeq == 0 && messageSeq > 0) {
                serverOrderSeq = WKIM.getInstance().getMsgManager()
                        .getMessageOrderSeq(messageSeq, channelId, channelType);
            }
            out.put("order_seq", serverOrderSeq);
            out.put("from_uid", obj.getString("from_uid"));
            out.put("client_msg_no", obj.getString("client_msg_no"));
            Object payloadObj = obj.get("payload");
            // The payload may arrive as an object or as a JSON string; both become org.json. Any
            // other value leaves the payload out.
            if (payloadObj instanceof com.alibaba.fastjson.JSONObject) {
                out.put("payload", new JSONObject(((com.alibaba.fastjson.JSONObject) payloadObj).toJSONString()));
            } else if (payloadObj instanceof String && !TextUtils.isEmpty((String) payloadObj)) {
                out.put("payload", new JSONObject((String) payloadObj));
            }
            // The channel is stamped from this screen's id and type, not from the server row.
            com.alibaba.fastjson.JSONObject fastChannel = new com.alibaba.fastjson.JSONObject();
            fastChannel.put("channel_id", channelId);
            fastChannel.put("channel_type", channelType);
            out.put("channel", new JSONObject(fastChannel.toJSONString()));
            // Unlike local rows, a remote row is kept even when no show_url resolves.
            String url = MediaUrlHelper.resolveFromPayload(out);
            if (!TextUtils.isEmpty(url)) {
                out.put("show_url", url);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** WKMsg 리스트 → JSON 리스트（기존 어댑터 포맷 호환） */
    private List<JSONObject> msgsToJson(List<WKMsg> list) {
        // A null input gives an empty list.
        List<JSONObject> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (WKMsg msg : list) {
            if (msg == null) {
                continue;
            }
            // Rows with an empty sender are skipped unless their type is 0 or 99.
            if (TextUtils.isEmpty(msg.fromUID) && msg.type != 0 && msg.type != 99) {
                continue;
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("timestamp", msg.timestamp);
                obj.put("message_seq", msg.messageSeq);
                long orderSeq = msg.orderSeq;
                // The same order-sequence lookup as in normalizeRemote is applied to local rows.
                if (orderSeq == 0 && msg.messageSeq > 0) {
                    orderSeq = WKIM.getInstance().getMsgManager()
                            .getMessageOrderSeq(msg.messageSeq, channelId, channelType);
                }
                obj.put("order_seq", orderSeq);
                obj.put("from_uid", msg.fromUID == null ? "" : msg.fromUID);
                obj.put("client_msg_no", msg.clientMsgNO == null ? "" : msg.clientMsgNO);
                obj.put("type", msg.type);

                JSONObject payload = new JSONObject();
                payload.put("type", msg.type);
                WKMessageContent content = msg.baseContentMsgModel;
                // Images keep their url and local path. For videos, "url" holds the cover, or the
                // video url when the cover is empty; for example, an empty cover and url "v.mp4"
                // give url "v.mp4".
                if (content instanceof WKImageContent) {
                    WKImageContent image = (WKImageContent) content;
                    payload.put("url", image.url == null ? "" : image.url);
                    payload.put("localPath", image.localPath == null ? "" : image.localPath);
                } else if (content instanceof WKVideoContent) {
                    WKVideoContent video = (WKVideoContent) content;
                    String cover = TextUtils.isEmpty(video.cover) ? (video.url == null ? "" : video.url) : video.cover;
                    payload.put("url", cover);
                    payload.put("videoUrl", video.url == null ? "" : video.url);
                    payload.put("cover", video.cover == null ? "" : video.cover);
                    payload.put("coverLocalPath", video.coverLocalPath == null ? "" : video.coverLocalPath);
                    payload.put("localPath", video.localPath == null ? "" : video.localPath);
                } else if (!TextUtils.isEmpty(msg.content)) {
                    // 콘텐츠 모델이 없으면 원본 content JSON을 payload로 사용
                    try {
                        // With no content model, the raw content JSON becomes the payload and its
                        // type is filled in if absent. If parsing fails, the payload holding only
                        // the type is kept.
                        payload = new JSONObject(msg.content);
                        if (!payload.has("type")) {
                            payload.put("type", msg.type);
                        }
                    } catch (Exception ignored) {
                        // 기본 payload 유지
                    }
                }
                obj.put("payload", payload);

                JSONObject channel = new JSONObject();
                channel.put("channel_id", channelId);
                channel.put("channel_type", channelType);
                obj.put("channel", channel);

                // The url is resolved from the payload first and then from the content model. Rows
                // with neither are dropped, so every row returned has a show_url.
                String url = MediaUrlHelper.resolveFromPayload(obj);
                if (TextUtils.isEmpty(url)) {
                    url = MediaUrlHelper.resolveFromContent(content);
                }
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                obj.put("show_url", url);
                result.add(obj);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Returns the rows of one page; for example, page 3 with limit 40 gives rows 80 up to 119, or
     * fewer near the end. A page of 0 or below clamps the start to 0, and a start past the end
     * gives an empty list.
     */
    private static List<JSONObject> slicePage(List<JSONObject> all, int page, int limit) {
        int from = Math.max(0, (page - 1) * limit);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        int to = Math.min(all.size(), from + limit);
        return new ArrayList<>(all.subList(from, to));
    }

    /** 목록 앞에서 최대 count개를 복사해 반환 */
    private static List<JSONObject> takePrefix(List<JSONObject> all, int count) {
        // A null or empty list gives a new empty list; otherwise the result is a copy, never a
        // view.
        if (all == null || all.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(0, Math.min(count, all.size())));
    }

    private void updateEmpty(boolean empty) {
        wkVBinding.emptyTv.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** 해당 메시지 위치로 채팅 화면 열기 */
    private void openMsg(long orderSeq, long messageSeq) {
        // When the order sequence is 0, it is looked up by message sequence before the chat opens
        // at that position.
        long realOrder = orderSeq;
        if (realOrder == 0 && messageSeq > 0) {
            realOrder = WKIM.getInstance().getMsgManager()
                    .getMessageOrderSeq(messageSeq, channelId, channelType);
        }
        ChatViewMenu menu = new ChatViewMenu(ChannelChatSearchActivity.this,
                channelId, channelType, realOrder, true);
        WKIMUtils.getInstance().startChatActivity(menu);
    }

    /** 클릭하여 이 그룹에서 스와이프 가능한 이미지/비디오 목록 열기 */
    private void previewMedia(int position, ImageView anchor) {
        // Builds the swipe list from every grid item, skipping those with no url. target is the
        // clicked item's index in that filtered list; for example, if item 1 is skipped, clicking
        // position 3 gives target 2.
        List<JSONObject> all = mediaAdapter.getAllItems();
        if (position < 0 || position >= all.size()) {
            return;
        }
        List<Object> urls = new ArrayList<>();
        List<ImageView> showimgList = new ArrayList<>();
        int target = 0;
        for (int i = 0; i < all.size(); i++) {
            JSONObject item = all.get(i);
            String transformUrl = MediaUrlHelper.resolveFromPayload(item);
            JSONObject payload = item.optJSONObject("payload");
            // 비디오가 아니면 원격 url, 존재하는 로컬 파일 순으로 우선
            if (payload != null && payload.optInt("type", item.optInt("type", 0)) != 5) {
                String remoteUrl = MediaUrlHelper.absolute(payload.optString("url", ""));
                if (!TextUtils.isEmpty(remoteUrl)) {
                    transformUrl = remoteUrl;
                }
                String localUrl = payload.optString("localPath", "");
                if (!TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
                    transformUrl = localUrl;
                }
            }
            if (TextUtils.isEmpty(transformUrl)){
                continue;
            }
            if (i == position){
                target = urls.size();
            }
            urls.add(transformUrl);
            // Only the clicked entry gets the anchor view; every other entry gets null.
            showimgList.add(i == position ? anchor : null);
        }

        if (urls.isEmpty()){
            return;
        }
        // An anchor that has been laid out with a size is used as is. Otherwise a 1x1 placeholder
        // view and bitmap are made and kept in fields while the popup is open.
        if (anchor != null && anchor.getWidth() > 0 && anchor.getHeight() > 0) {
            previewAnchorHold = anchor;
        } else {
            previewPlaceholderHold = Theme.createBitmap(1, 1, 0xFFEFEFEF);
            previewAnchorHold = new ImageView(this);
            previewAnchorHold.setImageBitmap(previewPlaceholderHold);
            previewAnchorHold.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            anchor = previewAnchorHold;
        }
        WKDialogUtils.getInstance().showImagePopup(ChannelChatSearchActivity.this, urls, showimgList, anchor,
                target, null, null, new WKDialogUtils.IImagePopupListener() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onDismiss() {
                        // The anchor and bitmap are released once the preview closes.
                        previewAnchorHold = null;
                        previewPlaceholderHold = null;
                    }
                });

    }

    /**
     * Keeps the placeholder bitmap referenced while a preview is open; it is cleared in onDismiss.
     */
    private Bitmap previewPlaceholderHold;

    /**
     * Holds the preview anchor, real or placeholder, for the duration of the popup.
     */
    private ImageView previewAnchorHold;
}
