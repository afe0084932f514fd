// Stand-in for the host's Python common module: the Python configurator's id and the names of
// Django's own built-in management commands.
package fleet.python.common

const val PYTHON_CONFIGURATOR_ID = "python"

val DJANGO_STANDARD_COMMANDS = listOf(
  "changepassword", "check", "clearsessions", "collectstatic", "compilemessages", "createcachetable",
  "createsuperuser", "dbshell", "diffsettings", "dumpdata", "findstatic", "flush", "inspectdb",
  "loaddata", "makemessages", "makemigrations", "migrate", "optimizemigration", "remove_stale_contenttypes",
  "runserver", "sendtestemail", "shell", "showmigrations", "sqlflush", "sqlmigrate", "sqlsequencereset",
  "squashmigrations", "startapp", "startproject", "test", "testserver",
)
