/*
 * Drives an agent whose fake model reports what attachments reached it, to check how uploads are
 * validated, read and carried across turns. Inline images are checked against their declared type
 * and the limits set in attachments { }. Uploads by reference are read through an
 * [AttachmentStore] scoped to the caller. The three image-history modes decide what later turns
 * see of an earlier image. Every check compares the turn's text or error word for word, so those
 * strings are part of what is tested.
 */
package com.altatix.aiagent.attachment

import com.altatix.aiagent.Agent
import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.message.AssistantMessage
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import com.altatix.aiagent.turn.AgentScope
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.RejectionReason
import com.altatix.aiagent.turn.TurnRequest
import com.altatix.aiagent.turn.TurnResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

class AttachmentsTest {
    /**
     * Reports what it was sent: each user message's documents and files, an image by its size. Asked
     * for an image description, it describes the picture it decodes.
     */
    private class LookingModel : ModelClient {
        override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
            val users = request.messages.filterIsInstance<UserMessage>()
            // A caption request must carry exactly one image in the last user message; single()
            // throws if it carries none or several.
            if (request.purpose == ModelPurpose.IMAGE_DESCRIPTION) {
                val image = ImageIO.read(Base64.getDecoder().decode(users.last().attachments.single().base64).inputStream())
                return ModelResponse(AssistantMessage("A ${image.width}x${image.height} picture"))
            }
            // Documents appear as their text, and files as a bracketed name and type, with the
            // decoded size when the file has inline base64: a 4x3 PNG named chart.png gives
            // "[chart.png: image/png 4x3]".
            val seen = users.flatMap { user ->
                user.documents.map { it.text } + user.attachments.map { file ->
                    val size = file.base64?.let { ImageIO.read(Base64.getDecoder().decode(it).inputStream()) }
                    "[${file.name}: ${file.mimeType}${size?.let { " ${it.width}x${it.height}" }.orEmpty()}]"
                }
            }
            return ModelResponse(AssistantMessage(seen.joinToString("\n")))
        }
    }

    /** Uploads kept in memory, each readable only in the scope that uploaded it. */
    private class MemoryStore(private val owner: AgentScope) : AttachmentStore {
        val files = HashMap<String, Pair<StoredAttachment, ByteArray>>()
        fun put(ref: String, mimeType: String, name: String, bytes: ByteArray) {
            files[ref] = StoredAttachment(ref, mimeType, bytes.size.toLong(), name) to bytes
        }
        /**
         * Any scope other than the owner gets null, the same as for an unknown ref.
         */
        override suspend fun describe(ref: String, scope: AgentScope) = files[ref]?.takeIf { scope == owner }?.first
        override suspend fun read(ref: String, scope: AgentScope) = files[ref]?.takeIf { scope == owner }?.second
        override suspend fun downloadUrl(ref: String, scope: AgentScope, ttl: Duration): String? = null
    }

    /**
     * Writes a blank RGB image in the given ImageIO format, so passing "jpg" yields JPEG bytes
     * that a case can then declare as PNG.
     */
    private fun image(width: Int, height: Int, format: String = "png"): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

    private val alice = AgentScope(tenantId = "t-1", userId = "alice")

    /**
     * The injection guard is turned off, and configure runs after that and before build, so each
     * case adds only its attachment settings.
     */
    private fun agent(configure: AgentBuilder.() -> Unit = {}): Agent =
        Agent.builder("viewer").model(LookingModel()).noInjectionGuard().apply(configure).build()

    /**
     * Every turn sends the same text as alice in conversation "c-1", so turns of one agent share
     * history; a call with no files sends a turn without attachments.
     */
    private fun Agent.turn(vararg files: Attachment, conversation: String = "c-1"): TurnResult = runBlocking {
        run(TurnRequest(conversation, "Look at this", scope = alice, attachments = files.toList()))
    }

    @Test
    fun `an image upload reaches the model when its bytes match its type`() {
        val result = agent().turn(Attachment.of("image/png", image(4, 3), "chart.png"))
        assertEquals("[chart.png: image/png 4x3]", result.text)
    }

    @Test
    fun `image bytes that do not match the declared type are refused`() {
        // The message names both the declared type and the type detected from the bytes.
        val jpeg = agent().turn(Attachment.of("image/png", image(4, 3, "jpg"), "photo.png"))
        assertEquals(RejectionReason.INVALID_ATTACHMENT, jpeg.rejection)
        assertEquals("Attachment 'photo.png' was sent as image/png, but its content is image/jpeg.", jpeg.error)
        val text = agent().turn(Attachment.of("image/gif", "GIF90a not really".toByteArray(), "anim.gif"))
        assertEquals("Attachment 'anim.gif' was sent as image/gif, but its content is not a GIF image.", text.error)
    }

    @Test
    fun `AttachmentOptions refuse an image over the size cap or of a type not allowed`() {
        // The second file is PNG bytes labelled image/webp; its expected error is the type
        // refusal, which lists the accepted types.
        val strict = agent { attachments { maxMediaBytes = 40; imageTypes = setOf("image/png") } }
        val large = strict.turn(Attachment.of("image/png", image(64, 64), "big.png"))
        assertEquals("Attachment 'big.png' is larger than the 40 bytes an image or audio file may have.", large.error)
        val webp = strict.turn(Attachment.of("image/webp", image(1, 1), "small.webp"))
        assertEquals("Attachment 'small.webp' has type image/webp, which this agent does not accept. Send an image of type image/png.", webp.error)
    }

    @Test
    fun `uploads are read by ref from the caller's AttachmentStore`() {
        val store = MemoryStore(alice)
        store.put("ref-doc", "text/plain", "notes.txt", "Bring the signed contract.".toByteArray())
        store.put("ref-img", "image/png", "plan.png", image(5, 2))
        // Each reference carries only a ref and a type; the store supplies the name and the bytes
        // from which the document text and the image size are read.
        val result = agent { attachments(store) }.turn(Attachment.uploaded("ref-doc", "text/plain"), Attachment.uploaded("ref-img", "image/png"))
        assertEquals("### Document: notes.txt (text)\nBring the signed contract.\n[plan.png: image/png 5x2]", result.text)
    }

    @Test
    fun `an upload that is missing, of another type, or refused by the store is rejected`() {
        // Delegates to a MemoryStore but replaces describe: the quarantined ref throws, "ref-png"
        // is described as a 10-byte PNG, and any other ref is rejected as unknown.
        val store = object : AttachmentStore by MemoryStore(alice) {
            override suspend fun describe(ref: String, scope: AgentScope): StoredAttachment = when (ref) {
                "ref-quarantined" -> throw AttachmentRejectedException("it failed the virus scan")
                else -> StoredAttachment(ref, "image/png", 10, "x.png").takeIf { ref == "ref-png" } ?: throw AttachmentRejectedException("unknown $ref")
            }
        }
        val agent = agent { attachments(store) }
        assertEquals("Attachment 'scan.pdf' was refused: it failed the virus scan", agent.turn(Attachment.uploaded("ref-quarantined", "application/pdf", "scan.pdf")).error)
        assertEquals("Attachment 'x.pdf' was sent as application/pdf, but the uploaded file is image/png.", agent.turn(Attachment.uploaded("ref-png", "application/pdf", "x.pdf")).error)
        // A plain MemoryStore returns null for an unknown ref, which gives "not found"; the upload
        // has no name, so the message labels it '#1'.
        val missing = agent { attachments(MemoryStore(alice)) }.turn(Attachment.uploaded("ref-gone", "text/plain"))
        assertContains(missing.error.orEmpty(), "Attachment '#1' was not found")
    }

    @Test
    fun `DESCRIBE has the model caption an image, and later turns see the caption instead`() {
        // With DESCRIBE, the later turn has no attachment and gets the caption the model wrote for
        // the image ("A 6x4 picture"), never the image's size line.
        val agent = agent { attachments { imageHistory = ImageHistory.DESCRIBE } }
        assertEquals("[cat.png: image/png 6x4]", agent.turn(Attachment.of("image/png", image(6, 4), "cat.png")).text)
        val later = agent.turn()
        assertEquals(CompletionVerdict.FINISHED, later.verdict, later.error)
        assertContains(later.text, "[image: cat.png, sent earlier and no longer attached. A description made when it was sent:]\nA 6x4 picture")
        assertFalse("image/png 6x4" in later.text)
    }

    @Test
    fun `KEEP sends earlier images again, CURRENT_TURN leaves a placeholder`() {
        // With KEEP, the turn without attachments still reports the 2x2 image, so the earlier
        // image was sent again.
        val keep = agent { attachments { imageHistory = ImageHistory.KEEP } }
        keep.turn(Attachment.of("image/png", image(2, 2), "a.png"))
        assertEquals("[a.png: image/png 2x2]", keep.turn().text)
        // With CURRENT_TURN, the earlier image becomes a placeholder that gives only its name.
        val current = agent { attachments { imageHistory = ImageHistory.CURRENT_TURN } }
        current.turn(Attachment.of("image/png", image(2, 2), "a.png"))
        assertEquals("[image: a.png, sent earlier]", current.turn().text)
    }
}
