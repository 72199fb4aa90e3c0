/*
 * Snapshot of one task for listing: its identifier, its name and whether it is the task currently
 * running; active stays false until setActive(true) marks the running task.
 */
package net.taldatec.task;

public class TaskInfo {
  private String taskId;
  private String taskNm;
  private boolean active;

  public void setActive(boolean b) {
    this.active = b;
  }

  public TaskInfo(String taskId, String taskNm) {
    this.taskId = taskId;
    this.taskNm = taskNm;
  }

  public String getTaskId() {
    return this.taskId;
  }

  public String getTaskNm() {
    return this.taskNm;
  }

  public boolean isActive() {
    return this.active;
  }

}
