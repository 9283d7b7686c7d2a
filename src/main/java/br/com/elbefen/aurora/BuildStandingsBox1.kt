package br.com.elbefen.aurora

// No-op callback for the standings box.
object BuildStandingsBox1 : () -> Unit { override fun invoke() {} }
