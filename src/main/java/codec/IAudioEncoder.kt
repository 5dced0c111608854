/*
 * Declares an encoder type with no members, so nothing is required of implementers.
 */
package codec

interface IAudioEncoder {
}
