package br.com.elbefen.aurora

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class RailAdapter(
    private val items: () -> List<NativeMovies.Mv>,
    private val movies: NativeMovies,
    private val rail: RecyclerView,
) : RecyclerView.Adapter<NativeMovies.CardHolder>() {

    /**
     * items() is read again on every call, so the count follows the current list.
     */
    override fun getItemCount(): Int = items().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NativeMovies.CardHolder {
        val card = movies.PosterCard(movies.railPosterW, movies.railPosterH)
        // The cell is px(34) wider than the poster; its height comes from railHeight().
        card.root.layoutParams = RecyclerView.LayoutParams(
            movies.railPosterW + movies.px(34), movies.railHeight(),
        )
        return NativeMovies.CardHolder(card)
    }

    override fun onBindViewHolder(h: NativeMovies.CardHolder, position: Int) {
        val mv = items()[position]
        val card = h.card
        // The rail stores the focused position in its tag
        val z = rail.hasFocus() && rail.tag == position
        card.bind(mv, z)
        // The listener is replaced on every bind, so a recycled card never opens an earlier item.
        card.root.setOnClickListener { movies.openDetail(mv.id, true) }
    }
}
