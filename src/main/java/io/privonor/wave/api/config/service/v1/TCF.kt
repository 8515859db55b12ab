/*
 * Defines an immutable protobuf message with eight optional proto2 fields: three URL/locale-style
 * strings, a country code, two integers and two booleans. It also keeps any unrecognised wire data
 * so that this data survives a decode/encode round trip. The companion ADAPTER reads tags into
 * local variables and builds the instance in `decode`, writes tags 1 to 8 followed by the
 * preserved unknown bytes in `encode`, and reports the matching byte count in `encodedSize`.
 * Kotlin callers change values through `copy`, because the builder path is disabled. Android
 * parcelling goes through the same adapter.
 */
package io.privonor.wave.api.config.service.v1

import android.os.Parcelable
import com.squareup.wire.AndroidMessage
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * A null property means the field was absent on the wire, and the size and encode calls skip it.
 * The class has no validation, so any string or integer the reader produces is accepted as is.
 */
class TCF(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 1)
    val config_url: String? = null,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", tag = 2)
    val config_version: Int? = null,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 3)
    val config_language: String? = null,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 4)
    val publisher_country_code: String? = null,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 5)
    val publisher_privacy_policy_url: String? = null,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#BOOL", tag = 6)
    val tcf_applies: Boolean? = null,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#BOOL", tag = 7)
    val purpose_one_treatment: Boolean? = null,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", tag = 8)
    val cmp_version: Int? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : AndroidMessage<TCF, Nothing>(ADAPTER, unknownFields) {
    /**
     * Hiding this member with DeprecationLevel.HIDDEN keeps Kotlin code from calling it at all,
     * while the override still satisfies the abstract member of AndroidMessage.
     */
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN
    )
    /**
     * The builder type parameter is Nothing, so there is no builder to return, and any call from
     * Java fails with AssertionError.
     */
    public override fun newBuilder(): Nothing = throw AssertionError()

    /**
     * Each parameter defaults to the current value, so naming one argument changes only that
     * field. The unknown fields carry over unless they are passed explicitly, which is how
     * `redact` removes them.
     */
    fun copy(
        config_url: String? = this.config_url,
        config_version: Int? = this.config_version,
        config_language: String? = this.config_language,
        publisher_country_code: String? = this.publisher_country_code,
        publisher_privacy_policy_url: String? = this.publisher_privacy_policy_url,
        tcf_applies: Boolean? = this.tcf_applies,
        purpose_one_treatment: Boolean? = this.purpose_one_treatment,
        cmp_version: Int? = this.cmp_version,
        unknownFields: ByteString = this.unknownFields,
    ): TCF = TCF(
        config_url = config_url,
        config_version = config_version,
        config_language = config_language,
        publisher_country_code = publisher_country_code,
        publisher_privacy_policy_url = publisher_privacy_policy_url,
        tcf_applies = tcf_applies,
        purpose_one_treatment = purpose_one_treatment,
        cmp_version = cmp_version,
        unknownFields = unknownFields
    )

    /**
     * Unknown fields take part in equality. Two messages with identical known fields are therefore
     * unequal if one of them carries extra unrecognised tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TCF) return false
        if (unknownFields != other.unknownFields) return false
        if (config_url != other.config_url) return false
        if (config_version != other.config_version) return false
        if (config_language != other.config_language) return false
        if (publisher_country_code != other.publisher_country_code) return false
        if (publisher_privacy_policy_url != other.publisher_privacy_policy_url) return false
        if (tcf_applies != other.tcf_applies) return false
        if (purpose_one_treatment != other.purpose_one_treatment) return false
        if (cmp_version != other.cmp_version) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the base-class field, and 0 marks it as not yet computed. A
        // message whose real hash is 0 is recomputed on every call, which is slower but still
        // correct. Each step multiplies by 37 and adds the field's hash, with 0 for null, so field
        // order affects the result.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (config_url?.hashCode() ?: 0)
            result = result * 37 + (config_version?.hashCode() ?: 0)
            result = result * 37 + (config_language?.hashCode() ?: 0)
            result = result * 37 + (publisher_country_code?.hashCode() ?: 0)
            result = result * 37 + (publisher_privacy_policy_url?.hashCode() ?: 0)
            result = result * 37 + (tcf_applies?.hashCode() ?: 0)
            result = result * 37 + (purpose_one_treatment?.hashCode() ?: 0)
            result = result * 37 + (cmp_version?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    /**
     * Only non-null fields are listed, and strings pass through `sanitize` before they are
     * printed. For example, a message with config_version = 2 and tcf_applies = true prints
     * "TCF{config_version=2, tcf_applies=true}", and an empty message prints "TCF{}".
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (config_url != null) result += """config_url=${sanitize(config_url)}"""
        if (config_version != null) result += """config_version=$config_version"""
        if (config_language != null) result += """config_language=${sanitize(config_language)}"""
        if (publisher_country_code != null) result +=
                """publisher_country_code=${sanitize(publisher_country_code)}"""
        if (publisher_privacy_policy_url != null) result +=
                """publisher_privacy_policy_url=${sanitize(publisher_privacy_policy_url)}"""
        if (tcf_applies != null) result += """tcf_applies=$tcf_applies"""
        if (purpose_one_treatment != null) result +=
                """purpose_one_treatment=$purpose_one_treatment"""
        if (cmp_version != null) result += """cmp_version=$cmp_version"""
        return result.joinToString(prefix = "TCF{", separator = ", ", postfix = "}")
    }

    companion object {
        /**
         * The adapter uses LENGTH_DELIMITED encoding when the message is nested in another
         * message, proto2 rules, and the type URL shown. The null last argument leaves the source
         * file unset.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<TCF> = object : ProtoAdapter<TCF>(
            FieldEncoding.LENGTH_DELIMITED, 
            TCF::class, 
            "type.googleapis.com/config.service.v1.TCF",
            Syntax.PROTO_2, 
            null
        ) {
            // This total must count exactly the fields that `encode` writes, unknown bytes
            // included. Adding a field to one method and not the other makes the size prediction
            // disagree with the written output.
            override fun encodedSize(`value`: TCF): Int {
                var size = value.unknownFields.size
                size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.config_url)
                size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.config_version)
                size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.config_language)
                size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.publisher_country_code)
                size += ProtoAdapter.STRING.encodedSizeWithTag(5,
                        value.publisher_privacy_policy_url)
                size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.tcf_applies)
                size += ProtoAdapter.BOOL.encodedSizeWithTag(7, value.purpose_one_treatment)
                size += ProtoAdapter.INT32.encodedSizeWithTag(8, value.cmp_version)
                return size
            }

            // Known fields are written in ascending tag order, and the preserved unknown bytes are
            // appended after them. A decoded message with interleaved unknown tags is therefore
            // re-encoded with those tags moved to the end.
            override fun encode(writer: ProtoWriter, `value`: TCF) {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, value.config_url)
                ProtoAdapter.INT32.encodeWithTag(writer, 2, value.config_version)
                ProtoAdapter.STRING.encodeWithTag(writer, 3, value.config_language)
                ProtoAdapter.STRING.encodeWithTag(writer, 4, value.publisher_country_code)
                ProtoAdapter.STRING.encodeWithTag(writer, 5, value.publisher_privacy_policy_url)
                ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.tcf_applies)
                ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.purpose_one_treatment)
                ProtoAdapter.INT32.encodeWithTag(writer, 8, value.cmp_version)
                writer.writeBytes(value.unknownFields)
            }

            // All locals start as null, so a tag that never appears leaves its property absent,
            // and an empty input yields a message with every field null.
            override fun decode(reader: ProtoReader): TCF {
                var config_url: String? = null
                var config_version: Int? = null
                var config_language: String? = null
                var publisher_country_code: String? = null
                var publisher_privacy_policy_url: String? = null
                var tcf_applies: Boolean? = null
                var purpose_one_treatment: Boolean? = null
                var cmp_version: Int? = null
                // `forEachTag` visits each tag until the message ends and returns the bytes that
                // `readUnknownField` collected. If a tag repeats, the later assignment overwrites
                // the earlier one, so the last value wins.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> config_url = ProtoAdapter.STRING.decode(reader)
                        2 -> config_version = ProtoAdapter.INT32.decode(reader)
                        3 -> config_language = ProtoAdapter.STRING.decode(reader)
                        4 -> publisher_country_code = ProtoAdapter.STRING.decode(reader)
                        5 -> publisher_privacy_policy_url = ProtoAdapter.STRING.decode(reader)
                        6 -> tcf_applies = ProtoAdapter.BOOL.decode(reader)
                        7 -> purpose_one_treatment = ProtoAdapter.BOOL.decode(reader)
                        8 -> cmp_version = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The instance is built only after the whole input has been read, so a failing
                // read throws before any partial message exists.
                return TCF(
                    config_url = config_url,
                    config_version = config_version,
                    config_language = config_language,
                    publisher_country_code = publisher_country_code,
                    publisher_privacy_policy_url = publisher_privacy_policy_url,
                    tcf_applies = tcf_applies,
                    purpose_one_treatment = purpose_one_treatment,
                    cmp_version = cmp_version,
                    unknownFields = unknownFields
                )
            }

            // Redaction removes only the unknown fields. No known field is marked as redacted, so
            // all eight values are kept.
            override fun redact(`value`: TCF): TCF = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Parcels are rebuilt through ADAPTER, so a parcelled message follows the same decode
         * rules, including the handling of unknown fields.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TCF> = AndroidMessage.newCreator(ADAPTER)

        private const val serialVersionUID: Long = 0L
    }
}
