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
internal object ComposableSingletonsChatScreenKt {
    /**
     * Each piece of content is held once in this object, so every use gets the same lambda
     * instance rather than a new one on each composition. None of them capture state, which keeps
     * that sharing valid.
     */
    private val cancelIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Отказ"
        )
    }

    private val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад"
        )
    }

    /**
     * A single line keeps the label from wrapping inside the row.
     */
    private val optionsText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Опции",
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }

    private val chooseText: @Composable RowScope.() -> Unit = {
        Text("Избери")
    }

    private val copyChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Копирай целия чат"
        )
    }

    private val clearChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteSweep,
            contentDescription = "Изчисти чата"
        )
    }

    /**
     * The snackbar's dismiss button also uses this icon, so changing its description changes that
     * button too.
     */
    private val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Затвори"
        )
    }

    // Snackbar with a close button that dismisses it.
    private val dismissibleSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            dismissAction = {
                IconButton(
                    onClick = remember(data) {
                        {
                            // The handler is keyed on data, so a new snackbar gets a handler that
                            // dismisses that snackbar and not an earlier one.
                            data.dismiss()
                        }
                    },
                    content = closeIcon
                )
            }
        ) {
            // Only the message is shown. An action label in the visuals is never rendered here.
            Text(data.visuals.message)
        }
    }

    /**
     * The tint is a fixed ARGB value, so this icon ignores the theme's content color.
     */
    private val closeRedIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Затвори",
            tint = Color(4291176488)
        )
    }

    /**
     * The RowScope receiver lets these texts fill button content slots, which lay out their
     * children in a row.
     */
    private val confirmSaveText: @Composable RowScope.() -> Unit = {
        Text("Потвърди запис")
    }

    /**
     * This text is the same as in cancelSaveText and cancelClearText, but each has its own
     * instance, so editing one label leaves the other dialogs unchanged.
     */
    private val cancelOutlinedText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    private val scanIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCodeScanner,
            contentDescription = "Сканирай QR / баркод"
        )
    }

    private val sendIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send, contentDescription = "Изпрати"
        )
    }

    private val saveText: @Composable RowScope.() -> Unit = {
        Text("Запиши")
    }

    private val cancelSaveText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    private val saveToReportsTitle: @Composable () -> Unit = {
        Text("Запиши в Лични справки")
    }

    private val titleLabel: @Composable () -> Unit = {
        Text("Заглавие")
    }

    private val closeText: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }

    /**
     * Filling the width makes the text span the whole row, which keeps these menu entries the same
     * width.
     */
    private val shareText: @Composable RowScope.() -> Unit = {
        Text(
            "Сподели (Viber, WhatsApp, имейл…)",
            Modifier.fillMaxWidth()
        )
    }

    private val exportCsvText: @Composable RowScope.() -> Unit = {
        Text(
            "Експорт CSV → Документи",
            Modifier.fillMaxWidth()
        )
    }

    private val saveToReportsText: @Composable RowScope.() -> Unit = {
        Text(
            "Запиши в Лични справки",
            Modifier.fillMaxWidth()
        )
    }

    private val copyText: @Composable RowScope.() -> Unit = {
        Text(
            "Копирай",
            Modifier.fillMaxWidth()
        )
    }

    private val clearText: @Composable RowScope.() -> Unit = {
        Text("Изчисти")
    }

    private val cancelClearText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    private val clearChatTitle: @Composable () -> Unit = {
        Text("Изчистване на чата")
    }

    /**
     * This text tells the user that clearing drops the on-screen history and the AI context but
     * keeps personal reports, so it must stay in line with what the clear action really removes.
     */
    private val clearChatMessage: @Composable () -> Unit = {
        Text(
            "Изтрива историята на екрана и контекста към AI. Личните справки остават. Новият разговор започва от нула (по-малко токени, без стар контекст)."
        )
    }

    private val copyMessageIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Копирай съобщението"
        )
    }

    private val saveReportIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Save,
            contentDescription = "Запиши като лична справка"
        )
    }

    /**
     * These accessors only return the shared instances above. They never build new lambdas.
     */
    fun `getLambda$_39454197$app`(): @Composable () -> Unit = cancelIcon

    fun `getLambda$1534795924$app`(): @Composable () -> Unit = backIcon

    fun `getLambda$_915827165$app`(): @Composable RowScope.() -> Unit = optionsText

    fun `getLambda$648140282$app`(): @Composable RowScope.() -> Unit = chooseText

    fun `getLambda$_875906695$app`(): @Composable () -> Unit = copyChatIcon

    fun `getLambda$_1178234782$app`(): @Composable () -> Unit = clearChatIcon

    fun `getLambda$_346293845$app`(): @Composable () -> Unit = closeIcon

    fun `getLambda$_634841827$app`(): @Composable (SnackbarData) -> Unit = dismissibleSnackbar

    fun `getLambda$894207092$app`(): @Composable () -> Unit = closeRedIcon

    fun `getLambda$_1398540220$app`(): @Composable RowScope.() -> Unit = confirmSaveText

    fun `getLambda$_1699989434$app`(): @Composable RowScope.() -> Unit = cancelOutlinedText

    fun `getLambda$_689689447$app`(): @Composable () -> Unit = scanIcon

    fun `getLambda$439300241$app`(): @Composable () -> Unit = sendIcon

    fun `getLambda$574544218$app`(): @Composable RowScope.() -> Unit = saveText

    fun `getLambda$_707628068$app`(): @Composable RowScope.() -> Unit = cancelSaveText

    fun `getLambda$_866614623$app`(): @Composable () -> Unit = saveToReportsTitle

    fun `getLambda$1428695666$app`(): @Composable () -> Unit = titleLabel

    fun `getLambda$621044995$app`(): @Composable RowScope.() -> Unit = closeText

    fun `getLambda$801849214$app`(): @Composable RowScope.() -> Unit = shareText

    fun `getLambda$902227125$app`(): @Composable RowScope.() -> Unit = exportCsvText

    fun `getLambda$2065808310$app`(): @Composable RowScope.() -> Unit = saveToReportsText

    fun `getLambda$_1065577801$app`(): @Composable RowScope.() -> Unit = copyText

    fun `getLambda$606794850$app`(): @Composable RowScope.() -> Unit = clearText

    fun `getLambda$1094841956$app`(): @Composable RowScope.() -> Unit = cancelClearText

    fun `getLambda$_1367382039$app`(): @Composable () -> Unit = clearChatTitle

    fun `getLambda$1024125162$app`(): @Composable () -> Unit = clearChatMessage

    fun `getLambda$1898420990$app`(): @Composable () -> Unit = copyMessageIcon

    fun `getLambda$1903477173$app`(): @Composable () -> Unit = saveReportIcon
}
