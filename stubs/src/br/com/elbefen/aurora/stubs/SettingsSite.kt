// Stand-in for the site's settings part: parental password, categories, playlists and their PINs.
package br.com.elbefen.aurora.stubs

import org.json.JSONObject

object SettingsSite : Host.Area {
}
