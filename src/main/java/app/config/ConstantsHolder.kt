/*
 * Companion object exposes a fixed two-code set and a version number.
 */
package app.config

abstract class ConstantsHolder {
    companion object {
        val codes = setOf(7, 20)
        val version = 1
    }
}
