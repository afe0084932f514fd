/*
 * Registers a run-anything provider for Django management commands, active only for project roots
 * that have the Python configurator and a "django_manage_script" meta entry. When a typed pattern
 * is expanded, a channel flow races two sources: a local fallback built from the standard command
 * list, and the first Python backend service, whose answer cancels the fallback once it returns
 * anything. Each suggestion is wrapped as a DjangoCommand. When an entry is chosen, its title is
 * parsed into a command and arguments and turned into a single Django task subscription.
 */
package fleet.language.python.runv2

import fleet.api.FileAddress
import fleet.common.fs.projectServices
import fleet.common.project.lookupMeta
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.projectRunAnythingProvider
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.queryNotNull
import fleet.protocol.run.v2.TaskDescriptor
import fleet.python.common.DJANGO_STANDARD_COMMANDS
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.protocol.DjangoTask
import fleet.python.protocol.PythonApi
import fleet.rpc.client.durable
import fleet.util.Either
import fleet.util.async.resourceOf
import fleet.util.parseParameters
import fleet.util.serialization.lenientDecodeOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Serves as the provider prefix, is stripped from patterns and titles, and is prepended to every
 * fallback suggestion.
 */
const val DJANGO_MANAGE_SCRIPT = "manage.py"

fun ContributionScope.djangoRunAnythingProvider() {
    projectRunAnythingProvider(prefix = DJANGO_MANAGE_SCRIPT,
                               injectedData = DjangoCommand.serializer(),
                               configure = {
                                   icon = IconKeys.FileTypes.django
                                   title = "Django Commands…"
                                   appliesTo { projectRoot ->
                                       PYTHON_CONFIGURATOR_ID in projectRoot.configurators && lookupMeta(projectRoot, "django_manage_script") != null
                                   }
                                   expands { pattern, projectRoot, limit ->
                                       val trimmedCommand = pattern.removePrefix(DJANGO_MANAGE_SCRIPT).trimStart()
                                       // Both sources send into the same channel, so the fallback
                                       // and backend lists can each reach the consumer, in
                                       // whichever order they are sent.
                                       channelFlow {
                                           // As a fallback, offer the standard commands; cancelled once the Python backend answers
                                           val withoutBackend = launch {
                                               // The delay is applied only when a backend exists,
                                               // so a project without one gets the standard
                                               // commands at once.
                                               val standardCommands = run {
                                                   // Wait a second when a Python backend is available, giving it the chance to answer first
                                                   if (projectServices(PythonApi, projectRoot).isNotEmpty()) {
                                                       delay(1.seconds)
                                                   }
                                                   DJANGO_STANDARD_COMMANDS
                                               }
                                               // With the pattern "manage.py migrate --fake",
                                               // trimmedCommand holds a space, so the single
                                               // suggestion is the pattern itself.
                                               val commands = when {
                                                   trimmedCommand.contains(' ') -> // User has started writing args, we can't produce realistic results
                                                       // Return what we were asked to expand to give something to hit enter on
                                                       listOf(pattern)
                                                   else -> {
                                                       // An unmatched filter falls back to the typed text,
                                                       // so the pattern "manage.py foo" yields "manage.py
                                                       // foo" rather than an empty list.
                                                       val filtered = if (trimmedCommand.isNotBlank()) {
                                                           // Let the user filter
                                                           standardCommands.filter { c -> c.contains(trimmedCommand) }.ifEmpty { listOf(trimmedCommand) }
                                                       } else {
                                                           // Not enough input from the user, present everything we know
                                                           standardCommands
                                                       }
                                                       // Sorting happens before the limit is applied, so
                                                       // the cut keeps the alphabetically first matches.
                                                       // For example, if the list held "migrate" and
                                                       // "makemigrations" and the input was "mig", a limit
                                                       // of 1 would give only "manage.py makemigrations".
                                                       filtered.sorted().take(limit).map { "$DJANGO_MANAGE_SCRIPT $it" }
                                                   }
                                               }
                                               // This send is skipped if the backend's reply has
                                               // already cancelled this coroutine during its delay.
                                               send(commands)
                                           }
                                           // The query yields only a non-null service, so the
                                           // block below runs only once some Python backend is
                                           // available for this project root.
                                           val query = queryNotNull {
                                               projectServices(PythonApi, projectRoot).firstOrNull()
                                           }
                                           collectLatest(query) { service ->
                                               durable {
                                                   // The backend receives the full pattern, prefix
                                                   // included, unlike the local fallback, which works
                                                   // on the trimmed text.
                                                   val commands = durable {
                                                       service.api.expandDjangoCommand(projectRoot.id, pattern, limit)
                                                   }
                                                   // An empty backend answer leaves the fallback
                                                   // running, so the standard commands can still be
                                                   // shown.
                                                   if (commands.isNotEmpty()) {
                                                       // The backend answered, drop the fallback
                                                       withoutBackend.cancel()
                                                       send(commands)
                                                   }
                                               }
                                           }
                                       }.map { list ->
                                           // Wrap each command as injected data
                                           list.map { DjangoCommand(it) }
                                       }
                                   }
                                   provides { entry, projectRoot ->
                                       val trimmedCommand = entry.title.removePrefix(DJANGO_MANAGE_SCRIPT).trimStart()
                                       // The first parsed parameter becomes the Django command,
                                       // and the remaining ones become its arguments.
                                       val parameters = trimmedCommand.parseParameters()
                                       // This resolves to null when the meta entry is missing or
                                       // its value does not decode as a FileAddress. Otherwise the
                                       // path pieces are joined with joinToString's default ", "
                                       // separator.
                                       val manageFilePath = lookupMeta(projectRoot, "django_manage_script")
                                         ?.actualValue
                                         ?.lenientDecodeOrNull(FileAddress.serializer())
                                         ?.path
                                         ?.joinToString()
                                       // The descriptor id combines the project root id with the
                                       // entry title, so different commands or roots get distinct
                                       // task keys. The subscription offers exactly this one task
                                       // and never adds new ones.
                                       resourceOf(
                                           TasksSubscription(
                                               tasks = mapOf(
                                                   TaskDescriptor("django-run-anything-${projectRoot.id}-${entry.title}") to ProvidedTask(
                                                       taskInfo = Either.value(value = Task.new(
                                                           type = DjangoTask.TYPE,
                                                           info = DjangoTask(command = parameters[0],
                                                                             manageFilePath = manageFilePath,
                                                                             arguments = parameters.drop(1)))
                                                       ),
                                                       additionalResolvers = emptyMap(),
                                                       displayName = Either.value("Django ($trimmedCommand)"),
                                                       iconOrEmoji = Either.value(emptyList()),
                                                       initContext = { put(RunContextKeys.projectRoot, projectRoot) })
                                               ),
                                               newTasks = emptyFlow()
                                           )
                                       )
                                   }
                               })
}
