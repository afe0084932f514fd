// Stand-in for the host editor's resources: here a resource only holds its value.
package fleet.util.async

class Resource<T>(val value: T)

fun <T> resourceOf(value: T): Resource<T> = Resource(value)
