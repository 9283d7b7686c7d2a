/*
 * Click action for a parental-control panel card, which sends the pwd id to password setup and
 * every other id to an openHide mode, asking the parental password first when one exists.
 */
package br.com.elbefen.aurora

internal fun NativeSettings.fillParentalCardAction(pn: NativeSettings.Panel): () -> Unit = {
        val go: () -> Unit = {
            when (pn.id) {
                "pwd" -> openSetPassword(null)
                "kids" -> openHide("k")
                "block" -> openHide("b")
                else -> openHide("h")
            }
        }
        if (pn.id == "block" && !hasParental()) {
            // Blocking needs a password, so without one the user is sent to password setup
            // instead.
            askConfirm(
                "Defina uma senha primeiro",
                "Categorias bloqueadas só abrem com a senha parental. Crie a senha em Definir senha e depois escolha as categorias a bloquear.",
                "Definir senha",
                false,
                {
                    closeAll()
                    openSetPassword(null)
                },
            )
        } else {
            if (hasParental()) askPassword(pn.id, go) else go()
        }
    }
