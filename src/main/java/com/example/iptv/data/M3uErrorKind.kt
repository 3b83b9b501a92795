/*
 * Lists the kinds of playlist failure, each paired with a message key; Timeout and Network use
 * generic keys without the m3u prefix.
 */
package com.example.iptv.data

enum class M3uErrorKind(val stringKey: String) {
    Auth("err_m3u_auth"),
    NotFound("err_m3u_not_found"),
    ServerError("err_m3u_server"),
    NotAPlaylist("err_m3u_not_playlist"),
    Empty("err_m3u_empty"),
    TooLarge("err_m3u_too_large"),
    BadUrl("err_m3u_bad_url"),
    Timeout("err_timeout"),
    Network("err_network"),
}
