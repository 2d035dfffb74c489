package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal val dashGold = Color(0xffffc64d)
private val dashBlack = Color(0xff08080c)
private val dashPanel = Color(0xf01a1717)
private val dashSoft = Color(0xff2e2a26)

@Composable
private fun DashboardPanel(
    s: String,
    modifier: Modifier = Modifier,
    scroll: Boolean = true,
    trailing: (@Composable ColumnScope.() -> Unit) = {},
    content: (@Composable ColumnScope.() -> Unit)
) {
    // Compact screens use about half the padding and spacing.
    val compact = compactPlaylistScreen()
    Column(
        modifier = modifier
            .border(1.dp, dashGold.copy(alpha = 0.82f), RoundedCornerShape(12.dp))
            .background(Brush.verticalGradient(listOf(Color(0xef261c12), dashPanel, dashBlack)), RoundedCornerShape(12.dp))
            .padding(if (compact) 6.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The panel title is passed through tr.
        Text(
            text = tr(s), color = dashGold, fontWeight = FontWeight.Bold,
            style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium
        )
        HorizontalDivider(thickness = 1.dp, color = dashGold.copy(alpha = 0.35f))
        // Weight 1f gives this column whatever height is left after the title, divider and
        // trailing content, so those stay fixed while only this area scrolls. With scroll false,
        // the content gets that same bounded height but cannot scroll.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp),
            horizontalAlignment = Alignment.Start
        ) { content() }
        // Trailing content is placed after the weighted area, so it stays pinned to the bottom of
        // the panel.
        trailing()
    }
}

@Composable
private fun InfoMiniCard(s: String, value: String, modifier: Modifier = Modifier) {
    val compact = compactPlaylistScreen()
    Column(
        modifier = modifier
            .border(1.dp, Color(0xff6b572d), RoundedCornerShape(9.dp))
            .background(dashSoft, RoundedCornerShape(9.dp))
            .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (compact) 4.dp else 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the label is passed through tr. The value is shown exactly as given.
        Text(tr(s), color = dashGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        // Long values are cut to two lines with an ellipsis, which keeps card heights bounded.
        Text(
            text = value,
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
