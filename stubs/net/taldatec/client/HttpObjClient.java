/*
 * Stand-in of the maker's client library (net.taldatec.client), which can't be
 * had here: no guard service is reachable, so login and execute refuse and
 * logout does nothing.
 */
package net.taldatec.client;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

public class HttpObjClient {

  public void login(IObjEventListener listener, String url, Integer tenantNo, String uid, String pwd, String cn)
      throws TransactException {
    throw new TransactException("no guard service: login to " + url + " refused");
  }

  public void execute(String url, Transaction transaction) throws TransactException {
    throw new TransactException("no guard service: execute at " + url + " refused");
  }

  public void logout(String url) {
  }

}
