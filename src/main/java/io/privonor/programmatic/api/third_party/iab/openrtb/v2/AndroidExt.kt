/*
 * Models a proto2 message with a required unsigned 32-bit api_level, an optional
 * play_service_available flag, and any unrecognised fields kept as raw bytes. The companion
 * ADAPTER does all the wire work. encodedSize and encode write tag 1, then tag 2, then the
 * retained bytes. decode rebuilds an instance and fails when tag 1 never appears, and redact drops
 * the retained bytes. CREATOR builds Parcelable support on top of ADAPTER, and equals, hashCode
 * and toString read the same three values.
 */
package io.privonor.programmatic.api.third_party.iab.openrtb.v2

import android.os.Parcelable
import com.squareup.wire.AndroidMessage
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.missingRequiredFields
import kotlin.DeprecationLevel
import okio.ByteString

class AndroidExt(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.REQUIRED,
    )
    val api_level: Int,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    )
    val play_service_available: Boolean? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : AndroidMessage<AndroidExt, Nothing>(ADAPTER, unknownFields) {
    /**
     * Unknown bytes count toward equality, so two messages with the same declared fields but
     * different unrecognised data compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AndroidExt) return false
        if (unknownFields != other.unknownFields) return false
        if (api_level != other.api_level) return false
        if (play_service_available != other.play_service_available) return false
        return true
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, with 0 meaning not yet computed, so a
        // message whose fields really hash to 0 is recomputed on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + api_level.hashCode()
            result = result * 37 + (play_service_available?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "api_level=$api_level"
        // A null flag is left out of the text rather than printed as null, so an instance with
        // only api_level 30 prints as AndroidExt{api_level=30}.
        play_service_available?.let { result += "play_service_available=$it" }
        return result.joinToString(prefix = "AndroidExt{", separator = ", ", postfix = "}")
    }

    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * This always throws; Kotlin callers change values through copy instead.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    fun copy(
        api_level: Int = this.api_level,
        play_service_available: Boolean? = this.play_service_available,
        unknownFields: ByteString = this.unknownFields,
    ): AndroidExt = AndroidExt(api_level, play_service_available, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AndroidExt> = object : ProtoAdapter<AndroidExt>(
            FieldEncoding.LENGTH_DELIMITED,
            AndroidExt::class,
            "type.googleapis.com/third_party.iab.openrtb.v2.AndroidExt",
            Syntax.PROTO_2,
            null
        ) {
            override fun encodedSize(value: AndroidExt): Int {
                var size = value.unknownFields.size
                // For api_level 30, a true flag and no unknown bytes, tag 1 costs a key byte plus
                // a one-byte varint and tag 2 costs a key byte plus one byte, for 4 in total. A
                // null flag adds 0.
                size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.api_level)
                size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.play_service_available)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AndroidExt) {
                ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.api_level)
                ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.play_service_available)
                // Unknown bytes are written after the known fields, so data this type does not
                // recognise survives a decode and re-encode.
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): AndroidExt {
                var api_level: Int? = null
                var play_service_available: Boolean? = null
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If tag 1 appears more than once, each read overwrites the last, so the
                        // final value wins.
                        1 -> api_level = ProtoAdapter.UINT32.decode(reader)
                        2 -> play_service_available = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Input without tag 1 throws here instead of defaulting api_level to 0.
                return AndroidExt(
                    api_level = api_level ?: throw missingRequiredFields(api_level, "api_level"),
                    play_service_available = play_service_available,
                    unknownFields = unknownFields
                )
            }

            // Redaction only clears the retained unknown bytes; api_level and the flag are kept as
            // they are.
            override fun redact(value: AndroidExt): AndroidExt = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AndroidExt> = AndroidMessage.newCreator(ADAPTER)

        private const val serialVersionUID: Long = 0L
    }
}
