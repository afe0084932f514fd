// Stand-in for the host editor's icon keys; the stand-in draws no icon.
package fleet.frontend.icons

data class IconKey(val name: String)

object IconKeys {
  val terminal = IconKey("terminal")

  object FileTypes {
    val python = IconKey("python")
    val django = IconKey("django")
    val flask = IconKey("flask")
    val fastapi = IconKey("fastapi")
  }
}
