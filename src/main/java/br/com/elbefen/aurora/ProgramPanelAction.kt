package br.com.elbefen.aurora

import android.content.Context
import android.widget.Toast

internal class ProgramPanelAction(
    private val on: Boolean,
    private val tv: NativeTv,
    private val ch: TvChannel,
    private val prog: Prog,
    private val inProg: Boolean
) : Function0<Unit> {
    /**
     * An existing reminder is removed first. Otherwise a program already on air gets a toast
     * instead of the chooser.
     */
    override fun invoke() {
        if (on) tv.removeReminder(ch, prog)
        else if (inProg) Toast.makeText(tv.activity as Context, "Este programa já está no ar", Toast.LENGTH_SHORT).show()
        else tv.showLeadChooser(ch, prog)
    }
}
