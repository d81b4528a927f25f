/*
 * Links a task's outcome to a TaskCompletionSource: success, failure and cancellation go to its t,
 * s and u methods. enqueue runs a ContinuationRunnable on the executor, which calls the
 * continuation and registers this dispatcher as listener on the returned task, so that task's
 * result completes the source.
 */
package tasks;

import java.util.concurrent.Executor;

final class TaskDispatcher implements OnSuccessListener, OnFailureListener, OnCompleteListener2, TaskSource {
  private final Continuation continuation;
  private final TaskCompletionSource completionSource;
  private final Executor executor;

  public TaskDispatcher(Executor executor, Continuation continuation, TaskCompletionSource completionSource) {
    this.executor = executor;
    this.continuation = continuation;
    this.completionSource = completionSource;
  }

  final Continuation getContinuation() {
    return this.continuation;
  }

  final TaskCompletionSource getCompletionSource() {
    return this.completionSource;
  }

  @Override
  public final void onCanceled() {
    this.completionSource.u();
  }

  @Override
  public final void enqueue(Task task) {
   ContinuationRunnable checker = new ContinuationRunnable(this, task);
   executor.execute(checker);
  }

  @Override
  public final void onFailure(Exception exception) {
    completionSource.s(exception);
  }

  @Override
  public final void onSuccess(Object object) {
    completionSource.t(object);
  }
}
