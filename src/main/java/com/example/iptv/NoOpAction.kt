package com.example.iptv

// A do-nothing `() -> Unit` callback.
private object NoOpAction : () -> Unit { override fun invoke() {} }
