package br.com.elbefen.aurora

/**
 * Empty action. Calling it leaves every state unchanged.
 */
internal val build_date_action: () -> Unit get() = {}
