/*
 * Declares an empty interface with no members, usable only as a type marker.
 */
package io.privonor.wave

interface AdMarker {
}
