/*
 * Callback that re-runs refreshForm on the receiving NativeSettings when invoked.
 */
package br.com.elbefen.aurora

internal val NativeSettings.editFieldRefreshAction: () -> Unit get() = { refreshForm() }
