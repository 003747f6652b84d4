/*
 * Renders a fixed, scrollable screen that describes recurring payment plans: a top bar, a heading
 * and intro text, two groups of cards, a button and a closing note. RecurringPlansScreen keeps no
 * state of its own. It only passes clicks to the two callbacks its caller supplies, and both the
 * top-bar action icon and the outlined button call onAdminActions. PlanPattern is the one card
 * layout used for every entry in both groups.
 */
package com.syteren.wallet.ui.screens.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The opt-in is here because TopAppBar is marked with ExperimentalMaterial3Api.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecurringPlansScreen(
  onBack: () -> Unit,
  onAdminActions: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The caller's modifier comes first in the chain, so its constraints apply before fillMaxSize
  // and background. contentPadding insets the scrolled content rather than the viewport. spacedBy
  // puts 14 dp between every list item, including the top bar.
  LazyColumn(
    modifier =
      modifier.fillMaxSize().background(
        MaterialTheme.colorScheme.background,
      ),
    contentPadding = PaddingValues(20.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    // The top bar is the first list item rather than a Scaffold slot. It therefore scrolls away
    // with the content and is inset by the 20 dp contentPadding.
    item {
      TopAppBar(
        title = { Text("Recurring payments") },
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(
              NexusIcons.Back,
              contentDescription = "Back",
            )
          }
        },
        actions = {
          IconButton(onClick = onAdminActions) {
            Icon(
              NexusIcons.Admin,
              contentDescription = "Admin actions",
            )
          }
        },
      )
    }

    item {
      Text(
        text = "Automatic crypto settlements",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onBackground,
      )
    }

    item {
      Text(
        text =
          "Lumora closed-loop subscriptions and saved-plan payouts require a " +
            "backend scheduler, idempotent payment execution, evidence retention, and audit controls.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

    // Each group is a single list item holding a Column, so the 14 dp list spacing applies between
    // groups but not between the cards inside them. The Column adds no spacing of its own, so the
    // cards sit directly against each other.
    item {
      Column {
        Text("Planning states", fontWeight = FontWeight.SemiBold)
        PlanPattern(
          icon = NexusIcons.History,
          title = "Closed-loop subscription",
          description = "Draft → customer approval → retry policy → closed",
        )

        PlanPattern(
          icon = NexusIcons.Receive,
          title = "Merchant saved plan",
          description = "Draft → customer approval → active → paused → closed",
        )
      }
    }

    item {
      Column {
        Text("Required controls", fontWeight = FontWeight.SemiBold)
        PlanPattern(
          icon = NexusIcons.Lead,
          title = "Idempotent scheduler",
          description = "Every charge needs a stable key so retries cannot double-settle.",
        )

        PlanPattern(
          icon = NexusIcons.History,
          title = "Execution evidence",
          description = "Store customer authorization context, recipient screening references, quotes, on-chain hashes, and condition receipts.",
        )

        PlanPattern(
          icon = NexusIcons.Controls,
          title = "Customer controls",
          description = "Let customers review the next charge, pause future debits, and close a plan from one screen.",
        )
      }
    }

    // This uses the same callback as the admin icon in the top bar, so both controls lead to the
    // same action.
    item {
      OutlinedButton(
        onClick = onAdminActions,
        modifier = Modifier.fillMaxWidth(),
      ) {
        Text("Review admin actions")
      }
    }

    item {
      Text(
        text = "Plans remain in planning mode until the backend contract is versioned and covered by integration tests.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/**
 * Draws one card, with the icon on the left and the title above the description on the right. It
 * takes no modifier, so every card fills its parent's width.
 */
@Composable
private fun PlanPattern(
  icon: ImageVector,
  title: String,
  description: String,
) {
  // clip comes before background so the surface colour follows the 18 dp rounded corners. padding
  // comes last so it insets the content inside the coloured area instead of outside it. Top
  // alignment keeps the icon level with the title when the description wraps onto several lines.
  Row(
    modifier =
      Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(
        MaterialTheme.colorScheme.surface,
      ).padding(18.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // contentDescription is null because the title beside the icon carries its meaning, so
    // accessibility services skip the icon.
    Icon(
      imageVector = icon,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.primary,
    )

    // Title and description stack with no spacing between them, and the description takes the
    // smaller body style.
    Column {
      Text(
        title,
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleMedium,
      )

      Text(
        description,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
