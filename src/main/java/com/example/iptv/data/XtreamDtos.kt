/*
 * Decoding targets for the player API's JSON answers, each class mirroring one JSON object so that
 * a response decodes straight into it. Some classes nest others: an AuthResponseDto holds the user
 * and server blocks of the login answer, an EpisodeDto holds its EpisodeInfoDto, and an
 * EpgResponseDto holds its list of EpgListingDto rows. @SerialName maps the API's snake_case keys
 * onto camelCase properties. The classes hold no logic, so each field becomes a domain value
 * wherever it is read.
 */
package com.example.iptv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/*
 * Wire shapes of the Xtream Codes player API. Every field is nullable with a default, so absent
 * keys decode; fields that panels send as a number or as a string stay JsonElement and are read
 * through the helpers in XtreamJson.kt.
 */

@Serializable
data class AuthResponseDto(
    @SerialName("user_info") val userInfo: UserInfoDto? = null,
    @SerialName("server_info") val serverInfo: ServerInfoDto? = null,
)

/**
 * allowedFormats is not nullable, so an absent key yields the empty list; under a Json with
 * coerceInputValues, as defaultClient builds, a JSON null there also gives the empty list.
 */
@Serializable
data class UserInfoDto(
    val username: String? = null,
    val message: String? = null,
    val auth: JsonElement? = null,
    val status: String? = null,
    @SerialName("exp_date") val expDate: JsonElement? = null,
    @SerialName("is_trial") val isTrial: JsonElement? = null,
    @SerialName("active_cons") val activeCons: JsonElement? = null,
    @SerialName("created_at") val createdAt: JsonElement? = null,
    @SerialName("max_connections") val maxConnections: JsonElement? = null,
    @SerialName("allowed_output_formats") val allowedFormats: List<String> = emptyList(),
)

/**
 * category_id and parent_id stay JsonElement, so an id sent as 5 or as "5" reads the same through
 * asIntOrNull.
 */
@Serializable
data class CategoryDto(
    @SerialName("category_id") val categoryId: JsonElement? = null,
    @SerialName("category_name") val categoryName: String? = null,
    @SerialName("parent_id") val parentId: JsonElement? = null,
)

/**
 * is_adult is a flag: asBoolFromInt reads 1 or "1" as true and a missing value as false.
 */
@Serializable
data class LiveStreamDto(
    val num: JsonElement? = null,
    val name: String? = null,
    @SerialName("stream_id") val streamId: JsonElement? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    @SerialName("category_id") val categoryId: JsonElement? = null,
    @SerialName("is_adult") val isAdult: JsonElement? = null,
    val added: JsonElement? = null,
)

/**
 * rating and rating_5based are kept as separate fields; nothing here converts one into the other.
 */
@Serializable
data class VodStreamDto(
    val name: String? = null,
    @SerialName("stream_id") val streamId: JsonElement? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    val rating: JsonElement? = null,
    @SerialName("rating_5based") val rating5: JsonElement? = null,
    @SerialName("category_id") val categoryId: JsonElement? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val added: JsonElement? = null,
)

/** A series row of get_series, and the info block of get_series_info. */
@Serializable
data class SeriesDto(
    @SerialName("series_id") val seriesId: JsonElement? = null,
    val name: String? = null,
    val cover: String? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
    val plot: String? = null,
    val description: JsonElement? = null,
    val rating: JsonElement? = null,
    @SerialName("rating_5based") val rating5: JsonElement? = null,
    @SerialName("category_id") val categoryId: JsonElement? = null,
    val genre: String? = null,
    val cast: String? = null,
    val actors: JsonElement? = null,
    val director: String? = null,
    val releaseDate: String? = null,
    @SerialName("release_date") val releaseDateAlt: String? = null,
    @SerialName("last_modified") val lastModified: JsonElement? = null,
)

/**
 * season_number may arrive as a number or as text; asIntOrNull gives null for text that is no
 * number, such as "S1".
 */
@Serializable
data class SeasonDto(
    @SerialName("season_number") val seasonNumber: JsonElement? = null,
    val name: String? = null,
)

/**
 * id is declared String, unlike the JsonElement ids of the stream rows; season is a JsonElement
 * and can be read with asIntOrNull.
 */
@Serializable
data class EpisodeDto(
    val id: String? = null,
    @SerialName("episode_num") val episodeNum: JsonElement? = null,
    val title: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val info: EpisodeInfoDto? = null,
    val season: JsonElement? = null,
)

/**
 * duration is text, while duration_secs stays JsonElement, so asLongOrNull or asIntOrNull gives a
 * number whether the panel sends it quoted or not.
 */
@Serializable
data class EpisodeInfoDto(
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("cover_big") val coverBig: String? = null,
    val plot: String? = null,
    val duration: String? = null,
    @SerialName("duration_secs") val durationSecs: JsonElement? = null,
    val rating: JsonElement? = null,
)

/**
 * Only container_extension is kept; the object's other keys are dropped when decoding ignores
 * unknown keys.
 */
@Serializable
data class VodMovieDataDto(
    @SerialName("container_extension") val containerExtension: String? = null,
)

/**
 * An answer without epg_listings decodes to an empty list.
 */
@Serializable
data class EpgResponseDto(
    @SerialName("epg_listings") val listings: List<EpgListingDto> = emptyList(),
)

/**
 * start_timestamp and stop_timestamp, sent as a number or as a numeric string, can be read with
 * asLongOrNull; now_playing and has_archive can be read with asBoolFromInt, where 1 or "1" is
 * true.
 */
@Serializable
data class EpgListingDto(
    val id: String? = null,
    @SerialName("epg_id") val epgId: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerialName("start_timestamp") val startTimestamp: JsonElement? = null,
    @SerialName("stop_timestamp") val stopTimestamp: JsonElement? = null,
    @SerialName("now_playing") val nowPlaying: JsonElement? = null,
    @SerialName("has_archive") val hasArchive: JsonElement? = null,
)
