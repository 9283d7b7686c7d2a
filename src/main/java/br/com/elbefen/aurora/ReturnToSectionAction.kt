/*
 * Switches NativeTv to the back section, calling library.markReturn first unless coming from kids.
 */
package br.com.elbefen.aurora

internal class ReturnToSectionAction(
    private val fromKids: Boolean,
    private val tv: NativeTv,
    private val back: String
) : Function0<Unit> {
    override fun invoke() {
        if (!fromKids) tv.library.markReturn()
        tv.setSection(back)
    }
}
