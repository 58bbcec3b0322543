/*
 * Plays a local video file whose path arrives in an intent extra, and closes itself on a bad path,
 * a missing or empty file, a playback error, the end of playback or the close button. The
 * companion `start` builds the launch intent. `onCreate` checks the path, wraps the file in a
 * FileProvider URI and hands it to a VideoView with a MediaController. `onPause` and `onDestroy`
 * pause and then stop that view.
 */
package com.chat.uikit.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.chat.uikit.R
import java.io.File

class ChatVideoPreviewActivity : AppCompatActivity() {
    private lateinit var videoView: VideoView
    private var videoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_chat_video_preview)
        // Keeps the display awake for the whole time this screen shows, so the screen does not dim
        // during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        videoView = findViewById(R.id.videoView)
        findViewById<TextView>(R.id.closeBtn).setOnClickListener { finish() }

        videoPath = intent.getStringExtra(EXTRA_VIDEO_URL)
        // A missing or empty extra closes the screen with no message; the save button is wired
        // only after this check.
        if (TextUtils.isEmpty(videoPath)) {
            finish()
            return
        }
        findViewById<TextView>(R.id.saveBtn).setOnClickListener {
            // Reads the path when the button is tapped, not when the listener is created.
            videoPath?.let { MediaSaveHelper.saveLocalVideoFile(this@ChatVideoPreviewActivity, it) }
        }

        // The isEmpty check above means the path is non-null here.
        val mediaFile = File(videoPath!!)
        // A zero-byte file counts the same as a missing one: the user sees download_err and the
        // screen closes.
        if (!mediaFile.exists() || mediaFile.length() <= 0) {
            Toast.makeText(this, R.string.download_err, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        try {
            // The authority must match a provider declared as "<package>.fileProvider".
            // getUriForFile throws for files outside its configured paths, and that lands in the
            // catch below.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileProvider", mediaFile)
            val controller = MediaController(this)
            controller.setAnchorView(videoView)
            videoView.setMediaController(controller)
            videoView.setVideoURI(uri)
            // Playback starts only once the media is prepared. With looping off, playback reaches
            // its end and the completion listener finishes the screen.
            videoView.setOnPreparedListener { player ->
                player.isLooping = false
                try {
                    videoView.start()
                } catch (e: Exception) {
                    Toast.makeText(this@ChatVideoPreviewActivity, R.string.download_err, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            videoView.setOnErrorListener { _, what, extra ->
                Log.e("ChatVideoPreview", "VideoView error what=$what extra=$extra path=$videoPath")
                Toast.makeText(this@ChatVideoPreviewActivity, R.string.download_err, Toast.LENGTH_SHORT).show()
                finish()
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and does not call the completion listener.
                true
            }
            videoView.setOnCompletionListener { finish() }
        } catch (e: Exception) {
            Log.e("ChatVideoPreview", "open failed path=$videoPath", e)
            Toast.makeText(this, R.string.download_err, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // The guard covers an onCreate that ended before videoView was assigned.
        if (::videoView.isInitialized) {
            videoView.pause()
        }
    }

    override fun onDestroy() {
        if (::videoView.isInitialized) {
            // Stops playback before the activity is torn down.
            videoView.stopPlayback()
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_VIDEO_URL = "video_url"

        @JvmStatic
        fun start(context: Context, videoUrl: String) {
            // An empty URL is ignored and nothing is launched.
            if (TextUtils.isEmpty(videoUrl)) return
            val intent = Intent(context, ChatVideoPreviewActivity::class.java)
            intent.putExtra(EXTRA_VIDEO_URL, videoUrl)
            // A non-Activity context needs NEW_TASK, otherwise startActivity throws.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
