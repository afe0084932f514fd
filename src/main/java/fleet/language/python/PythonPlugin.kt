/*
 * Registers the Python plug-in's contributions when the host loads it. These are node aspects,
 * typing assists, the requirements parser, run tasks, schema data kinds, terminal and traceback
 * processors, the REPL action, goto provider and view type, debug hooks, and the exception
 * breakpoint renderer.
 */
package fleet.language.python

import fleet.com.jetbrains.python.requirements.RequirementsLanguage
import fleet.frontend.debug.ExceptionBreakpointRenderers
import fleet.frontend.debug.onActiveDebugFrame
import fleet.frontend.editor.typing.TypingAssists
import fleet.frontend.lang.nodeAspects
import fleet.frontend.navigation.onViewFocused
import fleet.frontend.run.api.pty.FileRefProcessors
import fleet.frontend.run.api.terminal.TerminalPreprocessors
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.lang.intellij.common.Parsers
import fleet.language.python.runv2.runV2
import fleet.language.python.schema.registerPySchemaDataKinds
import noria.model.Actions

/**
 * The plug-in object the host loads: creates the plug-in's parts and registers each with the host.
 */
object PythonPlugin : Plugin {
  override fun ContributionScope.load() {
    nodeAspects { pythonNodeAspects() }
    register(TypingAssists, pythonId, pythonTypingAssists(pyElementTypes))
    register(Parsers, RequirementsLanguage.INSTANCE, RequirementsParserDef())
    runV2()
    registerPySchemaDataKinds()
    register(TerminalPreprocessors, "python.virtualEnv", PythonVirtualEnvTerminalPreprocessor())
    register(FileRefProcessors, "python.traceback", PythonFileRefProcessor())
    register(Actions, "python.repl", PythonReplAction(this))
    pythonReplGotoProvider()
    pythonReplViewType()
    // The active debug frame is handed to the REPL frame action; the tests show that only REPL
    // sessions reach a console.
    onActiveDebugFrame("python.repl") { PythonReplDebugFrameAction()(it) }
    // Whenever a REPL view gains focus, the session of the most recently focused console is
    // selected.
    onViewFocused(pythonReplViewTypeId) { pluginScope.selectFocusedReplSession() }
    register(ExceptionBreakpointRenderers, "python", PyExceptionBreakpointRenderer())
  }
}
