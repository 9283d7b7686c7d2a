package br.com.elbefen.aurora

import android.view.View
import android.widget.TextView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Error shows the letter view, success hides the number view; neither undoes the other's change.
 */
class PlayerChipListener(val letter: TextView, val number: TextView) : ImageRequest.Listener {
     override fun onError(request: ImageRequest, result: ErrorResult) { letter.setVisibility(View.VISIBLE) }
     override fun onSuccess(request: ImageRequest, result: SuccessResult) { number.setVisibility(View.GONE) }
}
