/*
 * Contract for a unit of work that the worker queues, runs once and may ask to stop.
 */
package net.taldatec.task;

public interface ITask {
  public int getKind();

  public void execute() throws Exception;

  public String getTaskIdentifier();

  public void setStop(boolean bool);

  public boolean isStop();

  public TaskInfo getTaskInfo();

}
