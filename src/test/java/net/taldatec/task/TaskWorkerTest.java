/*
 * Runs an AbstractTaskScheduler whose createTasks adds nothing, so only the tasks the test queues
 * are run. Job counts down started, waits on release, records its name and counts down finished,
 * so a1 holds the worker while the other tasks queue behind it. The test queues a second task of
 * kind 1, which is dropped, a failing task and a task of kind 2. It then checks the task list, the
 * order of runs and that the failure is printed to System.err, and finally shuts the scheduler
 * down and waits for its thread.
 */
package net.taldatec.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskWorkerTest {

  /**
   * a synchronized Vector, because the worker thread adds to it while the test thread reads it.
   */
  private List<String> ran = new Vector<String>();
  private CountDownLatch release = new CountDownLatch(1);
  private CountDownLatch started = new CountDownLatch(1);
  /**
   * three counts, for a1, a2 and b; a3 is never run and the failing task does not count down.
   */
  private CountDownLatch finished = new CountDownLatch(3);

  private class Job extends AbstractTask {
    private int kind;

    Job(String name, int kind) {
      super(name);
      this.kind = kind;
    }

    public int getKind() {
      return kind;
    }

    public void execute() throws Exception {
      started.countDown();
      // the timeout keeps a stuck test from waiting forever.
      release.await(10, TimeUnit.SECONDS);
      ran.add(getTaskNm());
      finished.countDown();
    }
  }

  private class Scheduler extends AbstractTaskScheduler {
    public void createTasks() {
    }
  }

  @Test
  public void runsQueuedTasksInTurnAndSkipsAKindAlreadyQueued() throws Exception {
    Scheduler scheduler = new Scheduler();
    scheduler.start();
    // getTaskInfos throws until the worker exists, so the loop polls every 10 ms until the
    // scheduler is ready to take tasks.
    while (true) {
      try {
        scheduler.getTaskInfos();
        break;
      } catch (Exception noWorkerYet) {
        Thread.sleep(10);
      }
    }
    scheduler.addTask(new Job("a1", 1));
    // waiting until a1 runs makes it the active task, so the tasks queued next stay waiting and
    // their order is fixed.
    assertTrue(started.await(10, TimeUnit.SECONDS));
    scheduler.addTask(new Job("a2", 1));
    scheduler.addTask(new Job("a3", 1));
    scheduler.addTask(new AbstractTask("fails") {
      public int getKind() {
        return 3;
      }

      public void execute() throws Exception {
        throw new Exception("task failed");
      }
    });
    scheduler.addTask(new Job("b", 2));

    StringBuilder infos = new StringBuilder();
    for (TaskInfo info : scheduler.getTaskInfos()) {
      infos.append(info.getTaskNm() + (info.isActive() ? "*" : "") + " ");
    }
    // queued tasks come first in their order and the active one last, marked with *; a3 is missing
    // because a task of kind 1 (a2) is already queued.
    assertEquals("a2 fails b a1* ", infos.toString());

    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // System.err is redirected before release, since the failing task reports only once a1 lets
    // the worker go on.
    System.setErr(new PrintStream(log, true));
    try {
      release.countDown();
      assertTrue(finished.await(10, TimeUnit.SECONDS));
    } finally {
      System.setErr(err);
    }
    assertEquals("[a1, a2, b]", ran.toString());
    // the failure of a task is reported
    assertTrue(log.toString(), log.toString().contains("java.lang.Exception: task failed"));

    // shutDown ends the scheduler thread, and join waits up to 10 seconds for it.
    scheduler.shutDown();
    scheduler.join(10000);
    assertFalse(scheduler.isAlive());
  }

}
