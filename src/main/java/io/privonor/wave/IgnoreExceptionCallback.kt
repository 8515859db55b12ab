package io.privonor.wave

/** Callback that ignores the reported exception. */
val IgnoreExceptionCallback = { _: Any?, _: Exception? -> }
