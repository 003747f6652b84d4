package com.syteren.wallet.ui.screens.collect

import kotlin.Function1

/**
 * Gives every item, including null, a null content type, so all items count as one type.
 */
object DefaultContentType : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? {
    return null
  }
}
