/*
 * Lists supported languages with their code, native label and right-to-left flag.
 */
package com.example.iptv.i18n

enum class Language(val code: String, val label: String, val rtl: Boolean) {
    EN("en", "English", false),
    AR("ar", "العربية", true),
    FR("fr", "Français", false),
    DE("de", "Deutsch", false);

    companion object {
        /**
         * Null or unmatched codes fall back to EN.
         */
        fun fromCode(code: String?): Language =
            entries.firstOrNull { it.code == code } ?: EN
    }
}
