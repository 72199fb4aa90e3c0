/*
 * Lets a caller hand a task a file location as a string.
 */
package net.taldatec.task;

public interface IUploadTask {

  public void setFileLocation(String name);

}
