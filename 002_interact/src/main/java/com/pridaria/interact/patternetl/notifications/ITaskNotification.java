/*
 * Callback through which a finished Task is reported.
 */
package com.pridaria.interact.patternetl.notifications;

import com.pridaria.interact.patternetl.tasks.Task;

public interface ITaskNotification {
	void notifyDone(Task task);
}
