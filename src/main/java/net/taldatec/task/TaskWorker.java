/*
 * Single thread that runs queued tasks one at a time in queue order. The queue is the monitor for
 * adding, removing, listing and waking, while the running task sits in a separately locked holder.
 * A new task is dropped when one of the same kind is already waiting; execution failures are
 * printed and the loop moves on.
 */
package net.taldatec.task;

import java.util.Iterator;
import java.util.Vector;

public class TaskWorker extends Thread {

  private boolean stop;
  private Vector<ITask> taskQueue = new Vector<ITask>();

  /**
   * Only waiting tasks are checked, so a task of the same kind as the one currently running is
   * still accepted.
   */
  public void addTask(ITask task) {
    synchronized (this.taskQueue) {
      Iterator<ITask> iter = this.taskQueue.iterator();
      while (iter.hasNext()) {
        ITask t = iter.next();
        if (t.getKind() == task.getKind()) {
          System.err.println("Skipped: " + task);
          return;
        }
      }
      this.taskQueue.add(task);
      this.taskQueue.notifyAll();
    }
  }

  private class TaskHolder {
    public ITask currentTask = null;
  }

  private TaskHolder taskHolder = new TaskHolder();

  private void setCurrentTask(ITask task) {
    synchronized (this.taskHolder) {
      this.taskHolder.currentTask = task;
    }
  }

  private ITask getCurrentTask() {
    synchronized (this.taskHolder) {
      return this.taskHolder.currentTask;
    }
  }

  @Override
  public void run() {
    System.err.println("Task Worker up");
    while (!this.stop) {
      // Clearing first means the holder is null whenever no task is executing, which getTaskInfos
      // and shouldTaskStop rely on.
      this.setCurrentTask(null);
      synchronized (this.taskQueue) {
        if (this.taskQueue.size() == 0) {
          try {
            // Waits at most ten seconds (100 * 100 ms), so the stop flag is rechecked even without
            // notifications.
            this.taskQueue.wait(100 * 100);
          }
          catch (InterruptedException e) {
          }
        }
        if (this.taskQueue.size() > 0) {
          this.setCurrentTask(this.taskQueue.remove(0));
        }
      }
      // A task taken from the queue after shutDown set the flag is not started.
      if (!this.stop && this.getCurrentTask() != null) {
        try {
          long timeStart = System.currentTimeMillis();
          this.getCurrentTask().execute();
          long timeEnd = System.currentTimeMillis();
          System.err.println("Excecution Time for " + this.getCurrentTask().getClass().getName() + ": " + (timeEnd - timeStart));

        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    System.err.println("Task Worker down");
  }

  /**
   * Removes waiting tasks whose identifier is listed and also deletes each matched id from the
   * caller's vector; matches are collected first so the queue is not changed while being iterated.
   */
  public void removeTasks(Vector<String> taskIds) {
    Vector<ITask> tasksToStop = new Vector<ITask>();
    synchronized (this.taskQueue) {
      Iterator<ITask> iter = this.taskQueue.iterator();
      while (iter.hasNext()) {
        ITask task = iter.next();
        if (taskIds.contains(task.getTaskIdentifier())) {
          tasksToStop.add(task);
        }
      }
      iter = tasksToStop.iterator();
      while (iter.hasNext()) {
        ITask task = iter.next();
        this.taskQueue.remove(task);
        taskIds.remove(task.getTaskIdentifier());
      }
      ITask currentTask = this.getCurrentTask();
      if (currentTask != null) {
        Iterator<String> idIter = taskIds.iterator();
        while (idIter.hasNext()) {
          String taskId = idIter.next();
          if (taskId.equals(currentTask.getTaskIdentifier())) {
          }
        }
      }
    }

  }

  /**
   * Stopping is cooperative: only the task's flag is set, nothing here interrupts execute, and the
   * task must check isStop itself.
   */
  public void stopCurrentTask() {

    ITask currentTask = this.getCurrentTask();
    if (currentTask != null) {
      currentTask.setStop(true);
    }
  }

  public boolean shouldTaskStop() {
    ITask currentTask = this.getCurrentTask();
    if (currentTask != null) {
      return currentTask.isStop();
    }
    else {
      return false;
    }
  }

  public void shutDown() {
    this.stop = true;
    synchronized (this.taskQueue) {
      this.taskQueue.notifyAll();
    }
  }

  /**
   * Lists waiting tasks in queue order, then the running task last with active set.
   */
  public Vector<TaskInfo> getTaskInfos() {
    Vector<TaskInfo> v = new Vector<TaskInfo>();
    synchronized (this.taskQueue) {
      Iterator<ITask> iter = this.taskQueue.iterator();
      while (iter.hasNext()) {
        ITask task = iter.next();
        v.add(task.getTaskInfo());
      }
      ITask currentTask = this.getCurrentTask();
      if (currentTask != null) {
        TaskInfo ti = currentTask.getTaskInfo();
        ti.setActive(true);
        v.add(ti);
      }
    }

    return v;
  }

}
