/*
 * Turns a Python console entity into a view renderer, called with the view builder and handle when
 * a REPL view opens.
 */
package fleet.language.python

import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.navigation.Renderer
import fleet.frontend.navigation.ViewBuilder
import fleet.frontend.navigation.ViewHandle

internal class PythonReplViewBuilder(
  val entity: PythonConsoleEntity,
) : (ViewBuilder<PythonReplViewLocation>, ViewHandle<PythonReplViewLocation>) -> Renderer {

  override fun invoke(
    view: ViewBuilder<PythonReplViewLocation>,
    handle: ViewHandle<PythonReplViewLocation>,
  ): Renderer {
    // The id comes from the entity class name, so every view built here shares one layout id.
    view.setSharedLayoutId(SharedLayoutId(PythonConsoleEntity::class.toString()))

    return view.Renderer {
      renderPythonReplView(entity)
    }
  }
}
