// Stand-in for the host editor's entity store: entities with attributes kept in memory, with
// lookups, unique index and cascade deletes. Not the host's database; no persistence, no sharing.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow

typealias EID = Long

interface Entity {
  val eid: EID
}

enum class Indexing { UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY }

class Attribute<E : Entity, V>(val name: String, val required: Boolean, val flags: Set<RefFlags>, val type: EntityType<E>) {
  operator fun getValue(thisRef: E, property: KProperty<*>): V = Db.get(thisRef, this)
  override fun toString() = name
}

open class EntityType<E : Entity>(val kClass: KClass<E>, val create: (EID) -> E) {
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Attribute<E, T> = Attribute(name, true, flags.toSet(), this)
  fun <T> required(name: String): Attribute<E, T> = Attribute(name, true, emptySet(), this)
  fun <T> optional(name: String): Attribute<E, T?> = Attribute(name, false, emptySet(), this)
  fun <T : Entity> optionalRef(name: String): Attribute<E, T?> = Attribute(name, false, emptySet(), this)

  /**
   * The indexing argument is ignored in this stub, so the attribute is a plain optional one.
   * Unlike a unique index in rhizomedb, no two entities are stopped from sharing a value, and
   * entity() scans every record and returns the first match.
   */
  @Suppress("UNUSED_PARAMETER")
  fun <T> optionalTransient(name: String, indexing: Indexing? = null): Attribute<E, T?> = optional(name)
}

/** The store itself: one in-memory map of entities to their attribute values. */
object Db {
  private class Record(val entity: Entity, val values: MutableMap<Attribute<*, *>, Any?> = mutableMapOf())

  private val records = linkedMapOf<EID, Record>()
  private var nextEid = 1L

  /** Grows with each change, so waiters can re-check their condition. */
  val version = MutableStateFlow(0L)

  fun reset() {
    records.clear()
    version.value++
  }

  fun exists(entity: Entity) = records[entity.eid]?.entity == entity

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity, V> get(entity: E, attribute: Attribute<E, V>): V {
    val values = records[entity.eid]?.values ?: error("$entity does not exist")
    if (attribute.required && attribute !in values) error("$entity has no ${attribute.name}")
    return values[attribute] as V
  }

  internal fun <E : Entity> new(type: EntityType<E>): E =
    type.create(nextEid++).also { records[it.eid] = Record(it) }

  internal fun <E : Entity, V> set(entity: E, attribute: Attribute<E, V>, value: V) {
    val values = records[entity.eid]?.values ?: error("$entity does not exist")
    values[attribute] = value
  }

  internal fun delete(entity: Entity) {
    val record = records.remove(entity.eid) ?: return
    record.values.forEach { (attribute, value) ->
      if (RefFlags.CASCADE_DELETE in attribute.flags && value is Entity) delete(value)
    }
    records.values.filter { other ->
      other.values.any { (attribute, value) -> RefFlags.CASCADE_DELETE_BY in attribute.flags && value == entity }
    }.forEach { delete(it.entity) }
  }

  internal fun changed() {
    version.value++
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> all(type: EntityType<E>): List<E> =
    records.values.map { it.entity }.filter { type.kClass.isInstance(it) } as List<E>

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity, V> withValue(attribute: Attribute<E, V>, value: V): List<E> =
    records.values.filter { attribute in it.values && it.values[attribute] == value }.map { it.entity as E }
}

/** Writes to the store; the host's `change` hands one to its block. */
open class ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: (E) -> Unit = {}): E = Db.new(type).also(init)
  fun <E : Entity, V> set(entity: E, attribute: Attribute<E, V>, value: V) = Db.set(entity, attribute, value)
  @JvmName("setOn")
  fun <E : Entity, V> E.set(attribute: Attribute<E, V>, value: V) = Db.set(this, attribute, value)
  fun delete(entity: Entity) = Db.delete(entity)
}

fun Entity.exists(): Boolean = Db.exists(this)

fun <E : Entity> E?.takeIfExists(): E? = this?.takeIf { it.exists() }

fun <E : Entity, V> Attribute<E, V>.entity(value: V): E? = entities(value).firstOrNull()

fun <E : Entity, V> Attribute<E, V>.entities(value: V): List<E> = Db.withValue(this, value)

fun <E : Entity> entities(type: EntityType<E>): List<E> = Db.all(type)
