package com.tm.util;

import com.ixvoza.netperform.NetPerformException;

import java.util.Locale;

/**
 * Simple preconditions checks.
 */
public class Preconditions
{
  /**
   * Checks that a given {@code object} is not {@code null}
   * @param object the object to test
   * @param identifier the identifier to print
   * @param <T> generic type of the object
   * @return {@code object}
   */
  public static <T> T checkNotNull(T object, String identifier) {
    // Returns the argument so a check and an assignment fit in one expression. Locale.US keeps the
    // message format independent of the device locale.
    if (null == object)
      throw new NetPerformException(String.format(
              Locale.US,
              "%s must not be null!",
              identifier
      ));
    return object;
  }

  /**
   * Checks that a integer number is within a certain range.
   * @param number the number to check
   * @param rangeMin the minimum value
   * @param rangeMax the maximum value
   * @param numberName the name of the number
   * @return the number
   */
  public static int checkInRange(int number, int rangeMin, int rangeMax, String numberName) {
    // Both bounds are inclusive: with [1..10], 0 is too low, 11 is too high, and 1 and 10 pass. If
    // rangeMin exceeds rangeMax, every number fails one of the checks.
    if (number < rangeMin)
      throw new NetPerformException(String.format(
              Locale.US,
              "%s:%s is out of range of [%d..%d] (too low)",
              numberName,
              number,
              rangeMin,
              rangeMax
      ));
    if (number > rangeMax)
      throw new NetPerformException(String.format(
              Locale.US,
              "%s:%s is out of range of [%d..%d] (too high)",
              numberName,
              number,
              rangeMin,
              rangeMax
      ));
    return number;
  }
}
