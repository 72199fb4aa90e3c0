/*
 * Stand-in of the maker's client library (net.taldatec.client): an event of
 * HttpObjClient; the stand-in never sends one.
 */
package net.taldatec.client;

public class ObjEvent {

  private int type;

  public int getType() {
    return type;
  }

}
