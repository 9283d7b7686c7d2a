package br.com.elbefen.aurora

/** Um time: nome + escudo opcional. */
class Team(val name: String, val logo: String?)
