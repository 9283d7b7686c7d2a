/*
 * Click action for a program: it removes an existing reminder, only shows a toast for an on-air
 * program, and otherwise opens the lead chooser.
 */
package br.com.elbefen.aurora

import android.widget.Toast

internal class ProgramPanelAction(
    private val hasReminder: Boolean,
    private val tv: NativeTv,
    private val ch: TvChannel,
    private val prog: Prog,
    private val onAir: Boolean
) : Function0<Unit> {
    override fun invoke() {
        if (hasReminder) tv.removeReminder(ch, prog)
        else if (onAir) Toast.makeText(tv.activity, "Este programa já está no ar", Toast.LENGTH_SHORT).show()
        else tv.showLeadChooser(ch, prog)
    }
}
