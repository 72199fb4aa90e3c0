/*
 * Stand-in of the maker's client library (net.taldatec.transaction): the
 * refusal of the guard service.
 */
package net.taldatec.transaction;

public class TransactException extends Exception {

  private static final long serialVersionUID = 1L;

  public TransactException(String message) {
    super(message);
  }

}
