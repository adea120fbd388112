/*
 * Keeps the five objects passed to the constructor in final fields, in argument order, with null
 * stored as given.
 */
package app.config2;

public class ConfigImpl implements Config {
  private final Object first;
  private final Object second;
  private final Object third;
  private final Object fourth;
  private final Object fifth;

  public ConfigImpl(Object first, Object second, Object third, Object fourth, Object fifth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
    this.fifth = fifth;
  }
}
