// Stand-in for the device's speech recognizer and the permission prompt.
// Launcher lines: `say TEXT` (the recognizer, or the recognizer activity, hears TEXT; empty hears nothing),
// `permission yes|no` (answers the microphone prompt).
package br.com.elbefen.aurora.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

object VoiceDevice : Host.Area {
    /** The device has a recognizer service, as a TV box with a voice remote does. */
    override fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.google.android.katniss"; name = "Recognizer" } })
    }

    override fun command(host: Host, words: List<String>): Boolean = when (words.firstOrNull()) {
        "say" -> { say(host, words.drop(1).joinToString(" ")); true }
        "permission" -> { permission(host, words.getOrNull(1) == "yes"); true }
        else -> false
    }

    private fun say(host: Host, text: String) {
        val act = shadowOf(host.activity)
        val asked = act.peekNextStartedActivityForResult()
        if (asked?.intent?.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH) {
            act.getNextStartedActivityForResult()
            val data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))
            if (text.isEmpty()) act.receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
            else act.receiveResult(asked.intent, Activity.RESULT_OK, data)
        } else {
            val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return
            val s = shadowOf(r)
            if (s.isDestroyed || s.lastRecognizerIntent == null) return
            s.triggerOnReadyForSpeech(Bundle())
            if (text.isEmpty()) { s.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT) }
            else {
                s.triggerOnRmsChanged(8f)
                s.triggerOnEndOfSpeech()
                s.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            }
        }
        host.idle()
    }

    private fun permission(host: Host, yes: Boolean) {
        val req = shadowOf(host.activity).lastRequestedPermission ?: return
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (yes) app.grantPermissions(Manifest.permission.RECORD_AUDIO) else app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        val result = if (yes) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        host.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { result })
        host.idle()
    }
}
