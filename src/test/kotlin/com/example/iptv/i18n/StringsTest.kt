package com.example.iptv.i18n

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.data.M3uErrorKind
import com.example.iptv.data.M3uException
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class StringsTest {
    @Test
    fun currentLanguageTextFillsArgumentsAndPicksThePluralForm() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalLanguage provides Language.EN) {
                Text(tr("s_update_versions", "1.0.35", "1.1.0"))
                Text(trPlural("p_channels", 1))
                Text(trPlural("p_channels", 7))
            }
        }
        onNodeWithText("Installed 1.0.35 · required 1.1.0").assertExists()
        onNodeWithText("1 channel").assertExists()
        onNodeWithText("7 channels").assertExists()
    }

    @Test
    fun everyKeyTheCodeLooksUpIsInTheEnglishCatalog() {
        val src = File("src/main/java")
        val literal = Regex("""\b(?:tr|trPlural)\((?:key = )?"([a-z0-9_]+)"|translate\([^,()]+, *"([a-z0-9_]+)"""")
        val keys = src.walk().filter { it.extension == "kt" }
            .flatMap { f -> literal.findAll(f.readText()).map { it.groupValues[1].ifEmpty { it.groupValues[2] } } }
            .toSet() + M3uErrorKind.entries.map { it.stringKey }
        assertTrue(keys.size > 250, "scan found ${keys.size} keys")
        val en = catalogFor(Language.EN)
        val unknown = keys.filter { it !in en && pluralFormsFor(it, Language.EN).isEmpty() }.sorted()
        assertEquals(emptyList(), unknown)
    }

    @Test
    fun failuresMapToTheirCopyInBranchOrder() {
        val en = Language.EN
        assertEquals(translate(en, "err_m3u_not_found"), friendlyError(en, M3uException(M3uErrorKind.NotFound, 404)))
        // "socket timed out" is a timeout before it is a network failure.
        assertEquals(translate(en, "err_timeout"), friendlyError(en, RuntimeException("Socket timed out")))
        assertEquals(translate(en, "err_generic"), friendlyError(en, null))
        // An unknown key falls back to the key itself.
        assertEquals("no_such_key", translate(Language.FR, "no_such_key"))
    }
}
