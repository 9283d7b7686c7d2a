package br.com.elbefen.aurora

/** Referência a um canal: nome, número opcional e tipo. */
class GChannel(val name: String, val number: Int?, val kind: String)
