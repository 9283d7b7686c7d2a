// Stand-in for the site's movies and series part: catalogue answers and videos served on 127.0.0.1.
package br.com.elbefen.aurora.stubs

import org.json.JSONObject

object MoviesSite : Host.Area {
}
