// Stand-in for the device's player behind VideoView (on Robolectric's ShadowVideoView): once the Host has opened
// the video (prepared, its duration set), the position moves with the looper clock while it plays, stays on pause
// and stop, goes where seekTo asks, and at the end the player stops and calls its completion listener. A new video
// starts at 0; a stream (duration -1) never ends.
package br.com.elbefen.aurora.stubs

import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.VideoView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVideoView

@Implements(VideoView::class)
class HostVideoView : ShadowVideoView() {
    /** The video given last, until the Host opens it. */
    var toOpen: String? = null
    private var at = 0
    private var since = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val end = Runnable { change({ super.pause() }, duration); onCompletionListener?.onCompletion(MediaPlayer()) }

    private fun position(): Int =
        if (isPlaying && duration != 0) at + (SystemClock.uptimeMillis() - since).toInt() else at

    /** Takes the position [pos] as of now, after [state] changed, and schedules the end while it plays. */
    private fun change(state: () -> Unit, pos: Int = position()) {
        state()
        at = if (duration > 0) pos.coerceIn(0, duration) else maxOf(0, pos)
        since = SystemClock.uptimeMillis()
        handler.removeCallbacks(end)
        if (isPlaying && duration > 0) handler.postDelayed(end, (duration - at).toLong())
    }

    @Implementation override fun setVideoPath(path: String) = change({ super.setVideoPath(path); super.setDuration(0); toOpen = path }, 0)
    @Implementation override fun setVideoURI(uri: Uri) = change({ super.setVideoURI(uri); super.setDuration(0); toOpen = uri.toString() }, 0)
    override fun setDuration(duration: Int) = change({ super.setDuration(duration) })
    // Started at its end, it plays again from the start.
    @Implementation override fun start() = position().let { p -> change({ super.start() }, if (duration in 1..p) 0 else p) }
    @Implementation override fun pause() = change({ super.pause() })
    @Implementation override fun stopPlayback() = change({ super.stopPlayback() })
    @Implementation override fun suspend() = change({ super.suspend() })
    @Implementation override fun resume() = change({ super.resume() })
    @Implementation override fun seekTo(msec: Int) = change({}, msec)
    @Implementation override fun getCurrentPosition(): Int = position()
}
