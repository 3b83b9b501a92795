package com.example.iptv.data

/** Kinds of notification. */
enum class NotificationKind {
    /**
     * The set of notification kinds; the value names are all the shown code gives.
     */
    NewContent,
    WhatsNew,
    Reminder,
    Announcement,
}
