/*
 * Stand-in of the maker's client library (net.taldatec.client): the listener
 * that HttpObjClient reports its events to.
 */
package net.taldatec.client;

public interface IObjEventListener {

  public boolean hasInterestIn(ObjEvent e);

  public void processObjEvent(ObjEvent e);

}
