package br.com.elbefen.aurora

// Escalação (campo)
class LineupPlayer(val id: Int, val name: String, val short: String, val number: Int, val pos: String, val captain: Boolean, val x: Float, val y: Float)
