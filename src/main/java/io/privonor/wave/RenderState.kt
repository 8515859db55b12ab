/*
 * Enumerates the five render states: LOADING, DEFAULT, RESIZED, EXPANDED and HIDDEN.
 */
package io.privonor.wave

enum class RenderState { LOADING, DEFAULT, RESIZED, EXPANDED, HIDDEN }
