package com.altatix.aiagent.internal.attachment

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.util.Locale
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Downloads media for a URL attachment.
 *
 * The URL may point at localhost, a metadata service, or an internal host. So the target is
 * resolved here and anything that answers with a non-public address is never contacted. The
 * download happens on the resolved address, so a DNS rebind between the check and the request
 * cannot move it; each redirect hop is checked the same way.
 *
 * Besides the address check it caps the size ([maxBytes]) and the time ([timeout]).
 */
public class PublicUrlFetcher(
    // Defaults: a 20 MB cap, a 20-second budget, and at most three redirects.
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
    private val timeout: Duration = Duration.ofSeconds(20),
    private val maxRedirects: Int = 3,
    private val resolve: (String) -> List<InetAddress> = { host -> InetAddress.getAllByName(host).toList() },
    private val allowed: (InetAddress) -> Boolean = ::isPublic,
    private val httpsOnly: Boolean = true,
) {
    /** Downloads [url], on a blocking thread, and cancels when the coroutine does. */
    public suspend fun fetch(url: String): Fetched = runInterruptible(Dispatchers.IO) { fetchBlocking(url) }

    /** Downloads [url]. Blocks; [fetch] runs it on [Dispatchers.IO]. Throws rather than returning an error body. */
    public fun fetchBlocking(url: String): Fetched {
        // One deadline covers every redirect hop, so a chain of slow hops still ends within one
        // timeout.
        val deadline = System.nanoTime() + timeout.toNanos()
        var current = parse(url)
        // This allows the first request plus up to maxRedirects redirects. With 3, that is four
        // requests at most.
        repeat(maxRedirects + 1) {
            val address = check(current)
            val response = get(current, address, deadline)
            if (response.status in 300..399) {
                val location = response.headers["location"]
                    ?: throw MediaFetchException("$url redirected without a location")
                // A relative Location is resolved against the current URL. Parsing it again
                // applies the scheme, user-info and host rules to every hop.
                val next = try {
                    current.resolve(location.trim())
                } catch (e: IllegalArgumentException) {
                    throw MediaFetchException("$url redirected to an invalid location", e)
                }
                current = parse(next.toString())
                return@repeat
            }
            if (response.status != 200) throw MediaFetchException("$url answered HTTP ${response.status}")
            return Fetched(response.body, response.headers["content-type"])
        }
        throw MediaFetchException("$url redirected more than $maxRedirects times")
    }

    private class Response(
        val status: Int,
        val headers: Map<String, String>,
        val body: ByteArray,
    )

    /** A downloaded file. */
    public class Fetched(
        public val bytes: ByteArray,
        public val contentType: String?,
    )

    /** Which URL could not be fetched, and why. */
    public class MediaFetchException(message: String, cause: Throwable? = null) : IOException(message, cause)

    // GET HTTP/1.1 is written by hand so the address that was checked is the address that is dialed.
    private fun get(
        uri: URI,
        address: InetAddress,
        deadline: Long,
    ): Response {
        val https = uri.scheme.equals("https", ignoreCase = true)
        val port = uri.port.takeIf { it > 0 } ?: if (https) 443 else 80
        val host = uri.host.removePrefix("[").removeSuffix("]")

        /**
         * This is the budget left, in milliseconds, and it throws once nothing is left. A timeout
         * of 0 would mean no limit to connect and soTimeout, so it never returns one.
         */
        fun remaining(): Long = ((deadline - System.nanoTime()) / 1_000_000).also {
            if (it <= 0) throw MediaFetchException("Downloading ${uri.host} took longer than ${timeout.toSeconds()} s")
        }

        val socket = Socket()
        try {
            // Socket timeouts take an Int, so a large budget is clamped.
            socket.connect(InetSocketAddress(address, port), remaining().coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            // This bounds each blocking read, not the whole download.
            socket.soTimeout = remaining().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val stream =
                if (!https) {
                    socket
                } else {
                    // The TLS peer's certificate is checked against the host name ('HTTPS'
                    // endpoint identification).
                    val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, host, port, true) as SSLSocket
                    tls.sslParameters =
                        tls.sslParameters.apply {
                            endpointIdentificationAlgorithm = "HTTPS"
                            // Only a hostname may be sent as SNI.
                            if (!isIpLiteral(host)) serverNames = listOf(SNIHostName(host))
                        }
                    tls.startHandshake()
                    tls
                }
            stream.use {
                val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
                val query = uri.rawQuery?.let { "?$it" } ?: ""
                // The raw authority keeps any explicit port, so the Host header matches the URL as
                // written.
                val authority = uri.rawAuthority
                val request =
                    "GET $path$query HTTP/1.1\r\n" +
                        "Host: $authority\r\n" +
                        "User-Agent: ai-agent-media-fetch\r\n" +
                        "Accept: */*\r\n" +
                        "Accept-Encoding: identity\r\n" +
                        "Connection: close\r\n\r\n"
                it.getOutputStream().apply {
                    write(request.toByteArray(Charsets.US_ASCII))
                    flush()
                }

                // Before each header line and body read, the read timeout shrinks to the budget
                // left, so a slow response still ends at the deadline.
                val paced = { socket.soTimeout = remaining().coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
                val input = BufferedInputStream(it.getInputStream())
                val statusLine = readLine(input)
                // The status is the second space-separated token. For "HTTP/1.1 302 Found" it is
                // 302.
                val status =
                    statusLine.split(' ').getOrNull(1)?.toIntOrNull()?.takeIf { statusLine.startsWith("HTTP/") }
                        ?: throw MediaFetchException("${uri.host} sent an invalid HTTP response")
                val headers = HashMap<String, String>()
                var headerBytes = 0
                while (true) {
                    paced()
                    val line = readLine(input)
                    if (line.isEmpty()) break
                    // This counts characters without the CRLF and caps the total of all header
                    // lines.
                    headerBytes += line.length
                    if (headerBytes > MAX_HEADER_BYTES) throw MediaFetchException("${uri.host} sent too many headers")
                    val colon = line.indexOf(':')
                    // Names are lowercased for lookup. A repeated header keeps its last value, and
                    // lines without a name before ':' are dropped.
                    if (colon > 0) headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] = line.substring(colon + 1).trim()
                }
                // A redirect's body is never read, because only its Location is used.
                if (status in 300..399) return Response(status, headers, ByteArray(0))

                val body =
                    when {
                        // Chunked encoding takes precedence over Content-Length.
                        headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true -> readChunked(input, uri, paced)
                        headers["content-length"] != null -> {
                            val length =
                                headers["content-length"]?.toLongOrNull()
                                    ?: throw MediaFetchException("${uri.host} sent an invalid Content-Length")
                            // A declared length over the cap fails before any body byte is read.
                            if (length > maxBytes) throw tooLarge(uri)
                            readCapped(input, uri, length, paced)
                        }
                        else -> readCapped(input, uri, null, paced)
                    }
                return Response(status, headers, body)
            }
        } catch (error: MediaFetchException) {
            throw error
        } catch (error: IOException) {
            throw MediaFetchException("Downloading from ${uri.host} failed: ${error.message}", error)
        } finally {
            // Close errors are swallowed so they cannot replace the result or the original
            // exception.
            runCatching { socket.close() }
        }
    }

    private fun parse(url: String): URI {
        val uri =
            try {
                URI(url)
            } catch (e: Throwable) {
                throw MediaFetchException("'${url.take(200)}' is not a valid URL")
            }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // https is always accepted, and http only when httpsOnly is false.
        if (scheme != "https" && (scheme != "http" || httpsOnly)) {
            throw MediaFetchException("Only https URLs are fetched, got ${scheme ?: "no scheme"}")
        }
        if (uri.rawUserInfo != null) throw MediaFetchException("URLs with user info are not fetched")
        if (uri.host.isNullOrBlank()) throw MediaFetchException("The URL has no host")
        return uri
    }

    private fun check(uri: URI): InetAddress {
        // An IPv6 literal host is given without its brackets.
        val host = uri.host.removePrefix("[").removeSuffix("]")
        val addresses =
            try {
                resolve(host)
            } catch (error: Throwable) {
                throw MediaFetchException("$host could not be resolved", error)
            }
        if (addresses.isEmpty()) throw MediaFetchException("$host could not be resolved")
        // Every resolved address must pass, not only the one dialed. A single non-public answer
        // rejects the host.
        addresses.firstOrNull { !allowed(it) }?.let {
            throw MediaFetchException("$host resolves to a non-public address (${it.hostAddress}), which is not fetched")
        }
        return addresses.first()
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) throw MediaFetchException("The connection closed before the response headers ended")
            // A bare LF also ends a line, and a trailing CR is stripped.
            if (byte == '\n'.code) return line.toString().removeSuffix("\r")
            if (line.length >= MAX_HEADER_BYTES) throw MediaFetchException("A response header line is too long")
            line.append(byte.toChar())
        }
    }

    private fun readCapped(
        input: InputStream,
        uri: URI,
        length: Long?,
        paced: () -> Unit,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            // With a known length, reading stops exactly at it, so the CRLF after a chunk stays in
            // the stream.
            if (length != null && out.size() >= length) break
            // Reads never go past the declared length. With 20 bytes left, only 20 are requested.
            val want = if (length == null) buffer.size else minOf(buffer.size.toLong(), length - out.size()).toInt()
            paced()
            val read = input.read(buffer, 0, want)
            if (read < 0) break
            out.write(buffer, 0, read)
            // Exactly maxBytes is accepted. Without a length, reading stops once one more read
            // pushes past the cap.
            if (out.size() > maxBytes) throw tooLarge(uri)
        }
        // A declared length that the body falls short of is an error, not a truncated file.
        if (length != null && out.size().toLong() != length) {
            throw MediaFetchException("${uri.host} closed the connection before the body ended")
        }
        return out.toByteArray()
    }

    private fun readChunked(
        input: InputStream,
        uri: URI,
        paced: () -> Unit,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val size =
                readLine(input).substringBefore(';').trim().toLongOrNull(16)
                    ?: throw MediaFetchException("${uri.host} sent an invalid chunk")
            if (size == 0L) break
            // The cap is checked before the chunk is read, using its declared size.
            if (out.size() + size > maxBytes) throw tooLarge(uri)
            out.write(readCapped(input, uri, size, paced))
            readLine(input) // the CRLF that ends the chunk
        }
        return out.toByteArray()
    }

    private fun tooLarge(uri: URI): MediaFetchException = MediaFetchException("The file at ${uri.host} is larger than the $maxBytes bytes allowed")

    public companion object {
        /** 20 MB. */
        public const val DEFAULT_MAX_BYTES: Long = 20 * 1024 * 1024

        private const val MAX_HEADER_BYTES = 32 * 1024

        // A ':' marks an IPv6 literal, and a dotted quad marks IPv4.
        private fun isIpLiteral(host: String): Boolean = host.contains(':') || host.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))

        /**
         * Whether [address] is a public address: not any-local, loopback, link-local, private,
         * multicast, carrier-grade NAT, or reserved for documentation and benchmarking. IPv4
         * addresses embedded in IPv6 ones are checked as IPv4.
         */
        public fun isPublic(address: InetAddress): Boolean {
            if (
                address.isAnyLocalAddress ||
                address.isLoopbackAddress ||
                address.isLinkLocalAddress ||
                address.isSiteLocalAddress ||
                address.isMulticastAddress
            ) {
                return false
            }
            // Bytes are made unsigned, so 0xff compares as 255.
            val b = address.address.map { it.toInt() and 0xff }
            return when (address) {
                !is Inet6Address -> isPublicV4(b)
                else -> {
                    val zeroPrefix = b.subList(0, 10).all { it == 0 }
                    when {
                        // IPv4-mapped (::ffff:0:0/96) and IPv4-compatible (::/96) addresses.
                        zeroPrefix && (b[10] == 0xff && b[11] == 0xff || b[10] == 0 && b[11] == 0) -> isPublicV4(b.subList(12, 16))
                        // An IPv4 address behind NAT64 (64:ff9b::/96) is an IPv4 address.
                        b[0] == 0x00 && b[1] == 0x64 && b[2] == 0xff && b[3] == 0x9b -> {
                            isPublicV4(b.subList(12, 16))
                        }
                        // A 6to4 address (2002::/16) embeds an IPv4 address in bytes 2 to 5.
                        b[0] == 0x20 && b[1] == 0x02 -> isPublicV4(b.subList(2, 6))
                        (b[0] and 0xfe) == 0xfc -> false // fc00::/7 is unique-local, i.e. private
                        b[0] == 0xfe && (b[1] and 0xc0) == 0x80 -> false // fe80::/10 is link-local
                        b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x0d && b[3] == 0xb8 -> false // documentation
                        b[0] == 0x01 && b.subList(1, 8).all { it == 0 } -> false // discard
                        else -> true
                    }
                }
            }
        }

        private fun isPublicV4(b: List<Int>): Boolean {
            // c is the second octet.
            val (a, c) = b[0] to b[1]
            return when {
                a == 0 -> false // 0.0.0.0/8
                a == 10 -> false // 10.0.0.0/8
                a == 127 -> false // 127.0.0.0/8
                a >= 224 -> false // 224.0.0.0 and above: multicast and reserved
                a == 169 && c == 254 -> false // 169.254.0.0/16
                a == 172 && c in 16..31 -> false // 172.16.0.0/12
                a == 192 && c == 168 -> false // 192.168.0.0/16
                a == 100 && c in 64..127 -> false // 100.64.0.0/10 carrier-grade NAT
                a == 192 && c == 0 && (b[2] == 0 || b[2] == 2) -> false // 192.0.0.0/24 and TEST-NET-1
                a == 198 && c in 18..19 -> false // 198.18.0.0/15 benchmarking
                a == 198 && c == 51 && b[2] == 100 -> false // 198.51.100.0/24
                a == 203 && c == 0 && b[2] == 113 -> false // 203.0.113.0/24
                else -> true
            }
        }
    }
}
