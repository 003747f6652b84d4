/*
 * Adapts a per-item content-type function to work by index, reading items[index] first.
 */
package com.syteren.wallet.ui.screens.collect

class ItemContentTypeByIndex(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
