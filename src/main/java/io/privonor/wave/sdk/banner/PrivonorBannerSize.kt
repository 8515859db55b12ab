/*
 * Fixed banner dimensions, plus a mutable CUSTOM entry whose size is set at runtime; from maps a
 * width and height back to a size.
 */
package io.privonor.wave.sdk.banner

enum class PrivonorBannerSize (width: Int, height: Int){

    BANNER(320, 50),
    LARGE(320, 90),
    RECTANGLE(300, 250),
    SHORT(300, 50),
    LEADERBOARD(728, 90),
    CUSTOM(0,0);

    internal var width = width
    internal var height = height

    /**
     * CUSTOM starts at 0x0, so it is invalid until setCustomSize runs.
     */
    internal fun isValid(): Boolean {
        return width > 0 && height > 0
    }

    companion object {
        // CUSTOM is a single shared constant; each call overwrites its size.
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun setCustomSize(width : Int, height: Int) : PrivonorBannerSize {
            if(width <= 0 || height <= 0) throw IllegalArgumentException("you should provide a valid width($width) and height($height)")
            CUSTOM.width = width
            CUSTOM.height = height
            return CUSTOM
        }

        /**
         * For example, from(728, 90) gives LEADERBOARD, and an unmatched pair falls back to
         * BANNER.
         */
        @JvmStatic
        fun from(width: Int, height: Int): PrivonorBannerSize =
            values().firstOrNull { it.width == width && it.height == height } ?: BANNER
    }
}
