package br.com.elbefen.aurora

/** Programa do guia (EPG); horários em epoch ms. */
class Prog(val title: String, val start: Long, val end: Long, val desc: String = "")
