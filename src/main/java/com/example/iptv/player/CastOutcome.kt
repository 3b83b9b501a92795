package com.example.iptv.player

/**
 * What a cast attempt did, as seen from the caller.
 */
enum class CastOutcome {
    /** The OS device/mirror picker was shown. */
    MirrorPicker,
    /** Playback was handed to an external app or device. */
    ExternalApp,
    /** Nothing was launched (unsupported, mirror-only, or the handoff failed). */
    None,
}
