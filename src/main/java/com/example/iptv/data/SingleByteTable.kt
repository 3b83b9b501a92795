package com.example.iptv.data

/**
 * A single-byte language-script page: byte values 0x00..0x7F follow ASCII and
 * each of 0x80..0xFF maps to exactly one character. Language scripts such as
 * cp1256 (Arabic, Farsi, Urdu) are built from this shape.
 */
class SingleByteTable private constructor(private val high: IntArray) {

    /** Decodes [bytes] byte-for-byte into a string. */
    fun decode(bytes: ByteArray): String {
        // Capacity equals the byte count because every byte yields exactly one character, so the
        // result length always equals the input length.
        val out = StringBuilder(bytes.size)
        for (b in bytes) {
            // Masking undoes Kotlin's signed bytes: byte 0xC7 arrives as -57 and becomes 199,
            // which indexes high[71].
            val v = b.toInt() and 0xFF
            // The high half is indexed from zero, so byte 0x80 reads high[0] and 0xFF reads
            // high[127]; tables must hold exactly 128 entries.
            out.append(if (v < 0x80) v.toChar() else high[v - 0x80].toChar())
        }
        return out.toString()
    }

    /**
     * Each call to forName builds a new wrapper, but the arrays are shared; decode only reads
     * them, so sharing holds as long as nothing writes to them.
     */
    companion object {
        /** cp1256 (x-cp1256) code points for bytes 0x80..0xFF. */
        private val CP1256 = intArrayOf(
            0x20AC, 0x067E, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021,
            0x02C6, 0x2030, 0x0679, 0x2039, 0x0152, 0x0686, 0x0698, 0x0688,
            0x06AF, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
            0x06A9, 0x2122, 0x0691, 0x203A, 0x0153, 0x200C, 0x200D, 0x06BA,
            0x00A0, 0x060C, 0x00A2, 0x00A3, 0x00A4, 0x00A5, 0x00A6, 0x00A7,
            0x00A8, 0x00A9, 0x06BE, 0x00AB, 0x00AC, 0x00AD, 0x00AE, 0x00AF,
            0x00B0, 0x00B1, 0x00B2, 0x00B3, 0x00B4, 0x00B5, 0x00B6, 0x00B7,
            0x00B8, 0x00B9, 0x061B, 0x00BB, 0x00BC, 0x00BD, 0x00BE, 0x061F,
            0x06C1, 0x0621, 0x0622, 0x0623, 0x0624, 0x0625, 0x0626, 0x0627,
            0x0628, 0x0629, 0x062A, 0x062B, 0x062C, 0x062D, 0x062E, 0x062F,
            0x0630, 0x0631, 0x0632, 0x0633, 0x0634, 0x0635, 0x0636, 0x00D7,
            0x0637, 0x0638, 0x0639, 0x063A, 0x0640, 0x0641, 0x0642, 0x0643,
            0x00E0, 0x0644, 0x00E2, 0x0645, 0x0646, 0x0647, 0x0648, 0x00E7,
            0x00E8, 0x00E9, 0x00EA, 0x00EB, 0x0649, 0x064A, 0x00EE, 0x00EF,
            0x064B, 0x064C, 0x064D, 0x064E, 0x00F4, 0x064F, 0x0650, 0x00F7,
            0x0651, 0x00F9, 0x0652, 0x00FB, 0x00FC, 0x200E, 0x200F, 0x06D2,
        )

        /** Identity mapping for the Latin-1 0x80..0xFF range. */
        private val LATIN1 = IntArray(128) { 0x80 + it }

        /** cp1252 (windows-1252): its own punctuation and letters at 0x80..0x9F, Latin-1 above. */
        private val CP1252 = intArrayOf(
            0x20AC, 0x0081, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021,
            0x02C6, 0x2030, 0x0160, 0x2039, 0x0152, 0x008D, 0x017D, 0x008F,
            0x0090, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
            0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0x009D, 0x017E, 0x0178,
        ) + LATIN1.copyOfRange(32, 128)

        /** Returns the table for [name], or null when it is not a single-byte page. */
        fun forName(name: String?): SingleByteTable? = when (name?.lowercase()) {
            "x-cp1256", "cp1256", "windows-1256", "cp-1256" -> SingleByteTable(CP1256)
            "cp1252", "windows-1252" -> SingleByteTable(CP1252)
            // the remaining single-byte aliases share the identity Latin-1 upper half
            "iso-8859-1", "us-ascii", "latin1", "iso8859-1",
            "latin-1", "ascii" -> SingleByteTable(LATIN1)
            else -> null
        }
    }
}
