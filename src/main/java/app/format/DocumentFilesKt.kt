/*
 * Uri helpers that go through the app's ContentResolver: they open a document as an okio Sink or
 * Source, or delete it even if it no longer exists. Callers own the returned Sink or Source and
 * must close it.
 */
package app.format

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileNotFoundException
import java.io.IOException
import okio.Sink
import okio.Source
import okio.sink
import okio.source

fun Uri.deleteDocumentIfExists(context: Context) {
	try {
		// Non-document URIs are silently left alone.
		if (DocumentsContract.isDocumentUri(context, this)) {
			DocumentsContract.deleteDocument(context.contentResolver, this)
		}
	} catch (e: FileNotFoundException) {
		// Ignore non-existent file
	}
}

@SuppressLint("Recycle")
@Throws(IOException::class)
fun Uri.openForWriting(context: Context): Sink {
	val stream = context.contentResolver.openOutputStream(this)

	if (stream != null) {
		val sink = stream.sink()

		if (sink != null) {
			return sink
		}
	}

	// A null stream from the resolver becomes an IOException, so callers handle one failure type.
	throw IOException("Could not open file for writing")
}

@SuppressLint("Recycle")
@Throws(IOException::class)
fun Uri.openForReading(context: Context): Source {
	val stream = context.contentResolver.openInputStream(this)

	if (stream != null) {
		val source = stream.source()

		if (source != null) {
			return source
		}
	}

	throw IOException("Could not open file for reading")
}
