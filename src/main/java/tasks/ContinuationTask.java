/*
 * Holds an executor, a continuation and the completion source it feeds; enqueue wraps the given
 * task and this object in a ContinuationDispatch and runs it on the executor, with the getters
 * giving that runnable access to the continuation and source.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinuationTask implements TaskSource {
	private final Continuation continuation;
	private final TaskCompletionSource completionSource;
	private final Executor executor;

	public ContinuationTask(Executor executor, Continuation continuation, TaskCompletionSource completionSource) {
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
	public final void enqueue(Task task) {
		ContinuationDispatch checker = new ContinuationDispatch(this, task);
		executor.execute(checker);
	}
}
