package com.example.iptv

// A do-nothing `() -> Unit` callback.
internal object NoOpAction : () -> Unit { override fun invoke() {} }
