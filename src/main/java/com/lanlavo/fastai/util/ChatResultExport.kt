/*
 * Keeps the selected user and assistant messages and renders them as plain text or as UTF-8 CSV
 * bytes. The CSV uses a pipe table from the newest assistant reply when one exists, and otherwise
 * lists every message. The result is either saved to Documents, through MediaStore on Android 10
 * and later or to the app's external files directory before that, or shared through a chooser.
 */
package com.lanlavo.fastai.util

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.lanlavo.fastai.ui.ChatMessage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Експорт на избрани съобщения от чата като текст или CSV.
 */
object ChatResultExport {
    fun selectedMessages(all: List<ChatMessage>, selectedIds: Set<String>): List<ChatMessage> =
        all.filter { it.id in selectedIds && (it.role == "user" || it.role == "assistant") }

    /**
     * Всяко съобщение: роля, `:`, нов ред и текст; съобщенията се разделят с празен ред.
     */
    fun plainText(messages: List<ChatMessage>): String {
        return messages.joinToString("\n\n") { msg ->
            val name = if (msg.role == "user") "" else "FastBoss"
            "$name:\n${msg.text.trim()}"
        }.trim()
    }

    /**
     * CSV: таблицата от последния отговор на асистента, ако има такава, иначе роля и текст
     * на всяко съобщение, разделени с ';'.
     */
    fun toCsv(messages: List<ChatMessage>): ByteArray {
        val table = extractPipeTable(messages)
        val body: String
        // A table, when found, replaces all messages, user ones included, so the CSV then has no
        // role column.
        if (table != null) {
            body = table.joinToString("\n") { it.joinToString(";") { c -> csvEscape(c) } }
        } else {
            val b = StringBuilder("Роля;Текст\n")
            messages.forEach { msg ->
                val who = if (msg.role == "user") "" else "FastBoss"
                b.append(csvEscape(who)).append(';').append(csvEscape(msg.text.trim())).append('\n')
            }
            body = b.toString()
        }
        val output = "" + body
        return output.toByteArray(Charsets.UTF_8)
    }

    fun defaultFileBaseName(): String =
        "FastBoss_${SimpleDateFormat("", Locale.US).format(Date())}"

    fun saveCsvToDocuments(
        context: Context,
        fileBaseName: String,
        csvBytes: ByteArray,
    ): String {
        // The extension is added only if it is missing, compared case-insensitively, so Report.CSV
        // stays as it is.
        val name = if (fileBaseName.endsWith(".csv", ignoreCase = true)) fileBaseName else "$fileBaseName.csv"
        // On Android 10 and later the file goes through MediaStore into Documents/FastBoss. A null
        // insert result or stream throws IllegalStateException through error(), and the returned
        // string is a display path, not a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DOCUMENTS}/FastBoss",
                )
            }
            val ct = MediaStore.Files.getContentUri("external")
            val uri = context.contentResolver.insert(ct, values) ?: error("Неуспешен запис в Документи.")
            context.contentResolver.openOutputStream(uri).use { os ->
                if (os == null) error("Неуспешен запис в Документи.")
                os.write(csvBytes)
            }
            return "Документи/FastBoss/$name"
        }
        // Older versions write to the app-specific Documents directory and return the file's
        // absolute path.
        val root = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "FastBoss")
        if (!root.exists()) root.mkdirs()
        val f = File(root, name)
        f.writeBytes(csvBytes)
        return f.absolutePath
    }

    fun sharePlainText(context: Context, text: String) {
        if (text.isBlank()) throw IllegalArgumentException("Няма текст за споделяне.")
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "FastBoss")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(i, "Сподели чрез"))
    }

    fun shareCsvFile(
        context: Context,
        fileBaseName: String,
        csvBytes: ByteArray,
    ) {
        val dir = File(context.cacheDir, "chat_share")
        dir.mkdirs()
        // Earlier shared files are removed first so the cache keeps only the latest export, and
        // failures to delete are ignored.
        dir.listFiles()?.forEach { f -> runCatching { f.delete() } }
        val n = if (fileBaseName.endsWith(".csv", ignoreCase = true)) fileBaseName else "$fileBaseName.csv"
        val file = File(dir, n)
        file.writeBytes(csvBytes)
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "FastBoss")
            putExtra(Intent.EXTRA_TEXT, "Резултат от FastBoss")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData alongside the read grant lets the app picked in the chooser open
            // the uri.
            clipData = ClipData.newUri(context.contentResolver, "FastBoss", uri)
        }
        context.startActivity(Intent.createChooser(intent, "Сподели чрез"))
    }

    private fun csvEscape(raw: String): String {
        // Line endings are unified first so a CR LF pair counts as one newline. A cell containing
        // a semicolon, a quote or a newline is wrapped in quotes with its quotes doubled, so a"b;c
        // becomes "a""b;c".
        val t = raw.replace("\r\n", "\n").replace('\r', '\n')
        if (';' !in t && '"' !in t && '\n' !in t) return t
        return "\"" + t.replace("\"", "\"\"") + "\""
    }

    /**
     * Таблицата с `|` от последния отговор на асистента (поне два реда и две колони), иначе null.
     */
    private fun extractPipeTable(messages: List<ChatMessage>): List<List<String>>? {
        // Scans newest first and returns the first table that has at least two rows and a first
        // row of two or more cells.
        for (msg in messages.asReversed()) {
            if (msg.role != "assistant") continue
            parsePipeTable(msg.text)?.takeIf { it.size >= 2 && (it.getOrNull(0)?.size ?: 0) >= 2 }?.let { return it }
        }
        return null
    }

    private fun parsePipeTable(text: String): List<List<String>>? {
        // Keeps non-empty lines that contain a pipe and drops separator rows made only of pipes,
        // dashes, colons and spaces, such as |---|:--:|.
        val lines = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.contains('|') }
            .filterNot { l ->
                l.all { c -> c == '|' || c == '-' || c == ':' || c == ' ' }
            }
            .toList()
        if (lines.size < 2) return null
        val rows = lines.map { line -> line.trim(*charArrayOf()).split(*charArrayOf()).map { it.trim() } }
        val w = rows.maxOf { it.size }
        if (w < 2) return null
        // More than half of the rows must have two or more cells, so with 5 rows at least 3 must.
        if (rows.count { it.size >= 2 } < (rows.size / 2) + 1) return null
        // Short rows are padded with empty cells up to the widest row, so rows of 3 and 2 cells
        // both end up with 3.
        return rows.map { r ->
            if (r.size < w) r + List(w - r.size) { "" } else r
        }
    }
}
