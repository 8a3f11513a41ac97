package com.lanlavo.fastai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Начален екран: плочки към чата, заявката за доставка, банковото уреждане, справките и настройките. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    chatEnabled: Boolean,
    deliveryRequestsAllowed: Boolean,
    onOpenChat: () -> Unit,
    onOpenDeliveryRequest: () -> Unit,
    onOpenSettlement: () -> Unit,
    onOpenReports: () -> Unit,
    onOpenFullSettings: () -> Unit,
) {
    // Chat needs the AI keys and a ready channel; delivery requests need the Manager's permission.
    val tiles = listOf(
        HomeMenuTile("Чат с AI", Icons.AutoMirrored.Filled.Chat, chatEnabled, onOpenChat),
        HomeMenuTile("Заявка за доставка", Icons.Default.LocalShipping, deliveryRequestsAllowed, onOpenDeliveryRequest),
        HomeMenuTile("Банково уреждане", Icons.Default.AccountBalance, onClick = onOpenSettlement),
        HomeMenuTile("Справки", Icons.Default.Assessment, onClick = onOpenReports),
        HomeMenuTile("Настройки", Icons.Default.Settings, onClick = onOpenFullSettings),
    )
    Scaffold(topBar = { TopAppBar(title = { Text("FastBoss") }) }) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(tiles) { tile ->
                Card(onClick = tile.onClick, enabled = tile.enabled, modifier = Modifier.height(120.dp)) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(tile.icon, contentDescription = null, modifier = Modifier.size(40.dp))
                        Text(tile.label, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
        }
    }
}
