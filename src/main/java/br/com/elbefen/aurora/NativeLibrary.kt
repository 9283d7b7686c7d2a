/*
 * Keeps a list of watched titles as a JSON array in shared preferences and shows it as a
 * horizontal row of focusable poster cards. record rewrites the whole array with the given item
 * first and any older entry of the same id dropped, while items reads it back and sorts it. enter
 * rebuilds the row from items() and picks which card gets focus, returning to the last opened
 * title only after markReturn was called. Clicking a card stores its id, switches the section and
 * asks tv.movies to open its detail.
 */
package br.com.elbefen.aurora

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.text.TextUtils
import coil.load
import org.json.JSONArray
import org.json.JSONObject

/** Biblioteca: o que foi assistido (NativeTv.library), do mais recente ao mais antigo, com o progresso. */
class NativeLibrary(private val tv: NativeTv) {
    private val prefs = tv.activity.getSharedPreferences("aurora_library", 0)
    private var returning = false
    private var lastIndex = 0
    private var lastId = ""
    private val row = LinearLayout(tv.activity).apply { setPadding(tv.px(80), tv.px(20), tv.px(80), 0) }
    private val empty = tv.text("Nada assistido ainda.", 28, tv.muted).apply { setPadding(tv.px(80), tv.px(20), 0, 0) }

    val view: View by lazy {
        FrameLayout(tv.activity).apply {
            setBackgroundColor(Color.parseColor("#0B0A12"))
            addView(LinearLayout(tv.activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, tv.px(50), 0, 0)
                addView(tv.text("Minha biblioteca", 40, Color.WHITE, true).apply { setPadding(tv.px(80), 0, 0, 0) })
                addView(empty)
                addView(HorizontalScrollView(tv.activity).apply { clipToPadding = false; addView(row) })
            })
        }
    }

    fun items(): List<LibItem> {
        // A missing or unparsable stored string falls back to an empty array, so the library then
        // just shows as empty.
        val arr = runCatching { JSONArray(prefs.getString("items", "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            LibItem(it.optString("id"), it.optString("name"), it.optString("poster"), it.optString("rating"),
                it.optString("year"), it.optBoolean("series"), it.optLong("ts"), it.optDouble("progress", 0.0).toFloat())
        }.sortedWith(LibItemTsDescComparator())
    }

    /** Guarda (ou atualiza) um título assistido. */
    fun record(item: LibItem) {
        val arr = JSONArray()
        // Putting the new item first and filtering its id out of the rest keeps one entry per id;
        // the stored order matters little because items() sorts whatever it returns.
        for (i in listOf(item) + items().filter { it.id != item.id }) arr.put(JSONObject().put("id", i.id).put("name", i.name)
            .put("poster", i.poster).put("rating", i.rating).put("year", i.year).put("series", i.isSeries)
            .put("ts", i.ts).put("progress", i.progress.toDouble()))
        prefs.edit().putString("items", arr.toString()).apply()
    }

    /** A próxima entrada na biblioteca volta ao título que foi aberto, em vez do início. */
    fun markReturn() { returning = true }

    fun enter() {
        // indexOfFirst gives -1 when lastId is no longer stored, and maxOf turns that into the
        // first card; if lastId sits at index 3, at is 3.
        val at = if (returning) maxOf(0, items().indexOfFirst { it.id == lastId }) else 0
        // Clearing the flag here means only the first enter after markReturn restores the
        // position.
        returning = false
        build()
        // Clamped to the last card, and to 0 when the row is empty, in which case refocus finds no
        // child and focuses nothing.
        lastIndex = at.coerceAtMost(maxOf(0, row.childCount - 1))
        refocus()
    }

    private fun build() {
        row.removeAllViews()
        val list = items()
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        list.forEachIndexed { i, it ->
            val w = tv.px(200)
            row.addView(LinearLayout(tv.activity).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true
                isFocusableInTouchMode = true
                background = tv.ringBg(14)
                setPadding(tv.px(10), tv.px(10), tv.px(10), tv.px(12))
                addView(ImageView(tv.activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(0x22FFFFFF)
                    if (it.poster.isNotBlank()) load(it.poster)
                }, LinearLayout.LayoutParams(w, tv.px(300)))
                addView(tv.text(it.name, 22, Color.WHITE, true).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(w, -2).apply { topMargin = tv.px(8) })
                addView(tv.text(if (it.isSeries) "Série" else "Filme", 18, tv.muted))
                addView(progressBar(tv, it.progress), LinearLayout.LayoutParams(w, tv.px(6)).apply { topMargin = tv.px(8) })
                // lastId is saved before opening so a later markReturn followed by enter can find
                // this card again.
                setOnClickListener { _ -> lastId = it.id; open(it) }
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = tv.px(20) })
        }
    }

    private fun open(item: LibItem) {
        tv.setSection(if (item.isSeries) "series" else "movies")
        tv.movies.openDetail(item.id, false)
    }

    /**
     * getChildAt returns null for an index past the row, and the safe call then skips the focus
     * request.
     */
    fun refocus() { row.getChildAt(lastIndex)?.requestFocus() }

    fun handleBack(): Boolean = false
}
