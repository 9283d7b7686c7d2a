/*
 * One bracket column: title, ties, and optional per-tie feeder ties.
 */
package br.com.elbefen.aurora

class BracketCol(val title: String, val ties: List<CupTieUi>, val feeds: List<List<CupTieUi>>? = null)
