/*
 * Coil listener that records the requested URL as a tag on the target ImageView once a load
 * succeeds; start, error and cancel do nothing.
 */
package br.com.elbefen.aurora

import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class LoadOnceListener(
    private val view: ImageView,
    private val url: String,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // Only success writes the tag, so a failed or cancelled load leaves any earlier tag value
        // unchanged.
        view.setTag(R.id.tag_logo_url, url)
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {}

    override fun onCancel(request: ImageRequest) {}
}
