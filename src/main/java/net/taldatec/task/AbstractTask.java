/*
 * Base for tasks that carry a name, a generated identifier and a stop flag that another thread can
 * set while the task runs; subclasses supply the kind and execute().
 */
package net.taldatec.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTask implements ITask {

  private String taskIdentifier;
  private String taskNm;
  private volatile boolean isStopped;
  private static final AtomicInteger taskCount = new AtomicInteger();

  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

  public AbstractTask(String taskNm) {
    // The identifier joins class name, creation time to the millisecond and a process-wide
    // counter, so tasks created in the same millisecond still differ.
    this.taskIdentifier = this.getClass().getName() + this.dateFormat.format(new Date()) + "-" + taskCount.incrementAndGet();
    this.taskNm = taskNm;
  }

  public String getTaskIdentifier() {
    return this.taskIdentifier;
  }

  public TaskInfo getTaskInfo() {
    return new TaskInfo(this.getTaskIdentifier(), this.getTaskNm());
  }

  public String getTaskNm() {
    return this.taskNm;
  }

  public void setStop(boolean stop) {
    this.isStopped = stop;
  }

  public boolean isStop() {
    return this.isStopped;
  }

}
