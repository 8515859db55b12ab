/*
 * Contract to clear a set of items and add or remove single ones.
 */
package io.privonor.wave

internal interface ItemHandler<T> {
  fun clear()
  fun add(item: T): Boolean
  fun remove(item: T)
}
