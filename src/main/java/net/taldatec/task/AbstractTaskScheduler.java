/*
 * Thread that starts one TaskWorker and then calls createTasks every ten seconds until shutDown,
 * leaving it to subclasses what to queue.
 */
package net.taldatec.task;

import java.util.Vector;

public abstract class AbstractTaskScheduler extends Thread {

  private boolean stop;
  private Object stopSemaphore = new Object();
  private TaskWorker taskWorker;

  @Override
  public void run() {
    System.err.println("Task Scheduler up");

    // The worker exists only once run has reached this line, so addTask before then has no worker
    // to hand the task to, and getTaskInfos throws.
    this.taskWorker = new TaskWorker();
    this.taskWorker.start();

    while (!this.stop) {
      synchronized (this.stopSemaphore) {
        try {
          // 100 * 100 ms gives a ten-second period; shutDown's notifyAll cuts it short, and the
          // stop check after waking skips a last createTasks.
          this.stopSemaphore.wait(100 * 100);
        }
        catch (InterruptedException e) {
        }
      }
      if (!this.stop) {
        this.createTasks();
      }
    }

    this.taskWorker.shutDown();

    System.err.println("Task Scheduler down");
  }

  public abstract void createTasks();

  public void addTask(ITask task) {
    this.taskWorker.addTask(task);
  }

  public void shutDown() {
    this.stop = true;
    synchronized (this.stopSemaphore) {
      this.stopSemaphore.notifyAll();
    }
  }

  public Vector<TaskInfo> getTaskInfos() throws Exception {
    if (this.taskWorker != null) {
      return this.taskWorker.getTaskInfos();
    }
    else {
      throw new Exception("no task worker");
    }
  }
}
