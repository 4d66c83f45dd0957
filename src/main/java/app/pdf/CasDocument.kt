package app.pdf

import app.crypto.WrongPasswordException
import java.io.Closeable
import java.io.InputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

/** A CAS (consolidated account statement) PDF, opened with its password (PDFBox). */
class CasDocument private constructor(private val document: PDDocument) : Closeable {
    override fun close() = document.close()

    companion object {
        /**
         * Throws WrongPasswordException when the password does not open the PDF, and IOException
         * when the stream holds no readable PDF.
         */
        fun open(stream: InputStream, password: String): CasDocument = try {
            CasDocument(Loader.loadPDF(RandomAccessReadBuffer(stream), password))
        } catch (e: InvalidPasswordException) {
            throw WrongPasswordException(e)
        }
    }
}
