// Stand-in for expo-modules-core's Promise: a function with a trailing Promise resolves it itself.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
}
