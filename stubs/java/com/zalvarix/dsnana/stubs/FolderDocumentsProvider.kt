/*
 * Serves documents from the folder last passed to serve, shared static state, so serve must run
 * before any query or open.
 */
package com.zalvarix.dsnana.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for Android's storage documents provider (a host part): serves one real folder of this
 * machine as a document tree under the external-storage authority, with document ids
 * "primary:<folder name>/<path>", so that the app's ROM-folder picker and ROM reads run under
 * Robolectric. It answers the tree's child list and document queries (id, display name, MIME type,
 * size) and opens documents for reading. A plain ContentProvider: Robolectric's ContentResolver
 * calls the query form that DocumentsProvider refuses.
 */
class FolderDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(DocumentsContract.getDocumentId(uri))
        val cursor = MatrixCursor(projection ?: COLUMNS)
        val rows = if (uri.lastPathSegment == "children") file.listFiles()?.sortedBy { it.name }.orEmpty() else listOf(file)
        for (row in rows) {
            val values = mapOf(
                Document.COLUMN_DOCUMENT_ID to idOf(row),
                Document.COLUMN_DISPLAY_NAME to row.name,
                Document.COLUMN_MIME_TYPE to if (row.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
                Document.COLUMN_SIZE to row.length()
            )
            cursor.addRow(cursor.columnNames.map { values[it] })
        }
        return cursor
    }

    /**
     * The mode is ignored: every document opens read-only, unlike Android's storage provider,
     * which opens it writable for a "w" mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Answers null here, whereas a documents provider gives the document's MIME type.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)
        private var servedFolder = File(".")
        private val rootId get() = "primary:" + servedFolder.name

        private fun fileOf(documentId: String): File {
            if (documentId != rootId && !documentId.startsWith("$rootId/")) throw FileNotFoundException(documentId)
            return File(servedFolder, documentId.removePrefix(rootId))
        }

        private fun idOf(file: File): String =
            if (file == servedFolder) rootId else rootId + "/" + file.relativeTo(servedFolder).path

        /** Serves [folder] as the tree "primary:<folder name>" and returns the tree's URI. */
        fun serve(folder: File): Uri {
            servedFolder = folder
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java)
                .create(ProviderInfo().apply { authority = AUTHORITY; exported = true; grantUriPermissions = true })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, rootId)
        }

        /** The URI of a file in the served folder, reached through the tree as the app reaches it. */
        fun documentUri(tree: Uri, file: File): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, idOf(file))
    }
}
