/*
 * Turns a per-item content-type function into an index lookup; an index outside items throws.
 */
package com.syteren.wallet.ui.screens.store

private class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        return contentType(
            items[index],
        )
    }
}
