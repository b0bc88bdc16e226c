/*
 * Gives one entry point to bundled resources. It resolves relative paths under this package's
 * resource folder and groups resource kinds under empty nested objects.
 */
package quadebex.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
* This object should be used to access application resources.
*/
public object Res {

  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray = org.jetbrains.compose.resources.readResourceBytes("composeResources/quadebex.composeapp.generated.resources/$path")

  @ExperimentalResourceApi
  public fun getUri(path: String): String = org.jetbrains.compose.resources.getResourceUri("composeResources/quadebex.composeapp.generated.resources/$path")

  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
