/*
 * Runs a loopback HTTP server and a [PublicUrlFetcher] with injected name resolution and address
 * filter, to check how media URLs are downloaded before the model sees them. A full turn goes
 * through [LangChain4jModelClient], which has the fetcher download URL attachments and passes the
 * image on as inline content. Direct fetchBlocking calls check the rules alone: https only by
 * default, every resolved address and redirect hop filtered, and caps on size and time. The last
 * case checks [PublicUrlFetcher.isPublic] on literal addresses.
 */
package com.altatix.aiagent.attachment

import com.altatix.aiagent.Agent
import com.altatix.aiagent.internal.attachment.PublicUrlFetcher
import com.altatix.aiagent.internal.attachment.PublicUrlFetcher.MediaFetchException
import com.altatix.aiagent.internal.model.LangChain4jModelClient
import com.altatix.aiagent.message.Attachment
import com.altatix.aiagent.turn.CompletionVerdict
import com.altatix.aiagent.turn.TurnRequest
import com.sun.net.httpserver.HttpServer
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MediaUrlTest {
    /**
     * A 7x5 PNG, so the model's report of the first image's size shows the downloaded bytes
     * arrived intact.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** A local server: /cat.png serves an image, /moved redirects to another host, /big streams 4 KB in chunks, /slow stalls, /drip sends a byte every 100 ms. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/cat.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        createContext("/moved") {
            // The redirect points, on the same port, at inside.test, a host the injected resolver
            // maps to an address the filter refuses.
            it.responseHeaders.add("Location", "http://inside.test:${address.port}/cat.png")
            it.sendResponseHeaders(302, -1)
            it.close()
        }
        // A length of 0 makes HttpServer send the body chunked, so no size is announced and the
        // cap can only be hit while reading.
        createContext("/big") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> repeat(4) { out.write(ByteArray(1024)); out.flush() } } }
        // The stall comes before any headers, so the timeout must also cover waiting for the
        // response to begin.
        createContext("/slow") { Thread.sleep(1500); it.sendResponseHeaders(200, -1); it.close() }
        // The 20 bytes take about 2 s in all, with reads never more than 100 ms apart; the check
        // below expects a 300 ms limit to end the fetch long before the body completes.
        createContext("/drip") { it.sendResponseHeaders(200, 20); it.responseBody.use { out -> repeat(20) { Thread.sleep(100); out.write(1); out.flush() } } }
        start()
    }
    private val base = "http://outside.test:${server.address.port}"

    @AfterTest
    fun stop() = server.stop(0)

    /** Every host resolves to loopback, which only counts as allowed for 127.0.0.1; inside.test gets 127.0.0.2. */
    private fun fetcher(maxBytes: Long = 1024, timeout: Duration = Duration.ofSeconds(5)) = PublicUrlFetcher(
        maxBytes = maxBytes,
        timeout = timeout,
        resolve = { host -> listOf(InetAddress.getByName(if (host == "inside.test") "127.0.0.2" else "127.0.0.1")) },
        allowed = { it.hostAddress == "127.0.0.1" },
        httpsOnly = false,
    )

    /** Says how many images it was given and how large the first one is, from the bytes it received. */
    private class ImageCountingModel : ChatModel {
        override fun doChat(request: ChatRequest): ChatResponse {
            val images = request.messages().filterIsInstance<UserMessage>().flatMap { it.contents() }.filterIsInstance<ImageContent>()
            val first = images.firstOrNull()?.image()?.base64Data()?.let { ImageIO.read(Base64.getDecoder().decode(it).inputStream()) }
            return ChatResponse.builder().aiMessage(AiMessage.from("${images.size} image(s), the first ${first?.width}x${first?.height}")).build()
        }
    }

    private fun turn(url: String, fetcher: PublicUrlFetcher) = runBlocking {
        // The fake ChatModel sits behind the agent's model client, and the fetcher downloads URL
        // attachments for it.
        Agent.builder("viewer").model(LangChain4jModelClient(ImageCountingModel(), mediaFetcher = fetcher)).noInjectionGuard().build()
            .run(TurnRequest("c-1", "What is in the picture?", attachments = listOf(Attachment.fromUrl("image/png", url, "cat.png"))))
    }

    @Test
    fun `a media URL is downloaded by PublicUrlFetcher and reaches the model inline`() {
        assertEquals("1 image(s), the first 7x5", turn("$base/cat.png", fetcher()).text)
    }

    @Test
    fun `with its defaults PublicUrlFetcher never contacts a loopback address`() {
        // With the defaults, the turn fails because the URL points at loopback, and the error
        // names the non-public address.
        val result = turn("https://127.0.0.1:${server.address.port}/cat.png", PublicUrlFetcher())
        assertNotEquals(CompletionVerdict.FINISHED, result.verdict)
        assertContains(result.error.orEmpty(), "127.0.0.1 resolves to a non-public address (127.0.0.1), which is not fetched")
        // An http URL fails on its scheme, and the message names that scheme.
        val plain = assertFailsWith<MediaFetchException> { PublicUrlFetcher().fetchBlocking("http://localhost/cat.png") }
        assertEquals("Only https URLs are fetched, got http", plain.message)
    }

    @Test
    fun `each redirect hop is checked, and size and time are capped`() {
        // The first hop passes; the redirect's host resolves to the address the filter refuses,
        // and that hop is named in the error.
        val moved = assertFailsWith<MediaFetchException> { fetcher().fetchBlocking("$base/moved") }
        assertEquals("inside.test resolves to a non-public address (127.0.0.2), which is not fetched", moved.message)
        // The body is 4 KB against a 1000-byte cap; the message names the host and the cap.
        val big = assertFailsWith<MediaFetchException> { fetcher(maxBytes = 1000).fetchBlocking("$base/big") }
        assertEquals("The file at outside.test is larger than the 1000 bytes allowed", big.message)
        val dripped = System.nanoTime()
        assertFailsWith<MediaFetchException> { fetcher(timeout = Duration.ofMillis(300)).fetchBlocking("$base/drip") }
        // 1200 ms leaves margin over the 300 ms limit while staying well under the 2 s the body
        // needs.
        assertTrue(Duration.ofNanos(System.nanoTime() - dripped) < Duration.ofMillis(1200), "the body takes 2 s")
        val started = System.nanoTime()
        assertFailsWith<MediaFetchException> { fetcher(timeout = Duration.ofMillis(300)).fetchBlocking("$base/slow") }
        assertTrue(Duration.ofNanos(System.nanoTime() - started) < Duration.ofMillis(1200), "the server stalls for 1.5 s")
    }

    @Test
    fun `private, reserved and embedded private addresses are not public`() {
        // The filter keeps any literal that isPublic accepts, so an empty result means every
        // listed address was refused.
        val blocked = listOf("10.1.2.3", "172.20.0.1", "192.168.1.1", "100.64.0.1", "169.254.169.254", "198.18.0.1", "203.0.113.9", "::ffff:10.0.0.1", "2002:c0a8:0101::1", "64:ff9b::a00:1", "fd00::1", "fe80::1", "2001:db8::1")
        assertEquals(emptyList(), blocked.filter { PublicUrlFetcher.isPublic(InetAddress.getByName(it)) })
        assertEquals(listOf(true, true), listOf("93.184.216.34", "2606:4700::1111").map { PublicUrlFetcher.isPublic(InetAddress.getByName(it)) })
    }
}
