/*
 * Renders video message bubbles in a chat list and drives their upload progress, download,
 * validation and playback. setData scales the bubble to the video's size, shows a cover, rebuilds
 * the play, duration and mask overlays, then picks one of three states: upload ring, download
 * ring, or a plain play button. Tapping opens a valid local file directly; otherwise it runs
 * startDownload, performDownload, an integrity check and at most one retry before previewing.
 * Progress callbacks outlive recycled rows, so each one checks stillBound against the clientMsgNO
 * stored in the progress view's tag. In-flight downloads and shown upload percentages are kept in
 * companion-level maps shared by all instances.
 */
package com.chat.uikit.chat.provider

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chat.base.config.WKApiConfig
import com.chat.base.config.WKConstants
import com.chat.base.glide.GlideUtils
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKUIChatMsgItemEntity
import com.chat.base.net.ud.WKDownloader
import com.chat.base.net.ud.WKProgressManager
import com.chat.base.ui.Theme
import com.chat.base.ui.components.FilterImageView
import com.chat.base.utils.AndroidUtilities
import com.chat.base.utils.WKFileUtils
import com.chat.base.utils.WKMediaUrlHelper
import com.chat.base.utils.WKToastUtils
import com.chat.base.views.CircularProgressView
import com.chat.uikit.R
import com.chat.uikit.chat.ChatVideoPreviewActivity
import com.chat.uikit.chat.manager.WKSendMsgUtils
import com.xinbida.wukongim.WKIM
import com.xinbida.wukongim.msgmodel.WKVideoContent
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class WKVideoProvider : WKChatBaseProvider() {
    override fun getItemViewType(): Int {
        return 5
    }

    override fun getChatViewItem(parentView: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context).inflate(R.layout.chat_item_img, parentView, false)
    }

    override fun setData(
        adapterPosition: Int,
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // The bubble is aligned left for received messages and right for sent ones before anything
        // else, so the alignment is set even when the content can't be decoded below.
        val contentLayout = parentView.findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.gravity = if (from == WKChatIteMsgFromType.RECEIVED) Gravity.START else Gravity.END
        // If no video model can be found or decoded, binding stops here and the recycled row's
        // other views keep whatever state they had.
        val videoModel = resolveVideo(uiChatMsgItemEntity) ?: return

        val imageView = parentView.findViewById<FilterImageView>(R.id.imageView)
        val imageLayout = parentView.findViewById<FrameLayout>(R.id.imageLayout)
        val progressTv = parentView.findViewById<TextView>(R.id.progressTv)
        val progressView = parentView.findViewById<CircularProgressView>(R.id.progressView)
        progressView.setProgColor(Theme.colorAccount)
        progressTv.visibility = View.GONE
        progressView.visibility = View.GONE

        parentView.findViewById<View?>(R.id.blurView)?.visibility = View.GONE
        parentView.findViewById<View?>(R.id.otherLayout)?.visibility = View.GONE

        var imgWidth = videoModel.width
        var imgHeight = videoModel.height
        // A missing or zero size falls back to a 4:3 box of 240x180 px, so the scaling below never
        // divides by zero.
        if (imgWidth <= 0 || imgHeight <= 0) {
            imgWidth = 240
            imgHeight = 180
        }
        // 气泡最宽 55% 屏宽（至少 120dp）、最高 280dp
        val maxWidth = (AndroidUtilities.displaySize.x * 0.55f).toInt().coerceAtLeast(AndroidUtilities.dp(120f))
        val maxHeight = AndroidUtilities.dp(280f)
        // Width is clamped first, then height, each keeping the aspect ratio with integer math.
        // Example with a 1080 px screen (maxWidth 594) and maxHeight 840: a 1080x1920 video
        // becomes 594x1056, then 472x840.
        if (imgWidth > maxWidth) {
            imgHeight = imgHeight * maxWidth / imgWidth
            imgWidth = maxWidth
        }
        if (imgHeight > maxHeight) {
            imgWidth = imgWidth * maxHeight / imgHeight
            imgHeight = maxHeight
        }
        // The params are edited and then assigned back because reassigning layoutParams is what
        // makes the view request a new layout.
        imageView.layoutParams.apply {
            width = imgWidth
            height = imgHeight
        }.also { imageView.layoutParams = it }
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        imageLayout.layoutParams = imageLayout.layoutParams.also {
            it.width = imgWidth
            it.height = imgHeight
        }

        // The remote cover wins. The local cover is used only when no remote cover exists and its
        // file is still on disk.
        var displayCover = ""
        if (!TextUtils.isEmpty(videoModel.cover)) {
            displayCover = WKApiConfig.getShowUrl(videoModel.cover)
        }
        if (TextUtils.isEmpty(displayCover) && !TextUtils.isEmpty(videoModel.coverLocalPath)) {
            val coverLocal = File(videoModel.coverLocalPath)
            if (coverLocal.exists()) {
                displayCover = videoModel.coverLocalPath
            }
        }
        if (!TextUtils.isEmpty(displayCover)) {
            GlideUtils.getInstance().showImg(context, displayCover, imgWidth, imgHeight, imageView)
        } else {
            imageView.setBackgroundColor(Color.parseColor("#222222"))
            // A recycled bubble may still have the cover load of its earlier message pending.
            Glide.with(context).clear(imageView)
            imageView.setImageDrawable(null)
        }

        parentView.findViewById<View?>(R.id.msgStatusOverlay)?.visibility = View.GONE
        // Rows are recycled, so overlays added by an earlier bind are removed by tag first;
        // otherwise the mask, play icon and duration would pile up on each rebind.
        listOf("video_play", "video_dur", "video_mask").forEach { tag ->
            imageLayout.findViewWithTag<View>(tag)?.let { imageLayout.removeView(it) }
        }

        // A translucent dark layer over the cover. It is hidden while sending and shown once a
        // remote URL exists.
        val videoMask = View(context).apply {
            tag = "video_mask"
            setBackgroundColor(0x1F000000)
        }
        imageLayout.addView(
            videoMask,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        val play = ImageView(context).apply {
            tag = "video_play"
            setImageResource(R.drawable.ic_video_play_wechat)
        }
        val center = FrameLayout.LayoutParams(
            AndroidUtilities.dp(36f),
            AndroidUtilities.dp(36f)
        ).apply {
            gravity = Gravity.CENTER
        }
        imageLayout.addView(play, center)

        // A duration label is added only for positive lengths, pinned to the bottom-right corner.
        if (videoModel.second > 0) {
            val duration = TextView(context).apply {
                tag = "video_dur"
                text = formatDuration(videoModel.second)
                setTextColor(Color.WHITE)
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                setShadowLayer(2f, 0f, 1f, 0x80000000.toInt())
            }
            val durSize = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                setMargins(0, 0, AndroidUtilities.dp(8f), AndroidUtilities.dp(6f))
            }
            imageLayout.addView(duration, durSize)
        }

        // The message id is stored in both progress views' tags. stillBound compares it later, so
        // a callback for a message whose row was reused for another message leaves the views
        // alone.
        val clientMsgNO = uiChatMsgItemEntity.wkMsg.clientMsgNO
        progressView.tag = clientMsgNO
        progressTv.tag = clientMsgNO
        val uploadTag = uploadTag(clientMsgNO)
        val downloadTag = downloadTag(clientMsgNO)
        val hasRemoteUrl = !TextUtils.isEmpty(videoModel.url)
        // Only an outgoing message with no remote URL yet and status 0 counts as still uploading.
        val isSending = !hasRemoteUrl && from == WKChatIteMsgFromType.SEND && uiChatMsgItemEntity.wkMsg.status == 0
        // Once the video has a URL, any upload listener or last value left for this message is
        // dropped, so a stale ring can't reappear.
        if (hasRemoteUrl) {
            WKProgressManager.getInstance().unregisterProgress(uploadTag)
            WKProgressManager.getInstance().clearLastProgress(uploadTag)
            hideProgress(progressView, progressTv, play)
            videoMask.visibility = View.VISIBLE
        } else if (isSending) {
            videoMask.visibility = View.GONE
        }

        // These run on every bind. resolvePlayableLocalPath may delete cached files it judges
        // invalid, so the paths captured by the click handler reflect disk state at bind time.
        val localVideoPath = resolveLocalVideoPath(uiChatMsgItemEntity, videoModel)
        val playablePath = resolvePlayableLocalPath(videoModel, localVideoPath)
        // Uploading takes priority. Its download listener is unregistered so both rings can't
        // drive the same views. An in-flight download reattaches to its ring; otherwise only the
        // play icon shows.
        if (isSending) {
            WKProgressManager.getInstance().unregisterProgress(downloadTag)
            bindUploadProgress(adapterPosition, clientMsgNO, imageLayout, progressView, progressTv, play)
        } else if (downloadingKeys.contains(clientMsgNO)) {
            bindDownloadProgressUi(clientMsgNO, progressView, progressTv, play)
        } else {
            play.visibility = View.VISIBLE
        }
        // One listener serves the frame, the cover and the play icon, so a tap anywhere in the
        // bubble behaves the same.
        val openClick = View.OnClickListener {
            openVideo(uiChatMsgItemEntity, videoModel, localVideoPath, playablePath, progressView, progressTv, play)
        }

        imageLayout.setOnClickListener(openClick)
        imageView.setOnClickListener(openClick)
        play.setOnClickListener(openClick)
        addLongClick(imageLayout, uiChatMsgItemEntity)
    }

    private fun bindUploadProgress(
        adapterPosition: Int,
        clientMsgNO: String,
        imageLayout: FrameLayout,
        progressView: CircularProgressView,
        progressTv: TextView,
        play: ImageView
    ) {
        val progressTag = uploadTag(clientMsgNO)
        // The progress views are brought in front because the mask and play overlays were added
        // after them and would otherwise cover the ring.
        play.visibility = View.GONE
        imageLayout.bringChildToFront(progressView)
        imageLayout.bringChildToFront(progressTv)
        // Each upload bind restarts the displayed value at 0 before the smoothing in
        // showUploadProgressUi sees the first report.
        uploadDisplayProgress[clientMsgNO] = 0
        showUploadProgressUi(progressView, progressTv, clientMsgNO, 0)
        WKProgressManager.getInstance().registerProgress(progressTag, object : WKProgressManager.IProgress {
            override fun onProgress(tag: Any?, progress: Int) {
                if (!stillBound(progressView, clientMsgNO)) return
                showUploadProgressUi(progressView, progressTv, clientMsgNO, progress)
            }

            override fun onSuccess(tag: Any?, path: String?) {
                // The stored value and the listener are cleared before the stillBound check, so
                // this cleanup still happens when the row now shows another message.
                uploadDisplayProgress.remove(clientMsgNO)
                WKProgressManager.getInstance().unregisterProgress(progressTag)
                if (!stillBound(progressView, clientMsgNO)) return
                hideProgress(progressView, progressTv, play)
            }

            override fun onFail(tag: Any?, msg: String?) {
                uploadDisplayProgress.remove(clientMsgNO)
                WKProgressManager.getInstance().unregisterProgress(progressTag)
                if (!stillBound(progressView, clientMsgNO)) return
                hideProgress(progressView, progressTv, play)
            }
        })
    }

    // 上传进度只前进，回退超过 15 时才按新值显示
    private fun showUploadProgressUi(
        progressView: CircularProgressView,
        progressTv: TextView,
        clientMsgNO: String,
        progress: Int
    ) {
        // Worked values with last = 60: a report of 50 is within 15, so 60 stays shown; 40 falls
        // below 45, so 40 is shown; 120 becomes 120 and is then clamped to 100; any value of 0 or
        // less shows 0.
        val last = uploadDisplayProgress[clientMsgNO] ?: 0
        var shown = progress
        if (shown <= 0) {
            shown = 0
        } else if (shown >= last - 15) {
            shown = maxOf(last, shown)
        }
        val display = shown.coerceIn(0, 100)
        uploadDisplayProgress[clientMsgNO] = display
        progressView.setProgress(display)
        progressTv.text = String.format(Locale.getDefault(), "%d%%", display)
        progressView.visibility = View.VISIBLE
        progressTv.visibility = View.VISIBLE
    }

    private fun bindDownloadProgressUi(
        clientMsgNO: String,
        progressView: CircularProgressView,
        progressTv: TextView,
        play: ImageView
    ) {
        val tag = downloadTag(clientMsgNO)
        // A row rebound mid-download starts from the last recorded value instead of blank, then
        // follows live updates from the listener.
        val last = WKProgressManager.getLastProgress(tag)
        showDownloadProgress(progressView, progressTv, play, if (last > 0) last else 0)
        WKProgressManager.getInstance().registerProgress(tag, object : WKProgressManager.IProgress {
            override fun onProgress(tag: Any?, progress: Int) {
                if (!stillBound(progressView, clientMsgNO)) return
                showDownloadProgress(progressView, progressTv, play, if (progress <= 0) 0 else progress)
            }

            override fun onSuccess(tag: Any?, path: String?) {
                if (!stillBound(progressView, clientMsgNO)) return
                hideProgress(progressView, progressTv, play)
            }

            override fun onFail(tag: Any?, msg: String?) {
                if (!stillBound(progressView, clientMsgNO)) return
                hideProgress(progressView, progressTv, play)
            }
        })
    }

    private fun openVideo(
        entity: WKUIChatMsgItemEntity,
        videoModel: WKVideoContent,
        localVideoPath: String,
        playableLocal: String?,
        progressView: CircularProgressView,
        progressTv: TextView,
        play: ImageView
    ) {
        // Order matters: a valid local file plays at once without network; a message with no URL
        // does nothing; a download already running for this message only shows a loading toast.
        if (!playableLocal.isNullOrEmpty()) {
            safeStartPreview(playableLocal)
            return
        }

        if (TextUtils.isEmpty(videoModel.url)) {
            return
        }

        val clientMsgNO = entity.wkMsg.clientMsgNO
        if (downloadingKeys.contains(clientMsgNO)) {
            WKToastUtils.getInstance().showToastNormal(context.getString(com.chat.base.R.string.loading))
            return
        }

        // The first call passes attempt 0. retryOrFail keys off this value to allow exactly one
        // retry.
        startDownload(entity, videoModel, localVideoPath, progressView, progressTv, play, 0) { path ->
            safeStartPreview(path)
        }
    }

    private fun safeStartPreview(path: String) {
        // A failure to open the preview is logged with the path and reported as a download error
        // toast, instead of propagating out of the click handler.
        try {
            ChatVideoPreviewActivity.start(context, path)
        } catch (e: Exception) {
            Log.e("WKVideoProvider", "preview start failed path=$path", e)
            WKToastUtils.getInstance().showToastNormal(context.getString(com.chat.base.R.string.download_err))
        }
    }

    private fun startDownload(
        entity: WKUIChatMsgItemEntity,
        videoModel: WKVideoContent,
        localVideoPath: String,
        progressView: CircularProgressView,
        progressTv: TextView,
        play: ImageView,
        attempt: Int,
        onDone: (String) -> Unit
    ) {
        val clientMsgNO = entity.wkMsg.clientMsgNO
        val downloadKey = downloadTag(clientMsgNO)
        // The key is added before the asynchronous URL lookup, so taps during the lookup already
        // hit the "loading" branch in openVideo.
        downloadingKeys.add(clientMsgNO)
        // The stored progress is reset first, so bindDownloadProgressUi shows the loading text
        // rather than a value left from an earlier attempt.
        WKProgressManager.resetProgress(downloadKey)
        bindDownloadProgressUi(clientMsgNO, progressView, progressTv, play)
        // The target directory is created up front because the downloader writes straight to
        // localVideoPath.
        WKFileUtils.getInstance().createFileDir(File(localVideoPath).parent)

        WKMediaUrlHelper.resolveDownloadUrlAsync(videoModel.url) { url ->
            if (TextUtils.isEmpty(url)) {
                downloadingKeys.remove(clientMsgNO)
                WKToastUtils.getInstance().showToastNormal(context.getString(com.chat.base.R.string.download_err))
                return@resolveDownloadUrlAsync
            }
            // If the key was removed while the lookup ran, this download is dropped.
            if (!downloadingKeys.contains(clientMsgNO)) {
                return@resolveDownloadUrlAsync
            }
            performDownload(url!!, localVideoPath, downloadKey, clientMsgNO, entity, videoModel, progressView, progressTv, play, attempt, onDone)
        }
    }

    private fun performDownload(
        remoteUrl: String,
        localVideoPath: String,
        downloadKey: String,
        clientMsgNO: String,
        entity: WKUIChatMsgItemEntity,
        videoModel: WKVideoContent,
        progressView: CircularProgressView,
        progressTv: TextView,
        play: ImageView,
        attempt: Int,
        onDone: (String) -> Unit
    ) {
        val localFile = File(localVideoPath)
        // Any earlier file at the target path is deleted first so a partial old copy can't pass
        // the size check after this download.
        if (localFile.exists()) {
            localFile.delete()
        }

        WKDownloader.getInstance().download(remoteUrl, localVideoPath, object : WKProgressManager.IProgress {
            override fun onProgress(tag: Any?, progress: Int) {
                // Progress is held to 0..99 while streaming. Only onSuccess reports 100, so the
                // ring never reads full before the file is complete.
                val p = if (progress < 0) 0 else if (progress > 99) 99 else progress
                WKProgressManager.seekProgress(downloadKey, p)
            }

            override fun onSuccess(tag: Any?, path: String?) {
                downloadingKeys.remove(clientMsgNO)
                // The key and the listener are released before validation. A retry then starts
                // cleanly through startDownload, which registers them again.
                WKProgressManager.seekProgress(downloadKey, 100)
                WKProgressManager.notifyUploadSuccess(downloadKey, path ?: localVideoPath)
                WKProgressManager.getInstance().unregisterProgress(downloadKey)
                WKProgressManager.getInstance().clearLastProgress(downloadKey)
                if (stillBound(progressView, clientMsgNO)) {
                    hideProgress(progressView, progressTv, play)
                }

                val outPath = path ?: localVideoPath
                val saved = File(outPath)
                // Only a file that passes the size and header check is written into the message
                // model and persisted. onDone, which opens the preview, runs only on this path.
                if (isDownloadedVideoValid(saved, videoModel.size)) {
                    videoModel.localPath = outPath
                    entity.wkMsg.baseContentMsgModel = videoModel
                    WKIM.getInstance().msgManager.updateContentAndRefresh(entity.wkMsg.clientMsgNO, videoModel, false)
                    onDone(outPath)
                } else {
                    Log.e(
                        "WKVideoProvider",
                        "video invalid after download path=${saved.absolutePath} len=${saved.length()} expected=${videoModel.size} mp4=${hasMp4ContainerHeader(saved)}"
                    )
                    // A file that fails the check is deleted so the next bind's
                    // resolvePlayableLocalPath won't offer it, then one retry may follow.
                    saved.delete()
                    retryOrFail(entity, videoModel, localVideoPath, progressView, progressTv, play, attempt, onDone)
                }
            }

            override fun onFail(tag: Any?, msg: String?) {
                downloadingKeys.remove(clientMsgNO)
                WKProgressManager.notifyFail(downloadKey, msg ?: "")
                WKProgressManager.getInstance().unregisterProgress(downloadKey)
                WKProgressManager.getInstance().clearLastProgress(downloadKey)
                if (stillBound(progressView, clientMsgNO)) {
                    hideProgress(progressView, progressTv, play)
                }
                // 下载地址的查询参数可能带签名，不写入日志
                Log.e("WKVideoProvider", "video download fail attempt=$attempt url=${remoteUrl.substringBefore('?')} msg=$msg")
                // After a network failure retryOrFail either starts one more attempt or shows the
                // error toast; no toast appears before a retry.
                retryOrFail(entity, videoModel, localVideoPath, progressView, progressTv, play, attempt, onDone)
            }
        })
    }

    private fun retryOrFail(
        entity: WKUIChatMsgItemEntity,
        videoModel: WKVideoContent,
        localVideoPath: String,
        progressView: CircularProgressView,
        progressTv: TextView,
        play: ImageView,
        attempt: Int,
        onDone: (String) -> Unit
    ) {
        // attempt 0 retries once as attempt 1; attempt 1 gives up with a toast. That means at most
        // two downloads per tap.
        if (attempt < 1) {
            startDownload(entity, videoModel, localVideoPath, progressView, progressTv, play, attempt + 1, onDone)
        } else {
            WKToastUtils.getInstance().showToastNormal(context.getString(com.chat.base.R.string.download_err))
        }
    }

    private fun showDownloadProgress(
        progressView: CircularProgressView,
        progressTv: TextView,
        play: ImageView,
        progress: Int
    ) {
        // At 0% the ring is set to 1 and the text reads "loading", so the user sees the download
        // has started before bytes arrive.
        progressView.setProgress(if (progress > 0) progress else 1)
        progressTv.text = if (progress > 0) "${progress}%" else context.getString(com.chat.base.R.string.loading)
        progressView.visibility = View.VISIBLE
        progressTv.visibility = View.VISIBLE
        play.visibility = View.GONE
    }

    private fun hideProgress(progressView: CircularProgressView, progressTv: TextView, play: ImageView) {
        progressTv.visibility = View.GONE
        progressView.visibility = View.GONE
        play.visibility = View.VISIBLE
    }

    private fun refreshCover(updated: WKVideoContent, imageView: FilterImageView, showW: Int, showH: Int) {
        var displayCover = ""
        if (!TextUtils.isEmpty(updated.cover)) {
            displayCover = WKApiConfig.getShowUrl(updated.cover)
        }
        if (TextUtils.isEmpty(displayCover) && !TextUtils.isEmpty(updated.coverLocalPath)) {
            if (File(updated.coverLocalPath).exists()) {
                displayCover = updated.coverLocalPath
            }
        }
        if (!TextUtils.isEmpty(displayCover)) {
            GlideUtils.getInstance().showImg(context, displayCover, showW, showH, imageView)
        }
    }

    private fun resolvePlayableLocalPath(videoModel: WKVideoContent, cachePath: String?): String? {
        // The message's own localPath is checked first, then the path this provider would download
        // to. When localPath is set both are the same file, checked twice.
        for (candidate in listOf(videoModel.localPath, cachePath)) {
            if (TextUtils.isEmpty(candidate)) continue
            val f = File(candidate!!)
            if (isDownloadedVideoValid(f, videoModel.size)) {
                return f.absolutePath
            }
            // Non-empty files that fail the check are deleted so they won't be played or trusted
            // later. Empty files are left as they are.
            if (f.exists() && f.length() > 0) {
                Log.w("WKVideoProvider", "remove invalid cached video path=${f.absolutePath} len=${f.length()} expected=${videoModel.size}")
                f.delete()
            }
        }
        return null
    }

    private fun resolveLocalVideoPath(entity: WKUIChatMsgItemEntity, videoModel: WKVideoContent): String {
        // An already stored path is reused; otherwise the path is built from videoDir, channel
        // type, channel id and message id. Example: type 2, channel "g1", message "m1", URL
        // "v/a.mov?t=1" gives videoDir + "2/g1/m1.mov".
        if (!TextUtils.isEmpty(videoModel.localPath)) {
            return videoModel.localPath
        }
        val ext = guessVideoExt(videoModel.url)
        return WKConstants.videoDir + entity.wkMsg.channelType.toInt() + "/" + entity.wkMsg.channelID +
            "/" + entity.wkMsg.clientMsgNO + ext
    }

    private fun guessVideoExt(url: String?): String {
        if (url.isNullOrEmpty()) {
            return ".mp4"
        }
        // The query is cut off before searching for the last dot. "v/a.mp4?sig=x" gives ".mp4",
        // while a path ending in a bare dot or with no dot falls back to ".mp4".
        val path = url.substringBefore('?')
        val dot = path.lastIndexOf('.')
        if (dot >= 0 && dot < path.length - 1) {
            return path.substring(dot)
        }
        return ".mp4"
    }

    private fun stillBound(progressView: View, clientMsgNO: String): Boolean {
        // True only while this view is still bound to the same message, since setData rewrites the
        // tag on every bind.
        return progressView.tag == clientMsgNO
    }

    private fun downloadTag(clientMsgNO: String): String {
        // Download progress is registered, reset and cleared under this key, kept apart from the
        // upload tag of the same message.
        return "video_dl_$clientMsgNO"
    }

    private fun uploadTag(clientMsgNO: String): String {
        return WKSendMsgUtils.videoUploadTag(clientMsgNO)
    }

    private fun resolveVideo(entity: WKUIChatMsgItemEntity): WKVideoContent? {
        val base = entity.wkMsg.baseContentMsgModel
        // A model that is already typed is used directly. Otherwise the JSON content is decoded
        // once and cached on the message so later binds skip parsing.
        if (base is WKVideoContent) {
            return base
        }
        val content = entity.wkMsg.content
        if (TextUtils.isEmpty(content)) {
            return null
        }
        return try {
            val obj = JSONObject(content)
            val videoContent = WKVideoContent()
            videoContent.decodeMsg(obj)
            entity.wkMsg.baseContentMsgModel = videoContent
            videoContent
        } catch (_: Exception) {
            null
        }
    }

    /** expected<=0 时需同时满足至少 4KB 且带 ftyp 头 */
    private fun isDownloadedVideoValid(saved: File, expectedSize: Long): Boolean {
        // Worked values: expected 1,000,000 with 960,000 on disk passes the 95% threshold of
        // 950,000, while 900,000 fails. With an expected size of 0 or less, 5,000 bytes plus an
        // ftyp header pass and 3,000 bytes fail.
        if (!saved.exists() || saved.length() <= 0) return false
        val actualSize = saved.length()
        val mp4Ok = hasMp4ContainerHeader(saved)
        if (expectedSize > 0) {
            if (actualSize >= expectedSize) return true
            val threshold = (expectedSize * 95) / 100
            if (actualSize >= threshold) return true
        }
        if (expectedSize <= 0) {
            return actualSize >= 4096L && mp4Ok
        }
        // Below 95% of the expected size the file is truncated, whatever its header.
        return false
    }

    /** MP4 首 8 字节为 size + ftyp */
    private fun hasMp4ContainerHeader(file: File): Boolean {
        // Files under 8 bytes and any read error count as having no header. Bytes 4..7 are
        // compared as ASCII with "ftyp".
        if (!file.exists() || file.length() < 8) return false
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(8)
                raf.readFully(header)
                String(header, 4, 4, Charsets.US_ASCII) == "ftyp"
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun formatDuration(second: Long): String {
        // Negative lengths show "00:00". Minutes are not split into hours, so 125 gives "02:05"
        // and 3725 gives "62:05".
        val s = if (second < 0) 0 else second.toInt()
        val min = s / 60
        val sec = s % 60
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec)
    }

    override fun setMsgTimeAndStatus(
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        parentView: View,
        fromType: WKChatIteMsgFromType
    ) {
        parentView.findViewById<View?>(R.id.msgStatusOverlay)?.visibility = View.GONE
    }

    companion object {
        /**
         * Held in the companion so every provider instance and every rebind of a row see the same
         * in-flight downloads and shown upload values. They are concurrent collections because the
         * download and URL callbacks update them.
         */
        private val downloadingKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val uploadDisplayProgress = ConcurrentHashMap<String, Int>()
    }

}
