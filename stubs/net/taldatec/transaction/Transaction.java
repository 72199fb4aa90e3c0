/*
 * Stand-in of the maker's client library (net.taldatec.transaction): a request
 * to the guard service.
 */
package net.taldatec.transaction;

public class Transaction {

}
