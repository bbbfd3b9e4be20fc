/*
 * Maps ZoneDisplayLayout values to and from plain strings for kotlinx.serialization. Any
 * unrecognised string is logged to Crashlytics and decodes as default, so decoding does not fail
 * on an unknown layout, but that value is later encoded as default.
 */
package dk.jp.android.entities.frapi.frontpage

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.frapi.frontpage.ZoneDisplayLayout.DAILY_LIVE_CONTENT
import dk.jp.android.entities.frapi.frontpage.ZoneDisplayLayout.LATEST_NEWS
import dk.jp.android.entities.frapi.frontpage.ZoneDisplayLayout.MOST_READ
import dk.jp.android.entities.frapi.frontpage.ZoneDisplayLayout.default
import dk.jp.common.JPLog
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ZoneDisplayLayoutSerializer : KSerializer<ZoneDisplayLayout> {
  /**
   * Declared as a primitive string so the layout is a bare JSON string rather than an object.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("ZoneDisplayLayout", PrimitiveKind.STRING)

  override fun deserialize(decoder: Decoder): ZoneDisplayLayout {
    // Matching is exact and case-sensitive, so daily_live_content goes to the else branch.
    return when (val string = decoder.decodeString()) {
      "DAILY_LIVE_CONTENT" -> DAILY_LIVE_CONTENT
      "MOST_READ" -> MOST_READ
      "LATEST_NEWS" -> LATEST_NEWS
      "default" -> default
      else -> {
        // Unsupported layouts are reported and fall back to the default layout
        JPLog.logException(
          Firebase.crashlytics,
          "ZoneDisplayLayoutSerializer",
          IllegalArgumentException("$string is not supported").fillInStackTrace()
        )
        default
      }
    }
  }

  /**
   * The when has no else, so it must cover every ZoneDisplayLayout value, and a new layout needs a
   * branch here.
   */
  override fun serialize(encoder: Encoder, value: ZoneDisplayLayout) = encoder.encodeString(
    when (value) {
      DAILY_LIVE_CONTENT -> "DAILY_LIVE_CONTENT"
      MOST_READ -> "MOST_READ"
      LATEST_NEWS -> "LATEST_NEWS"
      default -> "default"
    }
  )
}
