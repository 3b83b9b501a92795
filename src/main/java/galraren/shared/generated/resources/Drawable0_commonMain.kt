/*
 * Declares each drawable as a lazy extension property on Res.drawable that points at a file under
 * the shared resources folder. It also provides the collector that registers all three drawables
 * by name. Each property builds its DrawableResource only on first read.
 */
@file:OptIn(InternalResourceApi::class)

package galraren.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Each file path is joined to this prefix, which is the same prefix that Res uses in readBytes and
 * getUri.
 */
private const val MD: String = "composeResources/galraren.shared.generated.resources/"

/**
 * Keys must match the part of each resource id after "drawable:", as in app_icon_galraren.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_icon_galraren", Res.drawable.app_icon_galraren)
  map.put("app_icon_galraren_pro", Res.drawable.app_icon_galraren_pro)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}

@delegate:ResourceContentHash(-1533873384)
public val Res.drawable.app_icon_galraren: DrawableResource by lazy {
      DrawableResource("drawable:app_icon_galraren", setOf(
        ResourceItem(setOf(), "${MD}drawable/app_icon_galraren.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(585635764)
public val Res.drawable.app_icon_galraren_pro: DrawableResource by lazy {
      DrawableResource("drawable:app_icon_galraren_pro", setOf(
        ResourceItem(setOf(), "${MD}drawable/app_icon_galraren_pro.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(470159096)
public val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // The id and key use an underscore, but the file on disk is compose-multiplatform.xml, with
      // a hyphen.
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
      ))
    }
