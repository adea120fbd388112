/*
 * Holds one static getter and cannot be instantiated; get returns null every time.
 */
package shared;

public final class DefaultValues {
  private DefaultValues() {
  }

  /**
   * The value a setting takes before anything sets it: none.
   */
  public static Object get() {
    return null;
  }
}
