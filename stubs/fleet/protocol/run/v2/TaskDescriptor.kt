// Stand-in for the host editor's run protocol: the id of a provided task.
package fleet.protocol.run.v2

data class TaskDescriptor(val id: String)
