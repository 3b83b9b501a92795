package com.example.iptv.data

import java.io.IOException

/** Surfaces an HTTP error status that failed a download. */
class DownloadHttpException(
    /** The HTTP status code (e.g. 404, 500) that failed the download. */
    val code: Int,
) : IOException("HTTP $code")
