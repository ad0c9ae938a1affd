package com.ixvoza.netperform;

/**
 * Exception thrown by the NetPerform SDK.
 */
public class NetPerformException extends IllegalArgumentException {
  /**
   * Unchecked, since it extends IllegalArgumentException. Callers may leave it uncaught.
   */
  public NetPerformException(final String message) {
    super(message);
  }
}
