package br.com.elbefen.aurora

/** Um canal de TV. [urls] tem as URLs candidatas; [cats] são as categorias em que o canal aparece. */
class TvChannel(val id: String, val name: String, val logo: String?, val num: Int, val urls: List<String>, val cats: List<String>, var favorite: Boolean,
                val variants: List<TvVariant> = emptyList(),
                val vod: Boolean = false, val vodDays: Int = 7)
