package br.com.elbefen.aurora

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/** Respostas nativas a pedidos da página sob um caminho reservado do site. */
class LocalApi(private val base: String) {
    fun handle(req: WebResourceRequest): WebResourceResponse? = null
}
