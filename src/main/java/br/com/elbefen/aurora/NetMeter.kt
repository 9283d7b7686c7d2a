package br.com.elbefen.aurora

/** Velocidade de recepção do app, para a tela de carregamento dos canais. */
object NetMeter {
    fun reset() {}
    fun bitsPerSecond(): Double = 0.0
}
