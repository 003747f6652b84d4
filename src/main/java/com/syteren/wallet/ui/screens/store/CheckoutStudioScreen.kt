/*
 * Renders the checkout options as one scrolling list: a header, then five items that each receive
 * the MutableState they read and change. The screen function creates all seven state holders and
 * passes them down, so each item shows and writes a value the screen owns. Nothing is saved or
 * sent anywhere. ToggleCard is a card for one on/off value in which a tap anywhere on the card
 * flips it.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.syteren.wallet.ui.components.ScreenHeader

/**
 * Hosted checkout options: theme, redirect URL, custom field and four toggles. Nothing backs them
 * yet, so the choices live in this screen's state only.
 */
@Composable
fun CheckoutStudioScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // These use remember rather than rememberSaveable, so the values survive recomposition but
    // return to these defaults when the screen leaves composition or the activity is recreated.
    val theme = remember { mutableStateOf("Amber") }
    val redirectUrl = remember { mutableStateOf("") }
    val customField = remember { mutableStateOf("") }
    val collectPhone = remember { mutableStateOf(false) }
    val collectAddress = remember { mutableStateOf(false) }
    val googleAnalytics = remember { mutableStateOf(false) }
    val metaPixel = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Checkout studio",
                subtitle = "Shape what shoppers see and what you collect at checkout.",
                onBack = onBack,
            )
        }
        // Each item object is built from its state holders and then made the receiver of with, so
        // its Content or invoke runs inside this item's composition.
        item { with(ThemeAndFieldsItem(theme, redirectUrl, customField)) { Content() } }
        item { with(CollectPhoneItem(collectPhone)) { Content() } }
        item { with(CollectAddressToggle(collectAddress)) { invoke() } }
        item { with(GoogleAnalyticsToggle(googleAnalytics)) { invoke() } }
        item { with(MetaPixelToggle(metaPixel)) { invoke() } }
    }
}

/** A card with a label and a switch; tapping anywhere on the card flips it. */
@Composable
internal fun ToggleCard(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The modifier order matters. clip comes before background and toggleable, so the fill and the
    // press ripple both follow the rounded corners. padding comes after toggleable, so the padded
    // area can also be tapped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
        // With a null onCheckedChange the Switch only displays the value. A tap is therefore
        // handled once, by the row's toggleable, and the row is the single Switch node for
        // accessibility.
        Switch(checked = checked, onCheckedChange = null)
    }
}
