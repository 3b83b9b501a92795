/*
 * Reads the raw bytes and URIs of files in the shared resources folder. Its nested empty objects
 * are the receivers for the drawable, string, array, plural and font extensions.
 */
package galraren.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(InternalResourceApi::class)
object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/galraren.shared.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String =
      getResourceUri("composeResources/galraren.shared.generated.resources/" + path)

  object drawable
  object string
  object array
  object plurals
  object font
}
