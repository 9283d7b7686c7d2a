package br.com.elbefen.aurora

/** Variante selecionável com sua própria lista de URLs. */
class TvVariant(val label: String, val urls: List<String>)
