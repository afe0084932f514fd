/*
 * Tests how Python run tasks resolve into command lines and how the plug-in supports them. It
 * covers Python, Django, Flask and FastAPI tasks, the run-current-file provider, the manage.py
 * run-anything provider, schema hints and completions for run configuration values, virtual env
 * activation in terminals and traceback links. Most tests first register an interpreter for /proj,
 * and resolving a task uses the interpreter registered for its task root.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.ShellName
import fleet.common.run.api.v2.CliLauncherParams
import fleet.common.run.api.v2.TaskError
import fleet.common.topology.register
import fleet.frontend.run.api.pty.FileRef
import fleet.frontend.run.api.pty.fileRefsIn
import fleet.frontend.run.api.terminal.openTerminal
import fleet.frontend.run.api.v2.RunAnythingEntry
import fleet.frontend.run.api.v2.RunAnythingProviders
import fleet.frontend.run.api.v2.RunContext
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskType
import fleet.frontend.run.api.v2.currentFileTasks
import fleet.frontend.run.api.v2.resolveTask
import fleet.frontend.settings.storeFrontendSetting
import fleet.kernel.change
import fleet.kernel.plugins.Host
import fleet.python.common.DJANGO_STANDARD_COMMANDS
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.common.conda.CONDA_EXECUTABLE_PROPERTY
import fleet.python.protocol.DjangoCommand
import fleet.python.protocol.DjangoTask
import fleet.python.protocol.FRAMEWORK_PROPERTY
import fleet.python.protocol.FastApiTask
import fleet.python.protocol.FlaskTask
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.python.protocol.PyFilePath
import fleet.python.protocol.PyTestTargetsEntry
import fleet.python.protocol.PythonApi
import fleet.python.protocol.PythonRunTask
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight.Severity
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.schema.frontend.api.SchemaCompletions
import fleet.schema.frontend.api.SchemaDaemons
import fleet.toolchain.common.api.registerToolchain
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.Either
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.jupiter.api.Timeout

/**
 * This interpreter is registered for /proj, and resolved command lines begin with it.
 */
private const val INTERPRETER = "/venv/bin/python"

@Timeout(30)
class RunningJobsTest {
  private val project = FileAddress.local("/proj")

  /**
   * Registers the interpreter for the project folder alone, so any other task root has none.
   */
  private fun withInterpreter() =
    registerToolchain(PYTHON_EXECUTABLE_KEY, project, ToolchainDescription(FileAddress.local(INTERPRETER), emptyMap()))

  /**
   * Resolves a task with only the task root in the run context; the root defaults to the project
   * folder.
   */
  private suspend fun <T : Any> run(type: TaskType<T>, params: T, taskRoot: FileAddress = project) =
    resolveTask(Task.new(type, params), RunContext().apply { put(RunContextKeys.TaskRoot, taskRoot) })

  /**
   * Assumes that resolution succeeds, and drops the interpreter to leave only the arguments after
   * it.
   */
  private suspend fun <T : Any> commandLine(type: TaskType<T>, params: T) =
    (run(type, params) as Either.Value<CliLauncherParams>).value.commandLine.drop(1)

  @Test
  fun `a Python task runs its file or module with the interpreter`() = hostTest {
    withInterpreter()
    // A file task passes the file and then its arguments, with no extra environment.
    assertEquals(Either.value(CliLauncherParams(listOf(INTERPRETER, "main.py", "-v"), emptyMap())),
                 run(PythonRunTask.TYPE, PythonRunTask(file = "main.py", arguments = listOf("-v"))))
    // A module task passes -m and the module name.
    assertEquals(listOf("-m", "pkg"), commandLine(PythonRunTask.TYPE, PythonRunTask(module = "pkg")))
    // With neither a file nor a module, nothing follows the interpreter, not even the arguments.
    assertEquals(emptyList(), commandLine(PythonRunTask.TYPE, PythonRunTask(arguments = listOf("-v"))))
    // A task root with no registered interpreter resolves to an error instead of a command line.
    assertEquals(Either.error(TaskError("Missing Python Interpreter")),
                 run(PythonRunTask.TYPE, PythonRunTask(file = "main.py"), FileAddress.local("/elsewhere")))
  }

  @Test
  fun `a Django task builds its manage command and address`() = hostTest {
    withInterpreter()
    // Without a manage file, Django runs as a module: -m django followed by the command.
    assertEquals(listOf("-m", "django", "migrate"), commandLine(DjangoTask.TYPE, DjangoTask("migrate")))
    assertEquals(listOf("/proj/manage.py", "runserver", "0.0.0.0:8000"),
                 commandLine(DjangoTask.TYPE, DjangoTask("runserver", manageFilePath = "/proj/manage.py", bindHost = "0.0.0.0")))
    // With only a port, runserver takes the bare port, followed by the extra arguments.
    assertEquals(listOf("-m", "django", "runserver", "8001", "--noreload"),
                 commandLine(DjangoTask.TYPE, DjangoTask("runserver", bindPort = 8001, arguments = listOf("--noreload"))))
    // testserver gets its port through --addrport instead.
    assertEquals(listOf("-m", "django", "testserver", "--addrport", "8001"),
                 commandLine(DjangoTask.TYPE, DjangoTask("testserver", bindPort = 8001)))
  }

  @Test
  fun `a Flask task sets FLASK_APP only for a target`() = hostTest {
    withInterpreter()
    // FLASK_APP is set to the target, and the arguments follow 'run'.
    assertEquals(Either.value(CliLauncherParams(listOf(INTERPRETER, "-m", "flask", "run", "--debug"), mapOf("FLASK_APP" to "app.py"))),
                 run(FlaskTask.TYPE, FlaskTask("app.py", listOf("--debug"))))
    // A blank target leaves the environment empty.
    assertEquals(Either.value(CliLauncherParams(listOf(INTERPRETER, "-m", "flask", "run"), emptyMap())),
                 run(FlaskTask.TYPE, FlaskTask(" ")))
  }

  @Test
  fun `a FastAPI task runs uvicorn on the module's application`() = hostTest {
    withInterpreter()
    // Arguments come before the module:application pair, here main:app.
    assertEquals(listOf("-m", "uvicorn", "--reload", "main:app"), commandLine(FastApiTask.TYPE, FastApiTask("main", "app", listOf("--reload"))))
  }

  @Test
  fun `run current file offers a Python task for Python files only`() = hostTest {
    // The task's file is the path joined from the address, /proj/tool.py; a .txt file gives no
    // task.
    val tasks = currentFileTasks(FileAddress.local("/proj/tool.py"))
    assertEquals(listOf(PythonRunTask.TYPE), tasks.map { it.type })
    assertEquals(PythonRunTask(file = "/proj/tool.py"), tasks.single().params)
    assertEquals(emptyList(), currentFileTasks(FileAddress.local("/proj/notes.txt")))
  }

  /**
   * Creates a root in /proj with the given configurators. With manageScript set, it stores the
   * address of /proj/manage.py under the django_manage_script meta key.
   */
  private suspend fun root(id: ProjectRootId, configurators: Set<String>, manageScript: Boolean) = change {
    new(SharedProjectRootEntity) {
      it.set(SharedProjectRootEntity.idAttr, id)
      it.set(SharedProjectRootEntity.folderAttr, project)
      it.set(SharedProjectRootEntity.configuratorsAttr, configurators)
      if (manageScript) it.set(SharedProjectRootEntity.metaAttr, mapOf("django_manage_script" to Json.encodeToJsonElement(project.copy(path = fleet.api.FsPath(listOf("proj", "manage.py"))))))
    }
  }

  @Test
  fun `Django commands expand and provide tasks for Django roots`() = hostTest {
    val provider = Host.get(RunAnythingProviders, "manage.py")!!
    val root = root("p", setOf(PYTHON_CONFIGURATOR_ID), manageScript = true)
    // The provider applies only to a root that has both the Python configurator and a manage
    // script.
    assertTrue(provider.appliesTo(root))
    assertFalse(provider.appliesTo(root("q", setOf(PYTHON_CONFIGURATOR_ID), manageScript = false)))
    assertFalse(provider.appliesTo(root("r", emptySet(), manageScript = true)))

    // Expands a pattern for the root with a limit of 3 and returns the titles of the first batch.
    suspend fun expand(pattern: String) = provider.expand(pattern, root, 3).first().map { it.title }
    // Without a backend, standard commands containing 'mig' are offered, cut to the limit of 3.
    assertEquals(listOf("manage.py makemigrations", "manage.py migrate", "manage.py optimizemigration"), expand("manage.py mig"))
    // An unknown command is offered just as typed.
    assertEquals(listOf("manage.py xyz"), expand("manage.py xyz"))
    // Once arguments follow a command, the pattern is offered as it stands.
    assertEquals(listOf("manage.py migrate app"), expand("manage.py migrate app"))

    // The entry is parsed into a Django task for the root's manage script, with the words after
    // the command as arguments.
    val provided = provider.provide(RunAnythingEntry("manage.py migrate app"), root)!!.tasks.values.single()
    val task = (provided.taskInfo as Either.Value).value
    assertEquals(DjangoTask.TYPE to DjangoTask("migrate", "/proj/manage.py", arguments = listOf("app")), task.type to task.params)
    // The display name puts the command line in parentheses.
    assertEquals(Either.value("Django (migrate app)"), provided.displayName)

    // Once a PythonApi backend is registered, expansion returns its results instead of the
    // standard commands.
    PythonApi.register(object : PythonApi {
      override suspend fun findDjangoCommands(projectRootId: ProjectRootId) = listOf("custom")
      override suspend fun expandDjangoCommand(projectRootId: ProjectRootId, pattern: String, limit: Int) = listOf("manage.py custom")
    })
    assertEquals(listOf("manage.py custom"), expand("manage.py mig"))
  }

  /**
   * Subscribes the schema daemon for the kind and turns the first batch of highlights into
   * severity, message and range triples.
   */
  private suspend fun highlights(kind: Any, zip: ConfigZipper) =
    Host.get(SchemaDaemons, kind)!!.subscribe(zip).first().map { it as Highlight }.map { Triple(it.severity, it.message, it.range.start to it.range.end) }

  @Test
  fun `a path that is not a Python script gets a hint over its file name`() = hostTest {
    // For 'scripts/run.sh' the hint covers only the file name, offsets 8 to 14.
    assertEquals(listOf(Triple(Severity.Info, "'run.sh' is not a python script file", 8 to 14)),
                 highlights(PyFilePath, "scripts/run.sh".toConfigZipper(String.serializer())))
    // A .py path gets no hint, and neither does the $FILE$ macro on the next line.
    assertEquals(emptyList(), highlights(PyFilePath, "app.py".toConfigZipper(String.serializer())))
    assertEquals(emptyList(), highlights(PyFilePath, "\$FILE\$".toConfigZipper(String.serializer())))
  }

  @Test
  fun `path completion puts Python files first`() = hostTest {
    val folder = Files.createTempDirectory("proj").toFile()
    listOf("a.txt", "b.py", "c.md").forEach { File(folder, it).writeText("") }
    // The config file sits under .fleet in a folder holding a.txt, b.py and c.md.
    val zip = ConfigZipper(JsonPrimitive(""), fileAddress = FileAddress.local("${folder.path}/.fleet/run.json"))
    val provider = Host.get(SchemaCompletions, PyFilePath)!!
    // The Python file comes first among the completions.
    assertEquals("b.py", provider.provideCompletion(ConfigSchemaLocation(zip)).first().value.asString())
    assertEquals("", provider.provideDefaultValue(zip).asString())
  }

  /**
   * Builds a config with the framework, target type and targets, and returns a zipper on the
   * target at index.
   */
  private fun target(framework: String, targetType: String, vararg targets: String, index: Int = 0) =
    ConfigZipper(Json.parseToJsonElement(
      """{"testFramework": "$framework", "targetType": "$targetType", "targets": [${targets.joinToString { "\"$it\"" }}]}"""
    )).property("targets")!!.down()!!.down(index)!!

  @Test
  fun `test targets get hints on how their framework reads them`() = hostTest {
    val path = "This target seems to be a path. Consider setting 'targetType' to `path` or splitting the run configuration."
    // The first of several unittest path targets gets no hint.
    assertEquals(emptyList(), highlights(PyTestTargetsEntry, target("unittest", "path", "a.py", "b.py")))
    // The second gets an error over its whole text, 0..4 for 'b.py'.
    assertEquals(listOf(Triple(Severity.Error, "`unittest` framework does not support multiple PATH targets.", 0 to 4)),
                 highlights(PyTestTargetsEntry, target("unittest", "path", "a.py", "b.py", index = 1)))
    // A python-type target containing a slash looks like a path and gets an info hint over all of
    // 'a/b'.
    assertEquals(listOf(Triple(Severity.Info, path, 0 to 3)), highlights(PyTestTargetsEntry, target("unittest", "python", "a/b")))
    // The same applies to a pytest target ending in .py, over 0..15.
    assertEquals(listOf(Triple(Severity.Info, path, 0 to 15)), highlights(PyTestTargetsEntry, target("pytest", "python", "tests/test_x.py")))
    // A pytest node id with '::' is not flagged.
    assertEquals(emptyList(), highlights(PyTestTargetsEntry, target("pytest", "python", "tests/test_x.py::test_a")))
  }

  @Test
  fun `Django command completion offers the standard commands without a backend`() = hostTest {
    val provider = Host.get(SchemaCompletions, DjangoCommand)!!
    val zip = "".toConfigZipper(String.serializer())
    // Without a backend, completion lists the standard Django commands in their order, and the
    // default value is runserver.
    assertEquals(DJANGO_STANDARD_COMMANDS, provider.provideCompletion(ConfigSchemaLocation(zip)).toList().map { it.value.asString() })
    assertEquals("runserver", provider.provideDefaultValue(zip).asString())
  }

  @Test
  fun `a terminal activates the interpreter's virtual env`() = hostTest {
    // Builds a venv folder with python and activation scripts for bash, fish and PowerShell.
    val venv = Files.createTempDirectory("venv").toFile()
    File(venv, "bin").mkdirs()
    listOf("python", "activate", "activate.fish", "activate.ps1").forEach { File(venv, "bin/$it").writeText("") }
    val workDir = FileAddress.local(Files.createTempDirectory("work").toString())
    // Registers the interpreter anew for the work folder with the given properties; the steps
    // below depend on each call replacing the one before.
    fun interpreter(vararg properties: Pair<String, String>) =
      registerToolchain(PYTHON_EXECUTABLE_KEY, workDir, ToolchainDescription(FileAddress.local("${venv.path}/bin/python"), mapOf(*properties)))
    suspend fun terminal(shell: ShellName) = openTerminal(workDir, shell).variables

    interpreter(FRAMEWORK_PROPERTY to "VIRTUALENV")
    // For a VIRTUALENV interpreter, bash sources bin/activate with no arguments.
    assertEquals(mapOf("JEDITERM_SOURCE" to "${venv.path}/bin/activate", "JEDITERM_SOURCE_ARGS" to ""), terminal(ShellName.bash))
    // fish sources activate.fish instead.
    assertEquals("${venv.path}/bin/activate.fish", terminal(ShellName.fish)["JEDITERM_SOURCE"])
    // PowerShell gets a call to activate.ps1 and no arguments variable.
    assertEquals(mapOf("JEDITERM_SOURCE" to "& ${venv.path}/bin/activate.ps1"), terminal(ShellName.pwsh))
    // With the activateVirtualEnv setting off, bash gets no activation variables.
    storeFrontendSetting(activateVirtualEnv, false)
    assertEquals(emptyMap(), terminal(ShellName.bash))
    storeFrontendSetting(activateVirtualEnv, true)
    // An interpreter without a framework property gets no activation.
    interpreter()
    assertEquals(emptyMap(), terminal(ShellName.bash))
    // For conda with the venv's python as the executable, bash sources bin/activate with the env
    // path as argument. PowerShell's command runs conda activate on that path.
    interpreter(FRAMEWORK_PROPERTY to "CONDA", CONDA_EXECUTABLE_PROPERTY to "${venv.path}/bin/python")
    assertEquals(mapOf("JEDITERM_SOURCE" to "${venv.path}/bin/activate", "JEDITERM_SOURCE_ARGS" to venv.path), terminal(ShellName.bash))
    assertTrue("conda activate '${venv.path}'" in terminal(ShellName.pwsh).getValue("JEDITERM_SOURCE"))
    // With bin/conda as the executable, PowerShell gets a Write-Error carrying the not-activated
    // message for conda.
    interpreter(FRAMEWORK_PROPERTY to "CONDA", CONDA_EXECUTABLE_PROPERTY to "${venv.path}/bin/conda")
    assertEquals(mapOf("JEDITERM_SOURCE" to "Write-Error '${getNotActivatedMessage("conda")}'"), terminal(ShellName.pwsh))
  }

  @Test
  fun `traceback lines link their file and line`() = hostTest {
    assertEquals(listOf(FileRef("/tmp/app.py", 12, 8, 19)), fileRefsIn("  File \"/tmp/app.py\", line 12, in <module>"))
    // A line with no File entry gives no link.
    assertEquals(emptyList(), fileRefsIn("Traceback (most recent call last):"))
  }
}
