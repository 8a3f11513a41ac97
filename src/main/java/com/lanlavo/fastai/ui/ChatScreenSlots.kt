/*
 * Holds the chat screen's fixed icons and labels as lambda values, so each is created once and can
 * be passed straight into Material3 slot parameters. Icon lambdas go into icon buttons. The
 * RowScope ones go into button content. The plain ones serve as dialog titles, bodies or field
 * labels. dismissibleSnackbar is meant for a snackbar host, and it reuses closeIcon for its
 * dismiss button.
 */
package com.lanlavo.fastai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Shared, capture-free composable content used by the chat screen. */
internal object ChatScreenSlots {
    /**
     * Uses the same Close glyph as closeIcon and closeRedIcon, but with its own content
     * description, so a screen reader announces "cancel" rather than "close".
     */
    internal val cancelIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Отказ"
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад"
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons. maxLines = 1 keeps this
     * label to a single line even when the row is narrow.
     */
    internal val optionsText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Опции",
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }

    internal val chooseText: @Composable RowScope.() -> Unit = {
        Text("Избери")
    }

    internal val copyChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Копирай целия чат"
        )
    }

    internal val clearChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteSweep,
            contentDescription = "Изчисти чата"
        )
    }

    /**
     * Besides standing alone, this is the content of the dismiss button in dismissibleSnackbar.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Затвори"
        )
    }

    // Snackbar with a close button that dismisses it.
    internal val dismissibleSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            dismissAction = {
                IconButton(
                    onClick = remember(data) {
                        {
                            // remember(data) keeps one click lambda for as long as the same
                            // SnackbarData is shown. It builds a new one when another snackbar
                            // replaces it, so the click always dismisses the snackbar on screen.
                            // Dismissing makes the pending showSnackbar call return Dismissed.
                            data.dismiss()
                        }
                    },
                    content = closeIcon
                )
            }
        ) {
            Text(data.visuals.message)
        }
    }

    /**
     * The Long is read as a packed ARGB value. The tint replaces the default content color, which
     * sets this close icon apart from the plain one.
     */
    internal val closeRedIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Затвори",
            tint = Color(4291176488)
        )
    }

    /**
     * Confirm label for the save-as-report flow. cancelOutlinedText gives the matching cancel
     * label.
     */
    internal val confirmSaveText: @Composable RowScope.() -> Unit = {
        Text("Потвърди запис")
    }

    internal val cancelOutlinedText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    internal val scanIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCodeScanner,
            contentDescription = "Сканирай QR / баркод"
        )
    }

    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send, contentDescription = "Изпрати"
        )
    }

    internal val saveText: @Composable RowScope.() -> Unit = {
        Text("Запиши")
    }

    internal val cancelSaveText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * The title and label slots take no RowScope. That fits the dialog title and text field label
     * parameters, which are plain composable lambdas.
     */
    internal val saveToReportsTitle: @Composable () -> Unit = {
        Text("Запиши в Лични справки")
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text("Заглавие")
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    /**
     * Modifier.fillMaxWidth stretches the text across the whole row, so long labels like this one
     * span the full width of their button or menu entry.
     */
    internal val shareText: @Composable RowScope.() -> Unit = {
        Text(
            "Сподели (Viber, WhatsApp, имейл…)",
            Modifier.fillMaxWidth()
        )
    }

    internal val exportCsvText: @Composable RowScope.() -> Unit = {
        Text(
            "Експорт CSV → Документи",
            Modifier.fillMaxWidth()
        )
    }

    internal val saveToReportsText: @Composable RowScope.() -> Unit = {
        Text(
            "Запиши в Лични справки",
            Modifier.fillMaxWidth()
        )
    }

    internal val copyText: @Composable RowScope.() -> Unit = {
        Text(
            "Копирай",
            Modifier.fillMaxWidth()
        )
    }

    internal val clearText: @Composable RowScope.() -> Unit = {
        Text("Изчисти")
    }

    internal val cancelClearText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * This title goes with clearChatMessage in the confirmation dialog. clearText and
     * cancelClearText supply that dialog's buttons.
     */
    internal val clearChatTitle: @Composable () -> Unit = {
        Text("Изчистване на чата")
    }

    internal val clearChatMessage: @Composable () -> Unit = {
        Text(
            "Изтрива историята на екрана и контекста към AI. Личните справки остават. Новият разговор започва от нула (по-малко токени, без стар контекст)."
        )
    }

    /**
     * Per-message actions: this copies a single message, while copyChatIcon copies the whole
     * conversation.
     */
    internal val copyMessageIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Копирай съобщението"
        )
    }

    /**
     * The per-message save action, matching the "Лични справки" save entries above.
     */
    internal val saveReportIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Save,
            contentDescription = "Запиши като лична справка"
        )
    }
}
