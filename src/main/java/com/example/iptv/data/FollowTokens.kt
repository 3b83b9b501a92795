package com.example.iptv.data

/**
 * Stable identity for a "follow" watch. The prefix tells which kind of
 * follow the token stands for:
 *  - `series:{id}`        → one series (episodes)
 *  - `sc:{categoryId}`    → a series category
 *  - `vc:{categoryId}`    → a VOD (movie) category
 */
object FollowTokens {
    /**
     * A category id holding ':' still round-trips, because categoryIdOf removes only the leading
     * prefix.
     */
    fun series(id: Int) = "series:$id"
    fun seriesCategory(categoryId: String) = "sc:$categoryId"
    fun vodCategory(categoryId: String) = "vc:$categoryId"

    /** `episode` for per-series, `series`/`movie` for category follows. */
    fun kind(token: String): String = when {
        // A "sc:" or "vc:" token never starts with "series:", so the checks can run in any order
        // and none shadows another.
        token.startsWith("series:") -> "episode"
        token.startsWith("sc:") -> "series"
        token.startsWith("vc:") -> "movie"
        else -> "unknown"
    }

    /** Series id for a `series:` token, else null. */
    fun seriesIdOf(token: String): Int? =
        if (token.startsWith("series:")) token.removePrefix("series:").toIntOrNull() else null

    /** The raw category id for an `sc:`/`vc:` token, else null. */
    fun categoryIdOf(token: String): String? = when {
        token.startsWith("sc:") -> token.removePrefix("sc:")
        token.startsWith("vc:") -> token.removePrefix("vc:")
        else -> null
    }
}
