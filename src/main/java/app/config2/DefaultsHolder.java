/*
 * Builds one Config from five DefaultValues.get() results at class initialization and shares it.
 */
package app.config2;

import shared.DefaultValues;

public abstract class DefaultsHolder {
  public static final Config defaults = new ConfigImpl(DefaultValues.get(), DefaultValues.get(), DefaultValues.get(), DefaultValues.get(), DefaultValues.get());

  /**
   * Returns the same instance as the public field on every call.
   */
  public static final Config getDefaults() {
    return defaults;
  }
}
