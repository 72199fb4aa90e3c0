/*
 * Logs in to a remote service through HttpObjClient and runs a Transaction once login is reported.
 * TransactionHandler registers itself as the event listener when start calls login. It accepts and
 * prints every event, and on an event of type 1 it executes the stored transaction, if one was
 * set, before logging out.
 */
package net.mibetix.dbtool;

import java.util.List;

import net.taldatec.client.HttpObjClient;
import net.taldatec.client.IObjEventListener;
import net.taldatec.client.ObjEvent;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

public class GuardClient {

  /**
   * Tenant number sent with each login, read by every TransactionHandler of this client.
   */
  private Integer tenantNo = new Integer(1);
  
  private class TransactionHandler implements IObjEventListener {
    private HttpObjClient c = new HttpObjClient();
    private String url = "https://guard.example/guard-service/servlet";
    private String uid = "agent";
    private String pwd = "PASSWORD_PLACEHOLDER";
    private String cn = "localhost";
    private Transaction transaction;
    
    public void start() throws TransactException {
      try {
        this.c.login(this, this.url, tenantNo, this.uid, this.pwd, this.cn);
      } catch (TransactException e) {
        e.printStackTrace();
        throw e;
      }
    }

    @Override
    public boolean hasInterestIn(ObjEvent e) {
      return true;
    }

    /**
     * Logout sits in finally, so it runs whether execute succeeds, fails or is skipped because no
     * transaction was set, ending the session on every type 1 event.
     */
    @Override
    public void processObjEvent(ObjEvent e) {
      System.err.println(e);
      // event type 1: logged in
      if (e.getType() == 1) {
        try {
          if (this.transaction != null) {
            this.c.execute(this.url, this.transaction);
          }
        } catch (TransactException ex) {
          ex.printStackTrace();
        } finally {
          this.c.logout(this.url);
        }
      }
    }

    public Transaction getTransaction() {
      return transaction;
    }

    public void setTransaction(Transaction transaction) {
      this.transaction = transaction;
    }

    
  }

  public List<String> getTargetVersions(String schemaHash) {
    List<String> result = null;
    new TransactionHandler();
    
    return result;
  }
  

}
