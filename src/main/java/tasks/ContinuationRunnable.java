package tasks;

/** 
 * Runs the continuation on a task and forwards the task it returns to the dispatcher
 */
final class ContinuationRunnable implements Runnable {

  /** The task handed to the continuation */
  private final Task task;

  /** The dispatcher that owns this runnable */
  private final TaskDispatcher owner;

  /** Creates a new continuation runnable */
  ContinuationRunnable(TaskDispatcher owner, Task task) {
    this.owner=owner;
    this.task=task;
  }

  /** Runs the continuation */
  @Override
  public final void run() {
    Task result;
    try {
      result=(Task) owner.getContinuation().then(task);
    } catch(ExecutionFailure ex) {
      // An ExecutionFailure is unwrapped so the completion source gets the original Exception; a
      // cause that is not an Exception keeps the wrapper.
      if (ex.getCause() instanceof Exception) owner.getCompletionSource().s((Exception) ex.getCause());
      else owner.getCompletionSource().s(ex);
      return;
    } catch(Exception ex) {
      owner.getCompletionSource().s(ex);
      return;
    }
    // A null result is reported as a failure rather than used below.
    if (result==null) {
      owner.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    // The owner is handed to the returned task, so that task's outcome, not this one's, ends up in
    // the completion source.
    result.g(TaskExecutors.b, (TaskDispatcher)this.owner);
    result.e(TaskExecutors.b, (TaskDispatcher)this.owner);
    result.a(TaskExecutors.b, (TaskDispatcher)this.owner);
  }
}
