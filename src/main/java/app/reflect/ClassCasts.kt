/*
 * Returns value as T if the receiver class accepts it; otherwise it throws.
 */
package app.reflect

import kotlin.reflect.KClass

fun <T: Any> KClass<*>.cast(value: Any?): T {
    if (this.isInstance(value)) {
        return value as T
    }
    throw ClassCastException("Value cannot be cast to ${this.qualifiedName}")
}
