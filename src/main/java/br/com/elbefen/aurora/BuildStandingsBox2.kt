package br.com.elbefen.aurora

// No-op callback for the standings box.
object BuildStandingsBox2 : () -> Unit { override fun invoke() {} }
