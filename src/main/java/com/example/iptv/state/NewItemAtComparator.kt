package com.example.iptv.state

/** Newest first by `at`. */
internal val newItemAtComparator = Comparator<AppState.NewItem> { a, b ->
    compareValues(b.at, a.at)
}
