/*
 * A content-type function that ignores its item and always returns null.
 */
package com.syteren.wallet.ui.screens.store

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? {
        return null
    }
}
