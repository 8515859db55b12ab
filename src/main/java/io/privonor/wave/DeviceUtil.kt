package io.privonor.wave

/**
 * Device helper handed to SentryClientFactory.
 */
internal class DeviceUtil
