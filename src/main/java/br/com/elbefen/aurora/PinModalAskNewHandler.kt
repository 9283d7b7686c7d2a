/*
 * Builds the PIN handler for setting a new PIN with a confirmation pass.
 */
package br.com.elbefen.aurora

// Step 1 stores the entered PIN, step 2 must repeat it before onDone gets it.
internal fun pinModalAskNewHandler(
    m: NativeSettings.PinModal,
    save: String,
    onDone: (String) -> Unit,
    desc: String,
    askNewRestart: (NativeSettings.PinModal, String, String) -> Unit,
): (String) -> Unit = { p ->
        if (m.step == 1) {
            // Clears the entry and swaps the prompt and OK label so the second pass reads as a
            // confirmation.
            m.first = p
            m.step = 2
            m.entry.clear()
            m.m.desc.text = "Digite o mesmo PIN novamente para confirmar."
            m.setOkLabel(save)
            m.status.setText("")
            m.refresh()
            m.entry.firstKey.requestFocus()
        } else {
            // A mismatch goes to askNewRestart with the original description and an error, so
            // onDone only receives a confirmed PIN.
            if (p != m.first) {
                askNewRestart(m, desc, "Os PINs não são iguais. Digite novamente.")
            } else {
                onDone(p)
            }
        }
    }
