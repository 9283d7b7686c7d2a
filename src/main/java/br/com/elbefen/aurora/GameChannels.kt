package br.com.elbefen.aurora

import java.text.Normalizer
import java.util.Locale

/**
 * Onde assistir: casa os canais que transmitem um jogo com os canais da TUA lista IPTV,
 * pelo nome normalizado.
 */
object GameChannels {

    private val quality = Regex("\\b(4k|uhd|fhd|hd|sd|h265|hevc|leg|lite)\\b|\\[[^\\]]*\\]")
    private val keyCache = HashMap<String, String>() // cache de key() por nome

    /** Minúsculas sem acentos (NFD sem as marcas combinantes). */
    private fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }

    fun key(name: String): String {
        keyCache[name]?.let { return it }
        // Quality tags are removed while spaces still exist, so \b can see them. Example: "ESPN 2
        // HD [BR]" becomes "espn2".
        val k = fold(name).replace(quality, " ").replace(Regex("[^a-z0-9]"), "")
            .let { if (it == "tvglobo") "globo" else it }
        keyCache[name] = k
        return k
    }

    // Índice key → canal, recalculado só quando a lista muda (outra instância ou outro tamanho).
    private var indexedPlaylist: List<TvChannel>? = null
    private var indexSize = -1
    private var indexMap = LinkedHashMap<String, TvChannel>()
    @Synchronized
    private fun index(playlist: List<TvChannel>): LinkedHashMap<String, TvChannel> {
        if (playlist !== indexedPlaylist || playlist.size != indexSize) {
            val m = LinkedHashMap<String, TvChannel>()
            // Duplicate names keep the first channel.
            for (ch in playlist) m.putIfAbsent(key(ch.name), ch)
            indexedPlaylist = playlist; indexSize = playlist.size; indexMap = m
        }
        return indexMap
    }

    /** Marcas que vêm primeiro nos candidatos de EPG, por liga. */
    private val leagueBrands = mapOf(
        "por.1" to listOf("sporttv", "eleven", "dazn"),
    )

    /** Dígito após a marca (premiere5 → 5). */
    private fun digit(k: String, brand: String): Int? =
        Regex("^$brand(\\d)$").find(k)?.groupValues?.get(1)?.toIntOrNull()

    /** Ordem de preferência das marcas nos candidatos de EPG. */
    private val brandOrder = listOf(
        "sportv", "espn", "premiere", "disney", "tnt", "max", "dazn", "globo", "band", "sbt",
        "record", "caze", "combate", "nsports", "fox", "paramount", "prime", "bein", "eleven",
        "sporttv", "canal"
    )
    /**
     * The first matching prefix in brandOrder decides the rank.
     */
    private fun brandRank(k: String): Int = brandOrder.indexOfFirst { k.startsWith(it) }

    /** Canais padrão de uma liga. */
    fun leagueDefaults(leagueCode: String): List<GChannel> =
        if (leagueCode == "por.1") listOf(GChannel("Sport TV", null, "tv")) else emptyList()

    /** Canais da lista que podem transmitir o jogo, para o guia confirmar pelo programa
     *  real (teamInTitle): marcas da liga primeiro, depois a ordem geral das marcas. */
    fun epgCandidates(playlist: List<TvChannel>, leagueCode: String = ""): List<TvChannel> {
        val brands = leagueBrands[leagueCode] ?: emptyList()
        val seen = HashSet<String>()
        fun rank(k: String): Int {
            val leagueRank = brands.indexOfFirst { b -> k.startsWith(b) }
            // A league brand ranks from -100 upward, so it always sorts before every general brand
            // (0 and up); -1 means no known brand prefix.
            return if (leagueRank >= 0) leagueRank - 100 else brandRank(k)
        }
        return playlist
            .filter { rank(key(it.name)) != -1 && seen.add(key(it.name)) }
            .sortedBy { rank(key(it.name)) }
            .take(COMPACT_EPG_CANDIDATES)
    }

    /** "Atlético-MG"/"Vasco da Gama" viram "atleticomg"/"vascodagama". */
    private fun squash(s: String) = fold(s).replace(Regex("[^a-z0-9]"), "")

    /** Partículas de nome de clube (FC, SC...) ignoradas ao casar palavras. */
    private val particles = setOf("fc", "ac", "sc", "cf", "ec", "cd", "as", "us", "ss", "rc", "cs", "ud", "sd", "fk", "sk", "if", "bk", "sv")

    private fun hasWord(text: String, word: String) =
        Regex("(?<![a-z0-9])${Regex.escape(word)}(?![a-z0-9])").containsMatchIn(text)

    /**
     * O nome do time aparece no título do programa? Aceita o nome inteiro colado (4+ letras);
     * senão casa por palavras inteiras: siglas curtas têm de aparecer todas; com uma palavra
     * forte, ela tem de aparecer; com várias, a última tem de ter 8+ letras e aparecer.
     */
    internal fun teamInTitle(title: String, team: String): Boolean {
        val compact = squash(team)
        // Example: "Atlético-MG" squashes to "atleticomg", found in "flamengoxatleticomg".
        if (compact.length >= 4 && squash(title).contains(compact)) return true
        val t = fold(title)
        val words = fold(team).split(Regex("[^a-z0-9]+")).filter { it.length > 0 && it !in particles }
        val strong = words.filter { it.length >= 4 }
        // Three-letter words are neither strong nor weak and are ignored.
        val weak = words.filter { it.length <= 2 }
        // Siglas de até 2 letras (MG, BA) têm de aparecer como palavra inteira no título.
        if (weak.any { !hasWord(t, it) }) return false
        return when {
            strong.size == 1 -> hasWord(t, strong[0])
            // With several strong words, only the last counts. Example: "Vasco da Gama" gives "da"
            // (weak) and "vasco", "gama"; "gama" has 4 letters, so this fails unless the whole
            // squashed name matched earlier.
            strong.size > 1 -> strong.last().length >= 8 && hasWord(t, strong.last())
            else -> false
        }
    }

    /** Teto de candidatos consultados no guia. */
    private const val COMPACT_EPG_CANDIDATES = 160

    /** Mantém os candidatos cujo guia tem, de 20 min antes a 90 min depois do início, um
     *  programa que não é VT/reprise e traz os dois times no título. É HEURÍSTICA:
     *  um programa sobre o jogo não prova transmissão. */
    fun confirmByGuide(
        home: String, away: String, start: Long, candidates: List<TvChannel>,
        programs: (String) -> List<Prog>
    ): List<TvChannel> = candidates.filter { ch ->
        programs(ch.id).any { p ->
            p.end > start - 20 * 60_000 &&
                p.start < start + 90 * 60_000 &&
                !replay.containsMatchIn(fold(p.title)) &&
                teamInTitle(p.title, home) && teamInTitle(p.title, away)
        }
    }

    /** Títulos de VT/reprise/compacto não contam como o jogo ao vivo. */
    private val replay = Regex(
        "^(vt|reprise|replay|compacto|melhores momentos|gols|resumo)\\b|" +
        "\\b(vt|reprise|replay|compacto|melhores momentos)\\b *[-:]"
    )

    /**
     * Canais da tua lista para as referências de canal de uma partida, casados pelo nome
     * normalizado. Teto baixo: no máximo 12 canais.
     */
    fun resolve(refs: List<GChannel>, playlist: List<TvChannel>): List<TvChannel> {
        if (refs.isEmpty() || playlist.isEmpty()) return emptyList()
        val index = index(playlist) // nomes de canal repetem, 1ª ocorrência vence
        val out = LinkedHashMap<String, TvChannel>()
        // Dedup is by id across all refs; the first insertion fixes the position.
        fun add(k: String) { index[k]?.let { out.putIfAbsent(it.id, it) } }
        // A key must be the prefix plus exactly one digit; matches are added in sorted order.
        fun addAll(pattern: Regex) { index.keys.filter { pattern.matches(it) }.sorted().forEach { add(it) } }

        for (ch in refs) {
            val k = key(ch.name)
            when {
                k.startsWith("premiere") -> {
                    // Dígito do nome; sem ele, o número do canal (631..638 → Premiere 1..8).
                    val n = digit(k, "premiere")
                        ?: ch.number?.takeIf { it in 631..638 }?.minus(630)
                    if (n != null && "premiere$n" in index) add("premiere$n")
                    else addAll(Regex("premiere\\d"))
                }
                k.startsWith("espn") -> {
                    val n = digit(k, "espn")
                        ?: if (k == "espn") ch.number?.takeIf { it in 595..600 }?.minus(594) else null
                    // ESPN 1 is indexed as plain "espn", not "espn1".
                    val target = n?.let { if (it == 1) "espn" else "espn$it" }
                    if (target != null && target in index) add(target)
                    else { add("espn"); addAll(Regex("espn\\d")) }
                }
                k.startsWith("sportv") -> {
                    val n = digit(k, "sportv")
                        ?: ch.number?.takeIf { it in 439..441 }?.minus(438)
                    val target = n?.let { if (it == 1) "sportv" else "sportv$it" }
                    if (target != null && target in index) add(target)
                    else { add("sportv"); addAll(Regex("sportv\\d")) }
                }
                // Only the regional feeds listed here are added, not the bare "globo" key.
                k == "globo" -> listOf("globosp", "globorj", "globominas", "globobrasilia",
                    "globonordeste").forEach(::add)
                // Todos os Sport TV da lista, em ordem.
                k.startsWith("sporttv") -> index.keys.filter { it.startsWith("sporttv") }.sorted().forEach(::add)
                k.startsWith("disney") -> addAll(Regex("disney\\d"))
                k.startsWith("paramount") -> addAll(Regex("paramount\\d"))
                k.contains("caze") -> index.keys.filter { it.contains("caze") }.sorted().forEach(::add)
                else -> {
                    // The exact key comes first, then up to 3 longer keys with the same prefix,
                    // shortest first.
                    add(k)
                    // Variantes com sufixo depois da ref exata: as mais curtas primeiro, no máximo 3.
                    index.keys.filter { it.startsWith(k) && it != k }
                        .sortedBy(String::length).take(3).forEach(::add)
                }
            }
        }
        // The cap applies after dedup, so 12 distinct channels at most.
        return out.values.take(12) // canais distintos por id
    }
}
