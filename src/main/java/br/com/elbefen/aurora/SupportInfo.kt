/*
 * Holds the support contact details and service hours as constants, and builds a WhatsApp chat
 * link from the digit-only number and the preset message each time it is read.
 */
package br.com.elbefen.aurora

import java.net.URLEncoder

/**
 * Dados de contato e horário de atendimento do suporte.
 */
object SupportInfo {
    const val DISCORD = "discord.gg/example-support"

    const val EMAIL = "suporte@support.example"
    const val PHONE_TEXT = "+55 (11) 3000-0000"
    const val WHATSAPP_TEXT = "+55 (11) 90000-0000"
    /** Apenas dígitos, com DDI/DDD, para o link wa.me. */
    const val WHATSAPP_DIGITS = "5511900000000"
    const val WHATSAPP_MESSAGE = "Olá! Preciso de suporte no Aurora Player."
    const val TELEGRAM = "@example_support"

    /**
     * Each pair is a day range and its hours, kept in display order.
     */
    val HOURS: List<Pair<String, String>> = listOf(
        "Segunda a sexta" to "9h às 18h",
        "Sábado" to "9h às 13h",
        "Domingo e feriados" to "somente por mensagem"
    )
    const val HOURS_NOTE = "Horário de Brasília. Mensagens enviadas fora do expediente são respondidas no próximo dia útil."

    val whatsappUrl: String
        get() = "https://wa.me/$WHATSAPP_DIGITS?text=" + URLEncoder.encode(WHATSAPP_MESSAGE, "UTF-8").replace("+", "%20")
}
