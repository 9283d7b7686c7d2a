package br.com.elbefen.aurora

// No-op callback for the standings box.
object EmbeddedBracketUpEdgeNoOp : () -> Unit { override fun invoke() {} }
