/*
 * Adapts a per-item key function to look items up by list index.
 */
package com.syteren.wallet.ui.screens.collect

class ItemKeyByIndex(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
