// Stand-in for the update server: version JSON and APK served on 127.0.0.1.
package br.com.elbefen.aurora.stubs

import org.json.JSONObject

object UpdateSite : Host.Area {
}
