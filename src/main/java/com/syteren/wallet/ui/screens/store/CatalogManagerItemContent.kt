/*
 * Renders a card-shaped form for creating catalog products: a header with a back action, text
 * fields for name, category and price, and a save button. The field text lives in MutableState
 * objects passed in by the caller, so each field reads and writes those directly and the caller
 * sees every edit. On save, the price text is parsed to a Double and passed with the name and
 * category to viewModel.saveProduct. Only a true result clears the name and price.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader

/**
 * Invoke is an operator, so an instance is called like a composable function inside a lazy list
 * item.
 */
class CatalogManagerItemContent(
    private val onBack: () -> Unit,
    private val viewModel: CatalogManagerViewModel,
    private val nameState: MutableState<String>,
    private val categoryState: MutableState<String>,
    private val priceState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader(
                title = "Catalog manager",
                subtitle = "Create and maintain products that power cart checkout across the revamp app.",
                onBack = onBack,
            )
            NexusTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                label = "Product name",
                placeholder = "Premium latte / Service package / Gift box",
            )
            NexusTextField(
                value = categoryState.value,
                onValueChange = { categoryState.value = it },
                label = "Category",
                placeholder = "Beverages / Services / Retail",
            )
            // Because the filter runs on every change, pasted text such as "1,2a3" is stored as
            // "123". The text can still hold several points, as in "1.2.3".
            NexusTextField(
                value = priceState.value,
                // Only digits and the decimal point are accepted
                onValueChange = { priceState.value = it.filter { ch -> ch.isDigit() || ch == '.' } },
                label = "Price",
                placeholder = "0.00",
                prefix = "₱",
                keyboardType = KeyboardType.Decimal,
            )
            // The click lambda is remembered per viewModel, so recomposition reuses one instance.
            // It reads each state's value when clicked, not when built, so it sends the latest
            // text.
            PrimaryPill(
                text = "Save product",
                modifier = Modifier.fillMaxWidth().height(50.dp),
                onClick =
                    remember(viewModel) {
                        // The save@ label lets the early return leave only this lambda. A price of
                        // "" or "12.5.0" has no Double form and is sent as 0.0.
                        save@{
                            // A refused save, such as a price with two points, keeps the fields.
                            if (!viewModel.saveProduct(
                                name = nameState.value,
                                category = categoryState.value,
                                price = priceState.value.toDoubleOrNull() ?: 0.0,
                            )) return@save
                            // The category is kept for the next product
                            nameState.value = ""
                            priceState.value = ""
                        }
                    },
            )
        }
    }
}
