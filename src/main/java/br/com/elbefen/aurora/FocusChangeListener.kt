/*
 * Adapts View.OnFocusChangeListener to NativeMovies.focusChanged, capturing the row's text view,
 * index, ref holders, layout, item list and tab callbacks at construction and forwarding them with
 * each focus event.
 */
package br.com.elbefen.aurora

class FocusChangeListener(
    private val textView: android.widget.TextView,
    private val index: Int,
    private val indexRef: kotlin.jvm.internal.Ref.IntRef,
    private val movies: NativeMovies,
    private val layout: android.widget.LinearLayout,
    private val currentRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val previousRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val items: List<NativeMovies.Mv>,
    private val onHomeTab: () -> Unit,
    private val onCategoryTab: () -> Unit,
) : android.view.View.OnFocusChangeListener {
    override fun onFocusChange(v: android.view.View?, hasFocus: Boolean) {
        // IntRef and ObjectRef are mutable boxes, so focusChanged can write through them to anyone
        // else holding the same instances.
        NativeMovies.focusChanged(textView, index, indexRef, movies, layout, currentRef, previousRef, items, onHomeTab, onCategoryTab, v, hasFocus)
    }
}
