// Stand-in for the device's speech recognizer and the permission prompt.
package br.com.elbefen.aurora.stubs

import org.json.JSONObject

object VoiceDevice : Host.Area {
}
