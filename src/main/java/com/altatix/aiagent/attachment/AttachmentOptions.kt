package com.altatix.aiagent.attachment

import com.altatix.aiagent.AgentDsl
import java.time.Duration

/**
 * Validated media-attachment configuration.
 *
 * @property store store for media bytes; may be `null`.
 * @property maxMediaBytes per-part size cap; positive.
 * @property urlTtl download URL TTL; positive.
 * @property imageHistory how images are carried across the conversation; default [ImageHistory.AUTO].
 * @property describerModel optional model used to describe images; must not be blank when set.
 * @property descriptionMaxChars positive char bound on a description.
 * @property descriptionTimeout positive timeout for describing one image.
 * @property imageTypes lower-case `image/` MIME allow-list, e.g. `image/png`.
 * @property audioTypes lower-case `audio/` MIME allow-list, e.g. `audio/wav`.
 */
public data class AttachmentOptions(
    public val store: AttachmentStore? = null,
    public val maxMediaBytes: Long = 20 * 1024 * 1024,
    public val urlTtl: Duration = Duration.ofMinutes(10),
    public val imageHistory: ImageHistory = ImageHistory.AUTO,
    public val describerModel: String? = null,
    public val descriptionMaxChars: Int = 800,
    public val descriptionTimeout: Duration = Duration.ofSeconds(20),
    public val imageTypes: Set<String> = DEFAULT_IMAGE_TYPES,
    public val audioTypes: Set<String> = DEFAULT_AUDIO_TYPES,
) {
    init {
        // The default is 20 * 1024 * 1024 = 20,971,520 bytes per part. Zero or a negative value
        // fails construction with IllegalArgumentException.
        require(maxMediaBytes > 0) { "maxMediaBytes must be positive" }
        // Both checks are needed so that zero and negative durations are rejected.
        require(!urlTtl.isNegative && !urlTtl.isZero) { "urlTtl must be positive" }
        // Null means no describer model is set. A blank string is rejected rather than treated as
        // null.
        require(describerModel == null || describerModel.isNotBlank()) { "describerModel must not be blank" }
        require(descriptionMaxChars > 0) { "descriptionMaxChars must be positive" }
        require(!descriptionTimeout.isNegative && !descriptionTimeout.isZero) { "descriptionTimeout must be positive" }
        // Each entry must already be trimmed and lower-case, so "Image/PNG" or " image/png" fails
        // the whole set rather than being normalised. ';' rules out parameters like "image/png;
        // q=1". An empty set passes this check.
        require(imageTypes.all { it.startsWith("image/") && it == it.trim().lowercase() && ';' !in it }) {
            "imageTypes must be lower-case image/ MIME types without parameters, for example image/png"
        }
        require(audioTypes.all { it.startsWith("audio/") && it == it.trim().lowercase() && ';' !in it }) {
            "audioTypes must be lower-case audio/ MIME types without parameters, for example audio/wav"
        }
    }

    /** Configuration builder seeded from existing [AttachmentOptions]. */
    @AgentDsl
    public class Builder internal constructor(from: AttachmentOptions) {
        /**
         * Every builder field starts from the source options, so unset fields keep their values.
         * Checks run only in build(), through the data-class init block.
         */
        public var store: AttachmentStore? = from.store
        public var maxMediaBytes: Long = from.maxMediaBytes
        public var urlTtl: Duration = from.urlTtl
        public var imageHistory: ImageHistory = from.imageHistory
        public var describerModel: String? = from.describerModel
        public var descriptionMaxChars: Int = from.descriptionMaxChars
        public var descriptionTimeout: Duration = from.descriptionTimeout
        public var imageTypes: Set<String> = from.imageTypes
        public var audioTypes: Set<String> = from.audioTypes

        /** Creates validated options from the current builder values. */
        public fun build(): AttachmentOptions = AttachmentOptions(
            store,
            maxMediaBytes,
            urlTtl,
            imageHistory,
            describerModel,
            descriptionMaxChars,
            descriptionTimeout,
            imageTypes,
            audioTypes,
        )
    }

    public companion object {
        /** Default allowed image MIME types. */
        public val DEFAULT_IMAGE_TYPES: Set<String> = setOf("image/jpeg", "image/png", "image/gif", "image/webp")
        /**
         * The defaults include several aliases for one format, and each must still pass the audio
         * check in init.
         */
        public val DEFAULT_AUDIO_TYPES: Set<String> = setOf(
            "audio/wav",
            "audio/x-wav",
            "audio/wave",
            "audio/mpeg",
            "audio/mp3",
            "audio/aac",
            "audio/mp4",
            "audio/m4a",
            "audio/x-m4a",
            "audio/ogg",
            "audio/flac",
            "audio/x-flac",
            "audio/aiff",
            "audio/x-aiff",
            "audio/webm",
        )

        /** Creates validated attachment options through the standard Kotlin builder configuration block. */
        public fun build(configure: Builder.() -> Unit): AttachmentOptions =
            Builder(AttachmentOptions()).apply(configure).build()
    }
}
