/*
 * Integer constants for web socket states: opened 1, uninitialized 2, closed 3, error 4.
 */
package config

interface AudioPlayerStatus {
    companion object {

        const val WEB_SOCKET_ERROR = 4
        const val WEB_SOCKET_CLOSED = 3

        const val WEB_SOCKET_OPENED = 1
        const val WEB_SOCKET_UNINITIALIZED = 2
    }
}
