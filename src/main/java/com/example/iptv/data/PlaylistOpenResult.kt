package com.example.iptv.data

/**
 * Resultado da abertura de uma playlist.
 */
data class PlaylistOpenResult(
    val ok: Boolean,
    val name: String,
    val url: String,
    val locked: Boolean,
    val message: String,
    /** Categorias live ocultas (category_id) que a UI deve filtrar. */
    val hiddenLiveCategories: List<String> = emptyList(),
    /** URL do XMLTV para sincronização da grade (EPG). */
    val epgUrl: String = "",
    /** false quando o servidor não respondeu (falha de conexão), distinto de uma resposta
     *  do servidor que recusou ou não conseguiu carregar a playlist. */
    val reached: Boolean = true,
)
