package br.com.elbefen.aurora

// No-op callback for the standings box.
object EmbeddedBracketLeftEdgeNoOp : () -> Unit { override fun invoke() {} }
