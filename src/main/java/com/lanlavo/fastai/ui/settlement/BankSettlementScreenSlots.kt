/*
 * Supplies fixed Bulgarian-language titles, labels, placeholders and icons as composable lambdas
 * for the bank-transfer settlement screen's slot parameters. Each lambda is stored once in a
 * singleton object, so callers reading a property get the same function instance on every
 * recomposition rather than a newly created lambda. Two slots declare receivers, LazyItemScope and
 * RowScope, so they can only be passed where that scope is supplied.
 */
package com.lanlavo.fastai.ui.settlement

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("LambdaProperty", "TrailingCommaOnCallSite")
internal object BankSettlementScreenSlots {
  /**
   * Uses SemiBold weight so the title stands out from the plain Text slots below.
   */
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = "Разплащане — банков превод",
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
    )
  }

  internal val searchLabel: @Composable () -> Unit = {
    Text(text = "Търси партньор")
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "Име, Име за печат, код или БУЛСТАТ")
  }

  /**
   * The null contentDescription marks this icon as decorative, so accessibility services skip it;
   * the clear and scan icons carry spoken labels.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
    )
  }

  internal val clearIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = "Изчисти",
    )
  }

  internal val scanBulstatIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.QrCodeScanner,
      contentDescription = "Сканирай БУЛСТАТ",
    )
  }

  /**
   * The LazyItemScope receiver means this can be passed straight to a lazy list's item builder,
   * for example when the partner search returns no matches.
   */
  internal val noClientsText: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Няма намерени клиенти",
      modifier = Modifier.padding(24.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
   * content in a Row.
   */
  internal val recordTransferText: @Composable RowScope.() -> Unit = {
    Text(text = "Запиши банков превод")
  }
}
