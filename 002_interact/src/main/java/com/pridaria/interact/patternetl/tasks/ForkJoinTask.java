package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.job.JobExecutionContext;
import com.pridaria.interact.patternetl.notifications.ITaskNotification;
import com.pridaria.interact.patternetl.util.BoundedExecutor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * <p>
 * {@link ForkJoinTask} is a task that acts as a sink for other tasks.<br>
 * Incoming tasks report their termination to this task through
 * {@link #notifyDone(Task)}. Once all incoming tasks have completed
 * successfully, the job completion is incremented by
 * {@link #getCompletionPercent()} and every outgoing task added through
 * {@link #addOutgoingTask(Task, BoundedExecutor)} or
 * {@link #addOutgoingTask(Task, ExecutorService)} is submitted to its
 * executor.
 * </p>
 * 
 */
public class ForkJoinTask implements ITaskNotification {
	private Object lock = new Object();
	private int completionPercent = 0;

	/**
	 * The Jobs's execution context
	 */
	private final JobExecutionContext jobExecutionContext;

	/** the number of incoming tasks that completed successfully */
	private AtomicLong incomingCompletedTasksCounter = new AtomicLong(0);

	/**
	 * Incoming tasks and their termination status
	 * 
	 * Key: {@link Task} Value: {@link #TASK_STATUS_UNDEFINED}
	 * {@link #TASK_STATUS_SUCCESS} {@link #TASK_STATUS_FAILED}
	 */
	private ConcurrentHashMap<Task, Integer> incomingTasks = new ConcurrentHashMap<Task, Integer>(
			100, 0.9f);

	/**
	 * Tasks to submit once all incoming tasks have completed, with the executor
	 * to submit each of them to
	 */
	private ConcurrentHashMap<Task, SurrogateExecutor> outgoingTasks = new ConcurrentHashMap<Task, SurrogateExecutor>();

	/**
	 * Wraps either an {@link ExecutorService} or a {@link BoundedExecutor}.
	 */
	private class SurrogateExecutor {
		public final ExecutorService executorService;
		public final BoundedExecutor boundedExecutorService;

		/**
		 * 
		 * @param executorService
		 */
		public SurrogateExecutor(ExecutorService executorService) {
			this.executorService = executorService;
			this.boundedExecutorService = null;
		}

		/**
		 * 
		 * @param boundedExecutorService
		 */
		public SurrogateExecutor(BoundedExecutor boundedExecutorService) {
			this.executorService = null;
			this.boundedExecutorService = boundedExecutorService;
		}

		/**
		 * @param task
		 */
		public void submit(Task task) {
			// Exactly one of the two executors is non-null, as set by the constructor used.
			if (executorService != null) {
				executorService.submit(task);
			} else {
				boundedExecutorService.submit(task);
			}

		}

	}

	private static final Integer TASK_STATUS_UNDEFINED = -1;
	private static final Integer TASK_STATUS_SUCCESS = 0;
	private static final Integer TASK_STATUS_FAILED = 1;

	/**
	 * Logger instance
	 */
	protected final InteractLogger logger = InteractLogger
			.getLogger(getClass());

	/**
	 * A descriptive name of this class
	 */
	public final String name;

	/**
	 * Construct a new instance of <code>ForkJoinTask</code>
	 * 
	 * @param name
	 *            descriptive name of this class
	 * @param jobExecutionContext
	 */
	public ForkJoinTask(String name, JobExecutionContext jobExecutionContext) {
		this.name = name;
		this.jobExecutionContext = jobExecutionContext;
	}

	/**
	 * This call supports adding a incoming task/job that should be kept
	 * checking against this class or {@link ForkJoinTask}.
	 * 
	 * @param task
	 *            {@link Task} to track
	 */
	public void addIncomingTask(Task task) {
		if (task == null) {
			return;
		}
		task.setTaskStatusNotification(this);
		this.incomingTasks.put(task, TASK_STATUS_UNDEFINED);
	}

	/**
	 * This enables outside access to incoming tasks. Use with caution.
	 * 
	 * @return An {@link Iterator} over the list of incoming task objects.
	 */
	public Iterator<Task> getIncomingTasks() {
		return this.incomingTasks.keySet().iterator();
	}

	/**
	 * This call supports adding a bunch of outgoing tasks
	 * 
	 * @param task
	 *            {@link Task} instance to add to outgoing tasks list
	 * @param executor
	 *            {@link BoundedExecutor} to submit task
	 */
	public void addOutgoingTask(Task task, BoundedExecutor executor) {
		if (task == null) {
			return;
		}
		this.outgoingTasks.put(task, new SurrogateExecutor(executor));
	}

	/**
	 * @param task
	 *            {@link Task} instance to add to outgoing tasks list
	 * @param executor
	 *            {@link ExecutorService} to submit task
	 */
	public void addOutgoingTask(Task task, ExecutorService executor) {
		if (task == null) {
			return;
		}
		this.outgoingTasks.put(task, new SurrogateExecutor(executor));
	}

	/**
	 * This enables outside access to outgoing tasks. Use with caution.
	 * 
	 * @return An {@link Iterator} over the list of outgoing task objects.
	 */
	public Iterator<Task> getOutgoingTasks() {
		return this.outgoingTasks.keySet().iterator();
	}

	/**
	 * Entry point to notify the completion of an incoming task.
	 */
	@Override
	public void notifyDone(Task task) {

		/* ignore if incoming task was not added in the first place */
		if (!this.incomingTasks.containsKey(task)) {
			return;
		}

		/* ignore if incoming task reported its status previously */
		if (this.incomingTasks.get(task) != TASK_STATUS_UNDEFINED) {
			return;
		}

		// Stays true unless the task was cancelled or get() throws; get() also blocks until the
		// task has a result.
		boolean taskCompleted = true;

		try {
			if (task.isCancelled()) {
				taskCompleted = false;
			}
			task.get();
		} catch (InterruptedException e) {
			taskCompleted = false;
		} catch (ExecutionException e) {
			taskCompleted = false;
		} catch (CancellationException e) {
			taskCompleted = false;
		}

		// We want to count the number of incoming tasks that have
		// completed, not failed. If we have all the completed tasks
		// we can execute the next stage of tasks.

		boolean areAllTasksCompleted = false;
		// The status update, size read and counter change must happen together so two tasks
		// finishing at once cannot both see, or both miss, the point where every incoming task has
		// succeeded.
		synchronized (lock) {
			this.incomingTasks.put(task,
					taskCompleted ? TASK_STATUS_SUCCESS : TASK_STATUS_FAILED);
			final int size = this.incomingTasks.size();

			// Completion fires when the success count equals the tracked size. Example: with 3
			// tracked and 2 already removed on success, the map holds 1 entry and the counter is
			// 0; this last success makes both 1.
			if (taskCompleted
					&& this.incomingCompletedTasksCounter
							.incrementAndGet() == size)
				areAllTasksCompleted = true;

			// a successful task is dropped while others are still tracked
			if (size > 1 && taskCompleted) {
				this.incomingTasks.remove(task);
				this.incomingCompletedTasksCounter.decrementAndGet();
			}
		}

		// Runs outside the lock; outgoing tasks are submitted once, since the incoming map is
		// emptied and later notifications are ignored as untracked.
		if (areAllTasksCompleted) {
			this.incomingTasks.clear();
			executeOutgoingTasks();
			this.outgoingTasks.clear();
		}
	}

	private void executeOutgoingTasks() {
		// Completion is credited even when there are no outgoing tasks.
		this.jobExecutionContext.getJob().incrementCompletion(
				this.completionPercent);

		if (this.outgoingTasks.isEmpty()) {
			return;
		}

		final Set<Map.Entry<Task, SurrogateExecutor>> tasks = this.outgoingTasks
				.entrySet();

		final Iterator<Map.Entry<Task, SurrogateExecutor>> it = tasks.iterator();

		while (it.hasNext()) {
			final Map.Entry<Task, SurrogateExecutor> entry = it.next();
			entry.getValue().submit(entry.getKey());
		}
	}

	/**
	 * @return the completionPercent
	 */
	public int getCompletionPercent() {
		return this.completionPercent;
	}

	/**
	 * @param completionPercent
	 *            the completionPercent to set
	 */
	public void setCompletionPercent(int completionPercent) {
		this.completionPercent = completionPercent;
	}

}
