/*
 * An interface with no members, implemented by ConfigImpl as a shared type.
 */
package app.config2;

public interface Config {
}
