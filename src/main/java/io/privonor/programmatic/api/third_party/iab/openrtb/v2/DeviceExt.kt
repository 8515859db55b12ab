/*
 * Models a proto2 message holding two optional nested messages, an AndroidExt under tag 1 and an
 * IosExt under tag 2, plus any unrecognised fields as raw bytes. The companion ADAPTER hands each
 * nested field to that type's own ADAPTER for sizing, writing, reading and redaction. A change to
 * either nested type's encoding therefore changes this message's bytes too. Either field may be
 * absent, and CREATOR gives Parcelable support built from ADAPTER.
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
import kotlin.DeprecationLevel
import okio.ByteString

class DeviceExt(
    @field:WireField(
        tag = 1,
        adapter = "io.privonor.programmatic.api.third_party.iab.openrtb.v2.AndroidExt#ADAPTER",
    )
    val android: AndroidExt? = null,
    @field:WireField(
        tag = 2,
        adapter = "io.privonor.programmatic.api.third_party.iab.openrtb.v2.IosExt#ADAPTER",
    )
    val ios: IosExt? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : AndroidMessage<DeviceExt, Nothing>(ADAPTER, unknownFields) {
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DeviceExt) return false
        if (unknownFields != other.unknownFields) return false
        // Nested messages compare through their own equals, which for AndroidExt also weighs its
        // unknown bytes.
        if (android != other.android) return false
        if (ios != other.ios) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Nested hash codes are combined with multiplier 37 in field order, and an absent
            // field adds 0.
            result = result * 37 + (android?.hashCode() ?: 0)
            result = result * 37 + (ios?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Each nested message is printed through its own toString and absent ones are skipped, so
        // an empty message prints as DeviceExt{}.
        android?.let { result += "android=$it" }
        ios?.let { result += "ios=$it" }
        return result.joinToString(prefix = "DeviceExt{", separator = ", ", postfix = "}")
    }

    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * This always throws; use copy to derive a changed instance.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    fun copy(
        android: AndroidExt? = this.android,
        ios: IosExt? = this.ios,
        unknownFields: ByteString = this.unknownFields,
    ): DeviceExt = DeviceExt(android, ios, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DeviceExt> = object : ProtoAdapter<DeviceExt>(
            FieldEncoding.LENGTH_DELIMITED,
            DeviceExt::class,
            "type.googleapis.com/third_party.iab.openrtb.v2.DeviceExt",
            Syntax.PROTO_2,
            null
        ) {
            override fun encodedSize(value: DeviceExt): Int {
                var size = value.unknownFields.size
                // A nested message is length-delimited. For an android holding only api_level 30,
                // its body is 2 bytes, so tag 1 adds a key byte, a length byte and those 2, for 4
                // in total.
                size += AndroidExt.ADAPTER.encodedSizeWithTag(1, value.android)
                size += IosExt.ADAPTER.encodedSizeWithTag(2, value.ios)
                return size
            }

            override fun encode(writer: ProtoWriter, value: DeviceExt) {
                AndroidExt.ADAPTER.encodeWithTag(writer, 1, value.android)
                IosExt.ADAPTER.encodeWithTag(writer, 2, value.ios)
                // Retained unknown bytes go last, after both nested messages.
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): DeviceExt {
                var android: AndroidExt? = null
                var ios: IosExt? = null
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A repeated tag 1 replaces the earlier AndroidExt rather than merging the
                        // two.
                        1 -> android = AndroidExt.ADAPTER.decode(reader)
                        2 -> ios = IosExt.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Neither field is required, so a missing tag leaves that field null instead of
                // failing.
                return DeviceExt(
                    android = android,
                    ios = ios,
                    unknownFields = unknownFields
                )
            }

            // Redaction recurses into each present nested message through its own ADAPTER, then
            // clears this message's unknown bytes.
            override fun redact(value: DeviceExt): DeviceExt = value.copy(
                android = value.android?.let(AndroidExt.ADAPTER::redact),
                ios = value.ios?.let(IosExt.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<DeviceExt> = AndroidMessage.newCreator(ADAPTER)

        private const val serialVersionUID: Long = 0L
    }
}
