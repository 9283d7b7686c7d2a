package br.com.elbefen.aurora

import org.json.JSONArray

/**
 * Detector do fim do episodio (creditos finais).
 * Toda a interacao com o mundo externo (estado do player, leitura de quadros,
 * preferencias, avisos) e injetada por lambdas.
 *
 * Sinais combinados por tick, so dentro da janela final:
 *  1. Tempo (25) + aprendizado (35): so contam perto do fim; o aprendizado
 *     usa a mediana dos restantes gravados para a serie.
 *  2. Area escura do quadro: rampa de ate 10 pontos.
 *  3. Texto: pixels claros de baixa saturacao com vizinho escuro, em pelo
 *     menos duas faixas horizontais (14 pontos; mais 16 se o quadro tambem
 *     for quase todo preto).
 *  4. Rolagem dos creditos: deslocamento vertical do perfil de linhas vs. o
 *     quadro anterior; confirmada por pelo menos 3 deslocamentos positivos no
 *     historico recente, variacao <=3 px (14 pontos).
 *  5. Corte: mudanca brusca de luz com o quadro atual quase todo escuro -
 *     bonus temporario de 4 pontos que dura 20 ticks.
 *
 * Disparo: pontuacao >= LIMITE por SUSTENTAR_S ticks consecutivos; reserva
 * quando faltam RESERVA_S segundos ou menos.
 */
class DeteccaoFim(
    private val obterEstado: () -> Estado?,
    private val lerQuadro: (() -> Any?)?,
    private val chaveSerie: String,
    private val ler: (String) -> String?,
    private val gravar: (String, String) -> Unit,
    private val aoDetectar: (motivo: String, segundos: Int, restante: Double) -> Unit,
    private val aoReiniciar: () -> Unit,
    private val aoTeste: ((String) -> Unit)? = null,
) {

    companion object {
        // Chave de modo teste.
        const val MODO_TESTE: Boolean = false

        const val LARGURA = 160
        const val ALTURA = 90

        /** Retornado por lerQuadro quando nao ha imagem neste tick, sem desativar a leitura da tela. */
        val SEM_IMAGEM = Any()

        private const val SUSTENTAR_S = 4            // ticks seguidos acima do limiar
        private const val RESERVA_S = 30.0           // tempo fixo sem deteccao bem-sucedida
        private const val JANELA_PERCENTUAL = 0.15
        private const val JANELA_MINIMA_S = 600.0
        private const val MINIMO_PERCENTUAL = 0.85
        private const val RAMPA_TEMPO_ATE = 0.92     // d2 sobe ate aqui
        private const val LIMITE = 60
        private const val PESO_TEMPO = 25.0
        private const val PESO_APRENDIDO = 35.0
        // Segundos de contagem informados ao disparar por tela ou tempo.
        private const val CONTAGEM_TELA_S = 15
        private const val QUADROS_PRETOS_PARA_DESISTIR = 15
        private val CAPITULO_CREDITOS =
            Regex("cr[eé]ditos?|credits?|ending|encerramento", RegexOption.IGNORE_CASE)

        fun mediana(lista: List<Int>): Double {
            if (lista.isEmpty()) return 0.0
            val ordenada = lista.sorted()
            val n = ordenada.size
            // For an even count this averages the two middle values: [60,80,90,100] gives 85.
            return if (n % 2 == 1) ordenada[n / 2].toDouble()
                   else (ordenada[n / 2 - 1] + ordenada[n / 2]) / 2.0
        }

        private fun limitar(valor: Double, minimo: Double, maximo: Double): Double =
            if (valor < minimo) minimo else if (valor > maximo) maximo else valor
    }

    /** Estado do player. */
    class Estado(val posicao: Double, val duracao: Double, val pausado: Boolean,
                 val buscando: Boolean, val carregando: Boolean)

    /** Quadro de baixa resolucao (ARGB). */
    class Quadro(val pixels: IntArray, val largura: Int, val altura: Int)

    private class Analise(val luz: IntArray, val perfil: IntArray, val maximo: Int,
                          val escuro: Double, val preto: Double, val texto: Double,
                          val deslocamento: Int, val corte: Boolean)

    /**
     * An empty series key turns learning off completely, both reading and recording.
     */
    private val chave = if (chaveSerie.isEmpty()) "" else "aurora_fim_${chaveSerie}"

    private var sequencia = 0
    private var restanteInicioSequencia = 0.0
    private var disparado = false
    private var dispensado = false
    private var pontoDetectado = 0.0
    private var ultimaPosicao = -1.0
    private var anterior: Analise? = null
    private var historicoRolagem = listOf<Int>()
    private var quadrosPretos = 0
    private var bonusCorte = 0
    private var telaIndisponivel = false
    private var confiancaTela = 0

    private fun aprendido(): List<Int> {
        if (chave.isEmpty()) return emptyList()
        return try {
            // Missing or unreadable JSON yields an empty list, and non-positive entries are
            // dropped.
            val arr = JSONArray(ler(chave) ?: "[]")
            (0 until arr.length()).map { arr.getInt(it) }.filter { it > 0 }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun registrar(restante: Double) {
        if (chave.isEmpty()) return
        // Only values from 15 to 900 s are recorded, and only the last 5 are kept.
        if (restante < 15 || restante > 900) return
        val lista = aprendido().toMutableList()
        lista.add(Math.round(restante).toInt())
        while (lista.size > 5) lista.removeAt(0)
        gravar(chave, JSONArray(lista).toString())
    }

    private fun reiniciarParaNovoEpisodio() {
        disparado = false
        dispensado = false
        pontoDetectado = 0.0
        sequencia = 0
        bonusCorte = 0
        anterior = null
        historicoRolagem = emptyList()
    }

    /** Marca a deteccao atual como dispensada. */
    fun dispensar() {
        dispensado = true
    }

    // ---------------------------------------------------------------------------------
    // Analise de frame
    // ---------------------------------------------------------------------------------

    private fun analisar(q: Quadro, ant: Analise?): Analise {
        val w = q.largura
        val h = q.altura
        val total = w * h
        val luz = IntArray(total)
        val candidatos = BooleanArray(total)
        var maximo = 0
        var preto = 0
        var escuro = 0
        var ncand = 0

        for (i in 0 until total) {
            val argb = q.pixels[i]
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            // Integer luma with weights 0.299/0.587/0.114, always in 0..255.
            val y = (299 * r + 587 * g + 114 * b) / 1000
            val mx = maxOf(r, g, b)
            val mn = minOf(r, g, b)
            val sat = mx - mn
            luz[i] = y
            if (y > maximo) maximo = y
            if (y < 14) preto++
            if (y < 45) escuro++
            else if (y > 180 && sat < 50) {          // pixel claro e pouco saturado
                candidatos[i] = true
                ncand++
            }
        }

        // Perfil de texto: candidatos por linha; bordas: vizinho escuro no eixo x.
        val perfil = IntArray(h)
        var faixas = 0
        var naFaixa = false
        var bordas = 0
        for (y in 0 until h) {
            var c = 0
            for (x in 0 until w) {
                val i = y * w + x
                if (!candidatos[i]) continue
                c++
                val viz = if (x > 0) luz[i - 1] else 255
                val viz2 = if (x < w - 1) luz[i + 1] else 255
                if (viz < 90 || viz2 < 90) bordas++
            }
            perfil[y] = c
            // A row that is more than 60% bright (over 96 of 160 pixels) is treated as a flat
            // area, not text.
            val comTexto = c >= 3 && c <= w * 0.6
            if (comTexto && !naFaixa) { faixas++; naFaixa = true }
            else if (!comTexto) naFaixa = false
        }

        val areaTotal = total.toDouble()
        val fracEscuro = escuro / areaTotal
        val fracCand = ncand / areaTotal
        var texto = 0.0
        // At least 40% of the candidates must touch a dark neighbour, as lettering does.
        val bordaForte = ncand > 0 && bordas / ncand.toDouble() >= 0.4
        // On a 160x90 frame the candidate count must be roughly 43 to 1728 pixels, with at least 2
        // separate bands of rows.
        if (fracCand in 0.003..0.12 && bordaForte && faixas >= 2) {
            texto = limitar(faixas / 5.0, 0.0, 1.0)
        }

        var deslocamento = 0
        var corte = false
        if (ant != null) {
            fun correlacao(varrer: Boolean): Double {
                if (varrer) {
                    var melhor = Double.MAX_VALUE
                    var melhorD = 0
                    for (dd in 1..20) {
                        val n = h - dd
                        var dif = 0.0
                        var amostras = 0
                        // Row y of this frame is matched against row y+dd of the previous one, so
                        // a positive shift means the content moved up by dd rows.
                        for (y in 0 until n) { dif += Math.abs(perfil[y] - ant.perfil[y + dd]); amostras++ }
                        // Scales each sum to the full height so that shifts with fewer rows
                        // compared stay comparable: dd=20 with h=90 sums 70 rows, then multiplies
                        // by 90/70.
                        val media = dif * h / maxOf(1, amostras)
                        if (media < melhor) { melhor = media; melhorD = dd }
                    }
                    deslocamento = melhorD
                    return melhor
                }
                var dif = 0.0
                for (y in 0 until h) { dif += Math.abs(perfil[y] - ant.perfil[y]) }
                return dif
            }
            // correlacao(true) writes deslocamento as a side effect, so it must run before the
            // check below reads it; the unshifted sum is computed first because it does not touch
            // deslocamento.
            val semDeslocar = correlacao(false)
            val comDeslocar = correlacao(true)
            // So aceita o deslocamento se ele explica bem melhor o perfil do que o quadro parado.
            if (deslocamento <= 0 || perfil.sum() < 20 || semDeslocar <= 0 || comDeslocar >= semDeslocar * 0.6) {
                deslocamento = 0
            }
            var difMedia = 0.0
            var amostras = 0
            for (i in 0 until total step 3) { difMedia += Math.abs(luz[i] - ant.luz[i]); amostras++ }
            difMedia /= amostras
            // mudanca brusca de luz com o quadro atual quase todo escuro
            if (difMedia >= 45 && fracEscuro >= 0.7) corte = true
        }
        return Analise(luz, perfil, maximo, fracEscuro, preto / areaTotal, texto, deslocamento, corte)
    }

    // ---------------------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------------------

    /** Um ciclo: ler o estado, analisar o frame e decidir se apresenta. */
    fun tick() {
        val st = obterEstado()
        if (st == null || st.duracao <= 0) return
        val duracao = st.duracao
        val posicao = st.posicao
        val restante = duracao - posicao

        // Voltou para antes do ponto detectado: reinicia a deteccao.
        if (disparado && posicao < pontoDetectado - 2) {
            // Captured before the reset, because the reset clears dispensado.
            val mostrarReabertura = !dispensado
            reiniciarParaNovoEpisodio()
            if (mostrarReabertura) aoReiniciar()
        }

        // Salto de posicao entre ticks: trata como parado e descarta o frame
        // anterior, que nao seria consecutivo ao atual.
        val posicaoAnteriorTick = ultimaPosicao
        // A jump of more than 3 s between ticks means the frames are not consecutive.
        val saiuDaPosicaoAnterior = posicaoAnteriorTick >= 0 && Math.abs(posicao - posicaoAnteriorTick) > 3.0
        ultimaPosicao = posicao

        val ativo = !st.pausado && !st.buscando && !st.carregando && !saiuDaPosicaoAnterior
        if (!ativo) {
            sequencia = 0
            anterior = null
            historicoRolagem = emptyList() // sem frames consecutivos, sem correspondencia de linhas
            publicar("parado", restante, 0, 0.0, 0.0, 0.0, 0, 0, 0, 0)
            return
        }

        if (disparado) {
            val estado = if (dispensado) "dispensado" else "mostrando"
            publicar(estado, restante, 0, 0.0, 0.0, 0.0, 0, 0, 0, 0)
            return
        }

        // The window is at least 600 s, so for anything shorter than 4000 s (where 15% equals 600
        // s) the fixed 600 s applies.
        val dentroJanela = restante <= maxOf(JANELA_PERCENTUAL * duracao, JANELA_MINIMA_S)
        val perto = posicao >= duracao * MINIMO_PERCENTUAL

        // Sinais de tela so dentro da janela final.
        var d4 = 0.0
        var escuro = 0.0
        var texto = false
        var rolagem = false
        var corte = false
        var preto = false
        var temTela = false

        val leitor = lerQuadro
        if (dentroJanela && !telaIndisponivel && leitor != null) {
            var quadro: Any? = null
            try {
                quadro = leitor()
            } catch (e: Exception) {
            }
            when {
                quadro === SEM_IMAGEM -> {}
                // A null frame or an exception in the reader lands here; telaIndisponivel is never
                // cleared in this class, so screen reading stays off from then on.
                quadro !is Quadro -> telaIndisponivel = true
                else -> {
                    val analise = analisar(quadro, anterior)
                    if (analise.maximo < 4) quadrosPretos++ else quadrosPretos = 0
                    // 15 consecutive frames with every luma below 4 also switch screen reading
                    // off.
                    if (quadrosPretos >= QUADROS_PRETOS_PARA_DESISTIR) {
                        telaIndisponivel = true
                    } else {
                        temTela = true
                        historicoRolagem = historicoRolagem + analise.deslocamento
                        if (historicoRolagem.size > 5) historicoRolagem = historicoRolagem.drop(1)
                        val positivos = historicoRolagem.filter { it > 0 }
                        // Needs at least 3 positive shifts among the last 5, all within 3 px of
                        // each other: [4,5,0,6,5] gives [4,5,6,5], a spread of 2, so it counts as
                        // scrolling.
                        rolagem = positivos.size >= 3 && (positivos.maxOrNull()!! - positivos.minOrNull()!!) <= 3
                        if (analise.corte) bonusCorte = 20
                        // d4 sozinho NUNCA dispara: serve para acelerar a contagem
                        texto = analise.texto > 0
                        // Maps a dark fraction of 0.6 to 0 and 0.9 to 1: a value of 0.75 gives
                        // 0.5.
                        escuro = limitar((analise.escuro - 0.6) / 0.3, 0.0, 1.0)
                        corte = bonusCorte > 0
                        // Needs at least 92% of pixels with luma below 14.
                        preto = analise.preto >= RAMPA_TEMPO_ATE
                        val credito = if (texto) 14 else 0
                        val scroll = if (rolagem) 14 else 0
                        val bonus = if (corte) 4 else 0
                        val banda = if (preto && texto) 16 else 0
                        // The highest d4 is 10+14+14+4+16 = 58, which stays below LIMITE (60), so
                        // screen signals alone can never reach the threshold.
                        d4 = 10 * escuro + credito + scroll + bonus + banda
                        anterior = analise
                    }
                }
            }
        }
        // Runs after the bonus may have been set to 20, so it stays active for exactly 20 ticks,
        // including ticks with no frame read.
        if (bonusCorte > 0) bonusCorte--

        val d2 = if (perto) limitar((posicao / duracao - MINIMO_PERCENTUAL) / (RAMPA_TEMPO_ATE - MINIMO_PERCENTUAL), 0.0, 1.0) * PESO_TEMPO else 0.0
        val aprendidos = aprendido()
        val med = mediana(aprendidos)
        // Full 35 when restante <= median, zero at median+20 or more: with a median of 90 and
        // restante 100 this gives 0.5*35 = 17.5.
        val d3 = if (aprendidos.isNotEmpty() && dentroJanela && perto) limitar(1 - (restante - med) / 20, 0.0, 1.0) * PESO_APRENDIDO else 0.0
        val score = d2 + d3 + d4
        val scoreInt = Math.round(minOf(100.0, score)).toInt()

        if (perto && scoreInt >= LIMITE) {
            if (sequencia == 0) {
                // The remaining time at the start of the run is what gets learned, not the
                // remaining time when the detection fires.
                restanteInicioSequencia = restante
                confiancaTela = 0
            }
            sequencia++
            if (texto && escuro >= 0.5 && (rolagem || preto)) confiancaTela++
        } else {
            sequencia = 0
        }

        publicar(if (sequencia > 0) "acima do limite" else "analisando", restante, scoreInt,
            d2, d3, d4,
            if (temTela && escuro >= 0.5) 1 else 0,
            if (texto) 1 else 0,
            if (rolagem) 1 else 0,
            if (corte) 1 else 0)

        // Pontuacao sustentada: dispara pela tela se ela contribuiu, senao pelo tempo.
        if (sequencia >= SUSTENTAR_S) {
            val porTela = temTela && d4 > 0
            disparar(if (!porTela) "tempo" else "tela", CONTAGEM_TELA_S, restante,
                porTela && confiancaTela >= 3)
            return
        }

        // Garantia: 30 s antes do fim real, sem deteccao bem-sucedida, mostrar.
        if (perto && restante <= RESERVA_S && restante > 0) {
            // Rounds up so the countdown never undershoots (12.3 s gives 13) and is never shown as
            // 0.
            val restanteSegundo = Math.ceil(restante).toInt()
            disparar("reserva", maxOf(1, restanteSegundo), restante, false)
        }
    }

    private fun disparar(motivo: String, segundos: Int, restante: Double, registrarAprendizado: Boolean) {
        disparado = true
        dispensado = false
        // ultimaPosicao already holds the current tick's position.
        pontoDetectado = ultimaPosicao
        // If the run started with nothing remaining, the current remaining time is used instead.
        if (registrarAprendizado) registrar(if (restanteInicioSequencia > 0) restanteInicioSequencia else restante)
        aoDetectar(motivo, segundos, restante)
    }

    // ---------------------------------------------------------------------------------
    // Publicacao de teste
    // ---------------------------------------------------------------------------------

    private fun publicar(estado: String, restante: Double, score: Int,
                         d2: Double, d3: Double, d4: Double,
                         escuro: Int, texto: Int, rolagem: Int, corte: Int) {
        val teste = aoTeste ?: return
        val tela = when {
            telaIndisponivel -> "indisponível"
            lerQuadro != null -> "sim"
            else -> "não há"
        }
        val msg = "fim: $estado\n" +
                  "restante  ${Math.round(restante)} s\n" +
                  "pontuação $score  (tempo ${Math.round(d2)} + série ${Math.round(d3)} + tela ${Math.round(d4)})\n" +
                  "escuro $escuro  texto $texto  rolagem $rolagem  corte $corte\n" +
                  "sequência $sequencia/$SUSTENTAR_S  leitura da tela: $tela"
        teste(msg)
    }
}
