/*
 * Checks how an agent with documents enabled turns attached files into text for its model. The
 * formats covered are PDF, DOCX, legacy DOC, PPTX, XLSX, CSV, HTML, Markdown, RTF, plain text and
 * files fetched by URL. Each test builds its file in memory with PDFBox, POI or raw bytes and runs
 * one turn of a fresh agent. That agent's QuotingModel answers with the extracted text plus the
 * names of files passed through unread, and the test asserts on that answer. The remaining tests
 * cover refusals and their messages (encrypted, unreadable, oversized, unknown type, slow parser)
 * and the truncation notes for the character, page and row limits.
 */
package com.altatix.aiagent.document

import com.altatix.aiagent.Agent
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.turn.TurnResult
import dev.langchain4j.data.document.Document
import dev.langchain4j.data.document.DocumentParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

class DocumentsTest {
    /** Quotes back every document it was given and names the files it got as they are. */
    private class QuotingModel : ModelClient {
        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            // Only the last user message matters. Documents read as text arrive in its documents
            // list, while files passed through unread stay as attachments, shown as "[file name:
            // type]".
            val user = request.messages.filterIsInstance<UserMessage>().last()
            val files = user.attachments.map { "[file ${it.name}: ${it.mimeType}]" }
            return ModelResponse(AssistantMessage((user.documents.map { it.text } + files).joinToString("\n\n")))
        }
    }

    private fun turn(vararg files: Attachment, options: DocumentOptions = DocumentOptions()): TurnResult = runBlocking {
        // A new agent is built for each turn, so the options given apply to that turn alone.
        Agent.builder("reader").model(QuotingModel()).noInjectionGuard().documents(options).build()
            .run(TurnRequest("c-1", "What do the files say?", attachments = files.toList()))
    }

    /**
     * read also requires FINISHED and reports the turn's error on failure, so tests expecting a
     * refusal call turn directly.
     */
    private fun read(file: Attachment, options: DocumentOptions = DocumentOptions()): String =
        turn(file, options = options).also { assertEquals(CompletionVerdict.FINISHED, it.verdict, it.error) }.text

    private fun bytes(write: (ByteArrayOutputStream) -> Unit) = ByteArrayOutputStream().also(write).toByteArray()

    /**
     * Each string becomes one page whose lines start at (40, 700) and step down 14 points. An
     * empty string gives a page with no text, as the scanned-PDF test needs.
     */
    private fun pdf(vararg pages: String, password: String? = null): ByteArray = PDDocument().use { document ->
        for (text in pages) {
            val page = PDPage().also(document::addPage)
            PDPageContentStream(document, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 10f)
                it.newLineAtOffset(40f, 700f)
                text.lines().forEach { line -> it.showText(line); it.newLineAtOffset(0f, -14f) }
                it.endText()
            }
        }
        // The password given becomes the user password, so opening the file requires it.
        password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
        bytes(document::save)
    }

    /**
     * POI reads .doc but cannot start one, so this lays out the smallest Word 97 file by hand: a
     * FIB, one 8-bit text piece, an empty style, no fonts and a blank DOP.
     */
    private fun doc(text: String): ByteArray {
        // ISO_8859_1 takes one byte per character, so chars.size is both the text's byte length
        // and the count written into both streams.
        val chars = text.toByteArray(Charsets.ISO_8859_1)
        // The main stream is a fixed 1024-byte block followed by the text, which is why its size
        // is 1024 plus the text length.
        val main = ByteBuffer.allocate(1024 + chars.size).order(ByteOrder.LITTLE_ENDIAN)
        main.putShort(0, 0xA5EC.toShort()).putShort(2, 0xC1).putShort(10, 0x0200).putShort(12, 0xBF)
        main.putShort(32, 14).putShort(62, 22).putInt(76, chars.size).putShort(152, 0x5D)
        main.put(1024, chars)
        // Writes a pair of ints per index, starting at offset 154 and eight bytes apart; for
        // example, fib(1, 32, 22) writes 32 at 162 and 22 at 166.
        fun fib(index: Int, fc: Int, lcb: Int) = main.putInt(154 + index * 8, fc).putInt(158 + index * 8, lcb)
        val table = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
        table.put(0, 2).putInt(1, 16).putInt(9, chars.size).putInt(15, 0x40000000 or 2048) // the piece table
        table.putShort(32, 18).putShort(34, 1).putShort(36, 10) // one empty style
        fib(33, 0, 21)
        fib(1, 32, 22)
        fib(15, 64, 4)
        fib(31, 128, 500)
        // The two buffers are stored as streams named "WordDocument" and "1Table" in one POIFS
        // container, which is then written out as the returned bytes.
        return POIFSFileSystem().use { fs ->
            fs.createDocument(ByteArrayInputStream(main.array()), "WordDocument")
            fs.createDocument(ByteArrayInputStream(table.array()), "1Table")
            bytes(fs::writeFilesystem)
        }
    }

    private val sentence = "The board approved the budget for the new library on Tuesday."

    @Test
    fun `a PDF reaches the model as its page text under a header`() {
        val text = read(Attachment.of("application/pdf", pdf("$sentence\nWork starts in spring, once the architect has signed the final drawings."), "minutes.pdf"))
        // The header names the file, its type and its page count, and the two lines keep their
        // line break.
        assertContains(text, "### Document: minutes.pdf (PDF, 1 page)\n## Page 1\n\n$sentence\nWork starts in spring")
    }

    @Test
    fun `a PDF with no text layer goes to the model as the file itself`() {
        // The attachment claims application/octet-stream, yet the model gets application/pdf, so
        // the type is recognised from the name or contents. With no text to extract, the file
        // itself is passed on.
        assertEquals("[file scan.pdf: application/pdf]", read(Attachment.of("application/octet-stream", pdf(""), "scan.pdf")))
    }

    @Test
    fun `a DOCX keeps its headings, emphasis and tables`() {
        // The Heading1 style becomes "#", the bold run "**", and the one-row table a Markdown row.
        val docx = XWPFDocument().use { document ->
            document.createParagraph().apply { style = "Heading1" }.createRun().setText("Budget")
            document.createParagraph().createRun().apply { setText("Approved"); isBold = true }
            document.createTable(1, 2).getRow(0).apply { getCell(0).text = "Books"; getCell(1).text = "1200" }
            bytes(document::write)
        }
        val text = read(Attachment.of(DocumentTypes.DOCX, docx, "budget.docx"))
        assertContains(text, "# Budget\n\n**Approved**\n\n| Books | 1200 |")
    }

    @Test
    fun `a legacy DOC is read paragraph by paragraph`() {
        // Paragraphs ending in "\r" come out separated by a blank line, and the header names the
        // format without a page count.
        val text = read(Attachment.of("application/msword", doc("Minutes\r$sentence\r"), "minutes.doc"))
        assertContains(text, "### Document: minutes.doc (Word)\nMinutes\n\n$sentence")
    }

    @Test
    fun `a PPTX is read slide by slide with its title`() {
        val pptx = XMLSlideShow().use { show ->
            show.createSlide().createTextBox().setText("Open the new wing in May")
            bytes(show::write)
        }
        // This file is also declared as octet-stream, yet it is read as PowerPoint, with one "##
        // Slide" section per slide.
        val text = read(Attachment.of("application/octet-stream", pptx, "plan.pptx"))
        assertContains(text, "### Document: plan.pptx (PowerPoint, 1 slide)\n## Slide 1\n\nOpen the new wing in May")
    }

    @Test
    fun `an XLSX becomes one table per sheet`() {
        val xlsx = XSSFWorkbook().use { book ->
            val sheet = book.createSheet("Costs")
            sheet.createRow(0).apply { createCell(0).setCellValue("Item"); createCell(1).setCellValue("Cost") }
            sheet.createRow(1).apply { createCell(0).setCellValue("Shelves"); createCell(1).setCellValue(4500.0) }
            bytes(book::write)
        }
        val text = read(Attachment.of(DocumentTypes.XLSX, xlsx, "costs.xlsx"))
        // The sheet name heads its section and the first row becomes the table header. The number
        // 4500.0 is written as 4500.
        assertContains(text, "## Sheet: Costs\n\n| Item | Cost |\n| --- | --- |\n| Shelves | 4500 |")
    }

    @Test
    fun `HTML, Markdown, RTF and plain text are read as text`() {
        // The expected text shows the h2 as "##", the bold element as "**" and the &amp; entity as
        // a plain &.
        val html = "<html><head><title>x</title></head><body><h2>Notice</h2><p>Closed <b>Monday</b> &amp; Tuesday</p><script>alert(1)</script></body></html>"
        val rtf = """{\rtf1\ansi{\fonttbl{\f0 Arial;}}\f0 The reading room opens at nine.\par}"""
        val text = read(Attachment.of("text/html", html.toByteArray(), "notice.html")) + "\n" +
            read(Attachment.of("text/markdown", "# Rules\n\n- *quiet* please".toByteArray(), "rules.md")) + "\n" +
            read(Attachment.of("application/rtf", rtf.toByteArray(), "hours.rtf")) + "\n" +
            read(Attachment.of("text/plain", "\uFEFFReturn books by Friday.\n".toByteArray(), "note.txt"))
        assertContains(text, "### Document: notice.html (HTML)\n## Notice\n\nClosed **Monday** & Tuesday")
        assertContains(text, "(Markdown)\n# Rules\n\n- *quiet* please")
        assertContains(text, "(RTF)\nThe reading room opens at nine.")
        assertContains(text, "(text)\nReturn books by Friday.")
    }

    @Test
    fun `a document by URL is fetched through the caller's DocumentFetcher`() {
        val fetcher = object : DocumentFetcher {
            // The fetched body names the URL's last path segment and the MIME type, so the
            // assertion shows the fetcher received both.
            override suspend fun fetch(url: String, mimeType: String) = "Fetched ${url.substringAfterLast('/')} as $mimeType".toByteArray()
        }
        val text = read(Attachment.fromUrl("text/plain", "https://files.example/shared/agenda.txt", "agenda.txt"), DocumentOptions(fetcher = fetcher))
        assertContains(text, "Fetched agenda.txt as text/plain")
    }

    @Test
    fun `an encrypted PDF or an unreadable file is refused with the reason, not a crash`() {
        // The encrypted PDF ends the turn as an INVALID_ATTACHMENT rejection with a readable
        // reason instead of throwing.
        val locked = turn(Attachment.of("application/pdf", pdf(sentence, password = "secret"), "locked.pdf"))
        assertEquals(RejectionReason.INVALID_ATTACHMENT, locked.rejection)
        assertEquals("Attachment 'locked.pdf' is password-protected", locked.error)

        val broken = turn(Attachment.of(DocumentTypes.DOCX, "not a zip".toByteArray(), "broken.docx"))
        assertEquals(CompletionVerdict.REJECTED, broken.verdict)
        // The message names the file and the reader's type, followed by the parser's own reason.
        assertContains(broken.error.orEmpty(), "Attachment 'broken.docx' could not be read as Word document: ")
    }

    @Test
    fun `text beyond maxChars and the per-turn total is cut and marked, a file over maxBytes refused`() {
        // The first file's 25 characters are cut to maxChars 20. The second would also fit 20, but
        // only 30 - 20 = 10 of the turn's total remain, so 10 are shown.
        val options = DocumentOptions(maxChars = 20, maxTotalChars = 30)
        val first = Attachment.of("text/plain", "a".repeat(25).toByteArray(), "a.txt")
        val second = Attachment.of("text/plain", "b".repeat(25).toByteArray(), "b.txt")
        val text = turn(first, second, options = options).text
        assertContains(text, "a".repeat(20) + "\n[truncated: showed 20 of 25 characters]")
        assertContains(text, "\n" + "b".repeat(10) + "\n[truncated: showed 10 of 25 characters]")
        // The file's 25 bytes exceed maxBytes 10, so it is refused with the limit named.
        val large = turn(first, options = DocumentOptions(maxBytes = 10))
        assertEquals("Attachment 'a.txt' is larger than the 10 bytes a document may have.", large.error)
    }

    @Test
    fun `PDF pages and sheet rows past their limits are left out with a note`() {
        val options = DocumentOptions(maxPdfPages = 1, maxRowsPerSheet = 1, scannedPdfCharsPerPage = 10)
        val pages = read(Attachment.of("application/pdf", pdf("First page text here", "Second page text"), "two.pdf"), options)
        // With maxPdfPages 1, only the first page's text is shown, followed by a note giving 1 of
        // 2 pages.
        assertContains(pages, "First page text here\n\n[truncated: showed 1 of 2 pages]")
        val rows = read(Attachment.of("text/csv", "name,qty\npens,3\ncups,2\n".toByteArray(), "stock.csv"), options)
        // The CSV's three lines count as three rows and only the first, the header, is kept, so
        // the table has no body rows before the note.
        assertContains(rows, "| name | qty |\n| --- | --- |\n\n[truncated: showed 1 of 3 rows]")
    }

    @Test
    fun `a type with no reader is refused, naming the type to register`() {
        val result = turn(Attachment.of("application/zip", byteArrayOf(80, 75, 3, 4), "archive.zip"))
        // The refusal names the type so that a reader for it can be registered, as the parsers
        // option in the next test does.
        assertContains(result.error.orEmpty(), "Attachment 'archive.zip' has type application/zip, which this agent cannot read.")
    }

    @Test
    fun `a parser past the timeout is refused and its thread interrupted`() {
        val interrupted = CountDownLatch(1)
        // The parser sleeps 10 s and counts the latch down only if interrupted, so the latch
        // proves the thread was interrupted, not merely abandoned.
        val slow = DocumentParser {
            try { Thread.sleep(10_000) } catch (e: InterruptedException) { interrupted.countDown() }
            Document.from("late")
        }
        val options = DocumentOptions(timeout = Duration.ofMillis(200), parsers = mapOf("application/x-slow" to slow))
        val result = turn(Attachment.of("application/x-slow", byteArrayOf(1), "slow.bin"), options = options)
        // The 200 ms timeout appears as 0 s in the message, so the message states whole seconds.
        assertEquals("Attachment 'slow.bin' did not finish reading within 0 s.", result.error)
        // Allows up to 2 s for the interruption to arrive after the turn has returned.
        assertTrue(interrupted.await(2, TimeUnit.SECONDS))
    }
}
