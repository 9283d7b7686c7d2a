package br.com.elbefen.aurora

// Evento da linha do tempo
class Incident(val type: String, val minute: Int, val added: Int, val home: Boolean, val player: String, val playerId: Int, val detail: String, val card: String, val playerIn: String, val playerInId: Int, val playerOut: String, val playerOutId: Int, val scoreHome: Int, val scoreAway: Int, val reason: String)
