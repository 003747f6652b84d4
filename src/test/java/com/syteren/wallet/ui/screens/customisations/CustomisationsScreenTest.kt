/*
 * Drives the customisations screen on a 411dp-wide, 2000dp-tall display in Robolectric's native
 * graphics mode. The first test fills two options with a surcharge on the second and checks that a
 * save without a name keeps them. It then saves the group and deletes it. The second test picks
 * the text-input type, whose form has no Options section, and saves it at that width.
 */
package com.syteren.wallet.ui.screens.customisations

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomisationsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun createsAGroupWithTwoOptionsAndDeletesIt() {
        signIn()
        // The nanoTime suffix keeps the group name unique, so the waits below can only match this
        // group.
        val name = "Size ${System.nanoTime()}"
        rule.setContent { NexusTheme { CustomisationsScreen(onNavigateBack = {}) } }
        // The Option fields are picked by position: index 0 is the first option row and index 1
        // the second.
        rule.onAllNodesWithText("Option")[0].performTextInput("Regular")
        rule.onAllNodesWithText("Option")[1].performTextInput("Large")
        // The +₱ fields line up with the option rows, so index 1 puts a 20 surcharge on Large.
        rule.onAllNodesWithText("+₱")[1].performTextInput("20")
        // Saving before the name is typed is refused and keeps the options.
        rule.onNodeWithText("Save customisation").performClick()
        rule.onNodeWithText("Name (e.g. Size, Add-ons)").performTextInput(name)
        rule.onNodeWithText("Save customisation").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // The saved group summarises its options in order and shows the surcharge with two
        // decimals, 20 as +₱20.00.
        rule.onNodeWithText("Regular, Large (+₱20.00)").assertExists()
        // The delete button's content description is built from the group's name.
        rule.onNodeWithContentDescription("Delete $name").performClick()
        // The delete has taken effect once no text reading the name remains.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aTextInputCustomisationCanBeChosenAndSavedAtPhoneWidth() {
        signIn()
        val name = "Engraving ${System.nanoTime()}"
        rule.setContent { NexusTheme { CustomisationsScreen(onNavigateBack = {}) } }
        rule.onNodeWithText("Name (e.g. Size, Add-ons)").performTextInput(name)
        rule.onNodeWithText("Text input").assertIsDisplayed().performClick()
        // Choosing Text input removes the Options section from the form.
        rule.onNodeWithText("Options").assertDoesNotExist()
        rule.onNodeWithText("Save customisation").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // Two nodes read Text input: the type choice in the form and the saved group's entry.
        rule.onAllNodesWithText("Text input").assertCountEquals(2)
    }
}
