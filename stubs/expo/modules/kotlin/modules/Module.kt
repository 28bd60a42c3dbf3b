// Stand-in for expo-modules-core's Module and ModuleDefinition (Expo's Kotlin module API): a
// module names itself, its events and its functions; the host calls a function by name and
// receives the events the module sends.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.events(this, name, body)
  }
}

/** A function as JS calls it: its parameter types, and whether and where it runs asynchronously. */
class FunctionEntry(val params: List<KType>, val async: Boolean, val body: (Array<Any?>) -> Any?) {
  var queue: Queues? = null
    private set

  /**
   * In this stub, runOnQueue only records the queue and schedules nothing itself, unlike Expo,
   * where runOnQueue(Queues.MAIN) makes the function run on the main thread.
   */
  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionEntry>,
  val onDestroy: (() -> Unit)?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.events, it.functions, it.onDestroy) }

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val events = mutableListOf<String>()
  val functions = linkedMapOf<String, FunctionEntry>()
  var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  /** Runs when Expo drops the module: the app's JS reloads or goes away. */
  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun add(name: String, async: Boolean, params: List<KType>, body: (Array<Any?>) -> Any?) =
    FunctionEntry(params, async, body).also { functions[name] = it }

  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) = add(name, false, emptyList()) { body() }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, emptyList()) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
}
