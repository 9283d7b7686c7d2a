/*
 * Holds one event row as read-only minute, kind and text strings.
 */
package br.com.elbefen.aurora

/**
 * Callers may omit light, which then defaults to false.
 */
class EventRowsRow(val minute: String, val kind: String, val text: String, val light: Boolean = false)
