package br.com.elbefen.aurora

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.IOException

/**
 * Cover-frame extraction from a remote video, reading the file through
 * bounded range requests via [HttpRangeSource].
 */
object FrameGrabber {
    /** Open a retriever on [url] via range reads; caller releases. */
    @Throws(IOException::class)
    fun open(url: String): MediaMetadataRetriever {
        val mmr = MediaMetadataRetriever()
        // On failure the retriever is released and the error rethrown; on success the caller owns
        // it.
        try {
            mmr.setDataSource(HttpRangeSource(url))
            return mmr
        } catch (t: Throwable) {
            try { mmr.release() } catch (ignored: Throwable) {}
            throw t
        }
    }

    /**
     * One frame at [micros], scaled to [width] px wide with the video's aspect
     * ratio (16:9 when unknown). Null when no seek option yields a frame.
     */
    fun grab(mmr: MediaMetadataRetriever, micros: Long, width: Int): Bitmap? {
        val vw = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull() ?: 0
        val vh = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull() ?: 0
        // Keeps the aspect ratio within width/4..width: width 320 with 1920x1080 gives 180, while
        // a portrait 1080x1920 is clamped to 320.
        val height = if (vw > 0 && vh > 0)
            (width.toFloat() * vh / vw).toInt().coerceIn(width / 4, width)
        else (width * 9) / 16
        // Try each seek option in turn until one yields a frame.
        for (option in listOf(MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                              MediaMetadataRetriever.OPTION_CLOSEST,
                              MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)) {
            // getScaledFrameAtTime exists from API 27; older releases scale the full frame here
            // instead.
            val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                mmr.getScaledFrameAtTime(micros, option, width, height)
            } else {
                val frame = mmr.getFrameAtTime(micros, option)
                if (frame != null) {
                    val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
                    // createScaledBitmap may return the source itself when the sizes match, so
                    // only a distinct copy frees the original.
                    if (scaled !== frame) frame.recycle()
                    scaled
                } else null
            }
            if (bmp != null) return bmp
        }
        return null
    }
}
