package io.privonor.wave

/**
 * One breadcrumb of a Sentry event. SentryReporter sends none.
 */
internal class BreadcrumbEntry
