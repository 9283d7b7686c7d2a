/*
 * A cup team's name and logo, plus a tbd flag.
 */
package br.com.elbefen.aurora

class CupTeamUi(val name: String, val logo: String, val tbd: Boolean)
