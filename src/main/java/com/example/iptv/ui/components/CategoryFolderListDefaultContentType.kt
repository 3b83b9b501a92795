package com.example.iptv.ui.components

/** Default content-type function — every row gets the same (null) content type. */
internal val CategoryFolderListDefaultContentType: (Any) -> Any? = { null }
