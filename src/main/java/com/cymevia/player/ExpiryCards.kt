/*
 * Shows expiry information for SourceExpiry items in two forms: a one-row carousel that steps
 * through a list, and a larger card for a single item. Both show the item's name in gold, the
 * expiryLabel text for the given now in white, and the expiryDate text in gray. The carousel keeps
 * no selection of its own. It finds its position from selectedId and reports moves through
 * onSelect, so the caller must pass the new id back before the display changes. The card likewise
 * takes its selected state from the caller and reports taps through onSelect.
 */
package com.cymevia.player

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

private val expiryGold = Color(0xFFFFC34D)

/**
 * epoch is multiplied by 1000 because Date takes milliseconds, so it is read as seconds. Zero or
 * negative values show a dash instead of a date. The MEDIUM style follows the device's default
 * locale.
 */
fun expiryDate(item: SourceExpiry): String = if (item.epoch > 0) {
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(item.epoch * 1000))
} else {
    "—"
}

@Composable
fun ExpiryCarousel(
    items: List<SourceExpiry>,
    selectedId: String?,
    now: Long,
    onSelect: (String) -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty list draws nothing at all, which also keeps items[index] below from failing.
    if (items.isEmpty()) return
    // A null or unknown selectedId gives -1, which is raised to 0, so the first item is shown.
    val index = items.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    val current = items[index]
    Row(modifier.height(40.dp), verticalAlignment = Alignment.CenterVertically) {
        if (items.size > 1) {
            // Stepping back wraps around: with 3 items at index 0, (0 - 1 + 3) % 3 = 2, the last
            // item.
            CompactAction(
                "‹",
                Modifier.width(24.dp).fillMaxHeight().testTag("expiry_previous"),
                onClick = { onSelect(items[(index - 1 + items.size) % items.size].id) }
            )
        }
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .testTag("expiry_current")
                .clickable(onClick = onDetails)
                .border(0.7.dp, expiryGold.copy(alpha = .5f), RoundedCornerShape(6.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The position counter, such as "2/3", is added only when there is more than one item.
            Text(
                current.name + if (items.size > 1) "  ${index + 1}/${items.size}" else "",
                color = expiryGold,
                fontSize = 9.sp,
                lineHeight = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                expiryLabel(current, now),
                color = Color.White,
                fontSize = 9.sp,
                lineHeight = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                expiryDate(current),
                color = Color.LightGray,
                fontSize = 8.sp,
                lineHeight = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (items.size > 1) {
            // Stepping forward wraps too: with 3 items at index 2, (2 + 1) % 3 = 0.
            CompactAction(
                "›",
                Modifier.width(24.dp).fillMaxHeight().testTag("expiry_next"),
                onClick = { onSelect(items[(index + 1) % items.size].id) }
            )
        }
    }
}

@Composable
fun ExpiryDetailCard(item: SourceExpiry, now: Long, selected: Boolean, onSelect: () -> Unit) {
    // The same shape is used for the border and the Surface, so the outline follows the clipped
    // corners.
    val border = RoundedCornerShape(8.dp)
    Surface(
        onClick = onSelect,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 74.dp)
            .border(1.dp, expiryGold.copy(alpha = if (selected) 1f else .35f), border),
        shape = border,
        color = Color(0xFF191919)
    ) {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The check mark is a second cue for selection besides the border.
            Text(
                item.name + if (selected) "  ✓" else "",
                color = expiryGold,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(expiryLabel(item, now), color = Color.White, fontSize = 12.sp)
            Text(expiryDate(item), color = Color.LightGray, fontSize = 11.sp)
        }
    }
}
