package br.com.elbefen.aurora

import android.app.Activity
import android.view.View
import org.json.JSONArray

/** Seção de jogos (futebol). */
class NativeGames(val tv: NativeTv) {
    val a: Activity get() = tv.activity
    val guideRv: View by lazy { View(a) }
    val sideVl: NativeTv.VList by lazy { NativeTv.VList(tv) }
    var sideIdx = -1
    val view: View by lazy { android.widget.FrameLayout(a) }
    fun preload(done: () -> Unit) { done() }
    fun enter() {}
    fun refocus() {}
    fun handleBack(): Boolean = false
    fun release() {}
}

class Side(val formation: String, val starters: List<LP>, val subs: List<LP>)
class StatR(val label: String, val home: Double, val away: Double, val percent: Boolean)
class StandRow(val team: String)
class StandSection(val name: String, val rows: List<StandRow>)
fun parseStandRows(a: JSONArray?): List<StandRow> = emptyList()

object StandingsUi {
    val GREEN = 0xFF22C55E.toInt()
    val RED = 0xFFEF4444.toInt()
    val GRAY = 0xFF6B7280.toInt()
}
