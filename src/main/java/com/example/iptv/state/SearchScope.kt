package com.example.iptv.state

/**
 * Which catalogs a search covers.
 */
enum class SearchScope { All, Live, Movies, Series }
