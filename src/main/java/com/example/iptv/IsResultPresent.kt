package com.example.iptv

// True once an open result has been reported, whatever its value.
fun isResultPresent(opened: Boolean?): Boolean = opened != null
