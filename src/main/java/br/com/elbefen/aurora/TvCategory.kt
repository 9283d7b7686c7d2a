package br.com.elbefen.aurora

/** Uma categoria: nome e quantos canais tem. */
class TvCategory(val id: String, val name: String, val count: Int, val locked: Boolean = false)
