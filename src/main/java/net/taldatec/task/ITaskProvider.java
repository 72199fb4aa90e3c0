/*
 * Accepts tasks; adding one may fail with any exception.
 */
package net.taldatec.task;

public interface ITaskProvider {

  public void addTask(ITask task) throws Exception;

}
