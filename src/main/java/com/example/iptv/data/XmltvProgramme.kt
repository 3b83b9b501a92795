package com.example.iptv.data

/** One XMLTV programme entry of a channel. */
data class XmltvProgramme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String?,
)
