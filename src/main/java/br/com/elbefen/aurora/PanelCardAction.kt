/*
 * Click action that opens the given settings panel through openPanel.
 */
package br.com.elbefen.aurora

internal fun NativeSettings.panelCardAction(pn: NativeSettings.Panel): () -> Unit = { openPanel(pn) }
