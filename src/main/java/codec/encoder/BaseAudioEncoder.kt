/*
 * Declares a class with no members, constructor parameters or behaviour.
 */
package codec.encoder

class BaseAudioEncoder {
}
