/*
 * Turns a per-item key function into an index lookup by reading items[index]; a bad index throws.
 */
package com.syteren.wallet.ui.screens.store

private class ItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        return key(
            items[index],
        )
    }
}
