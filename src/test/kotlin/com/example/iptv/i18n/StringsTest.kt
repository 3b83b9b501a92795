/*
 * Tests the translation layer: `tr` and `trPlural` in a composition under LocalLanguage, a scan of
 * the source tree proving every looked-up key exists in the English catalog, language switching
 * with its layout direction, and the rule that every other catalog matches English keys,
 * placeholders and plural categories. The last test checks how failures map to their messages.
 * Some tests run Compose UI, while others read catalogs and source files directly.
 */
package com.example.iptv.i18n

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.LayoutDirection
import com.example.iptv.data.M3uErrorKind
import com.example.iptv.data.M3uException
import com.example.iptv.ui.components.CopyableValueField
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class StringsTest {
    @Test
    fun currentLanguageTextFillsArgumentsAndPicksThePluralForm() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalLanguage provides Language.EN) {
                // Arguments fill the template's placeholders in order.
                Text(tr("s_update_versions", "1.0.35", "1.1.0"))
                // A count of 1 picks the singular form and 7 picks the plural one.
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
        // The path is relative, so the test must run from the module root.
        val src = File("src/main/java")
        // Group 1 captures a literal key passed to tr or trPlural, with or without "key =". Group
        // 2 captures the key passed to translate(lang, "key"). Keys built at run time are not
        // found.
        val literal = Regex("""\b(?:tr|trPlural)\((?:key = )?"([a-z0-9_]+)"|translate\([^,()]+, *"([a-z0-9_]+)"""")
        val keys = src.walk().filter { it.extension == "kt" }
            .flatMap { f -> literal.findAll(f.readText()).map { it.groupValues[1].ifEmpty { it.groupValues[2] } } }
            .toSet() + M3uErrorKind.entries.map { it.stringKey }
        // If the scan found almost nothing, for example from a wrong working directory, the final
        // check would pass with no keys, so a minimum count is required.
        assertTrue(keys.size > 250, "scan found ${keys.size} keys")
        val en = catalogFor(Language.EN)
        // A key counts as known if it is a plain catalog entry or has English plural forms.
        val unknown = keys.filter { it !in en && pluralFormsFor(it, Language.EN).isEmpty() }.sorted()
        assertEquals(emptyList(), unknown)
    }

    @Test
    fun switchingLanguageShowsItsTextAndArabicRunsRightToLeft() = runComposeUiTest {
        // `lang` is Compose state, so each assignment recomposes with the new language and
        // direction.
        var lang by mutableStateOf(Language.EN)
        setContent {
            CompositionLocalProvider(
                LocalLanguage provides lang,
                LocalLayoutDirection provides (if (lang.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr),
            ) {
                CopyableValueField(tr("s_activation_device_id_label"), "A1B2C3")
            }
        }
        listOf(Language.AR to "نسخ", Language.FR to "Copier", Language.DE to "Kopieren").forEach { (l, copy) ->
            lang = l
            waitForIdle()
            // The value is the row's first child: at the left in French and German, at the right in Arabic.
            val valueLeft = onNodeWithText("A1B2C3").getBoundsInRoot().left
            // In a right-to-left layout the value sits to the right of the copy label, so
            // `valueLeft` is greater exactly when the language is rtl.
            assertEquals(l.rtl, valueLeft > onNodeWithText(copy).getBoundsInRoot().left, l.code)
        }
    }

    @Test
    fun everyCatalogHoldsEveryEnglishKeyWithItsArgumentsAndPluralForms() {
        // `args` returns the set of placeholders such as {0} and {1} found in a string.
        val args = { s: String -> Regex("""\{\d+}""").findAll(s).map { it.value }.toSet() }
        val en = catalogFor(Language.EN)
        // Plural keys are read from the "plurals" object of en.json on the classpath.
        val plurals = Json.parseToJsonElement(javaClass.getResource("/i18n/en.json")!!.readText())
            .jsonObject.getValue("plurals").jsonObject.keys
        assertTrue(plurals.isNotEmpty())
        for (lang in Language.entries - Language.EN) {
            val cat = catalogFor(lang)
            assertEquals(emptySet(), en.keys - cat.keys, lang.code)
            en.forEach { (k, v) -> assertEquals(args(v), args(cat.getValue(k)), "${lang.code} $k") }
            // Sampling counts 0 to 200 gives the plural categories the language uses, and each
            // plural key must define exactly those categories.
            val categories = (0..200).map { pluralCategory(lang, it) }.toSet()
            plurals.forEach { k ->
                val forms = pluralFormsFor(k, lang)
                assertEquals(categories, forms.keys, "${lang.code} $k")
                // The placeholders of the English "other" form are the reference for every form in
                // every language.
                val enArgs = args(pluralFormsFor(k, Language.EN).getValue("other"))
                forms.forEach { (c, f) -> assertEquals(enArgs, args(f), "${lang.code} $k $c") }
            }
        }
    }

    @Test
    fun failuresMapToTheirCopyInBranchOrder() {
        val en = Language.EN
        assertEquals(translate(en, "err_m3u_not_found"), friendlyError(en, M3uException(M3uErrorKind.NotFound, 404)))
        // "socket timed out" is a timeout before it is a network failure.
        assertEquals(translate(en, "err_timeout"), friendlyError(en, RuntimeException("Socket timed out")))
        // A null failure maps to the generic message.
        assertEquals(translate(en, "err_generic"), friendlyError(en, null))
        // An unknown key falls back to the key itself.
        assertEquals("no_such_key", translate(Language.FR, "no_such_key"))
    }
}
