// Stand-in for the games API (GAMES_SITE and the goal host), served on 127.0.0.1 from data files.
package br.com.elbefen.aurora.stubs

import org.json.JSONObject

object GamesSite : Host.Area {
}
