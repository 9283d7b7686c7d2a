package br.com.elbefen.aurora

import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock

/** Velocidade de recepção do app, para a tela de carregamento dos canais. */
object NetMeter {
    private var bytes = 0L
    private var at = 0L

    private fun rx(): Long = TrafficStats.getUidRxBytes(Process.myUid())

    /** Começa a medir a partir de agora. */
    fun reset() { bytes = rx(); at = SystemClock.elapsedRealtime() }

    /** Bits por segundo recebidos desde a chamada anterior; 0 se o aparelho não informa. */
    fun bitsPerSecond(): Double {
        val now = SystemClock.elapsedRealtime()
        val b = rx()
        if (b == TrafficStats.UNSUPPORTED.toLong() || bytes < 0 || now <= at) { reset(); return 0.0 }
        val bps = (b - bytes) * 8_000.0 / (now - at)
        bytes = b; at = now
        return bps.coerceAtLeast(0.0)
    }
}
