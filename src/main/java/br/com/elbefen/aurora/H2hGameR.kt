package br.com.elbefen.aurora

// Últimos confrontos diretos (histórico entre os dois times)
class H2hGameR(val date: String, val home: String, val away: String, val homeScore: Int, val awayScore: Int, val homeLogo: String = "", val awayLogo: String = "", val competition: String = "")
