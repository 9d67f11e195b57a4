// Stand-in for the host platform: the schedule service, running jobs on a pool thread.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

/**
 * Runs each dispatched job at once on a "schedule" pool thread, creating the task class by name,
 * and keeps the task states in memory. A task that stopped on request ends ABORTED, and a thrown
 * exception or error ends FAILED.
 */
public class ScheduleServiceHelper {

    private static final Log log = LogFactory.getLog(ScheduleServiceHelper.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, AbstractTask> RUNNING = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        return dispatch(jobInfo, null);
    }

    /** Stub-only: whenDone gets the task info once the task has ended (on the pool thread). */
    public static String dispatch(JobInfo jobInfo, Consumer<TaskInfo> whenDone) {
        TaskInfo info = new TaskInfo();
        info.setId(ID.genStringId());
        info.setJobId(jobInfo.getId());
        TASKS.put(info.getId(), info);
        ThreadPools.executeOnce("schedule", () -> run(jobInfo, info, whenDone));
        return info.getId();
    }

    /** Stub-only: the recorded state of a dispatched task, or null. */
    public static TaskInfo getTaskInfo(String taskId) {
        return TASKS.get(taskId);
    }

    /** Stub-only: asks a running task to stop (it sees isStop()). */
    public static void stopTask(String taskId) {
        AbstractTask task = RUNNING.get(taskId);
        if (task != null) {
            task.stop();
        }
    }

    private static void run(JobInfo jobInfo, TaskInfo info, Consumer<TaskInfo> whenDone) {
        AbstractTask task = null;
        String status = TaskInfo.COMPLETED;
        try {
            task = (AbstractTask) TypesContainer.createInstance(jobInfo.getTaskClassname());
            task.setTaskId(info.getId());
            task.setTaskInfo(info);
            RUNNING.put(info.getId(), task);
            info.setStatus(TaskInfo.RUNNING);
            task.execute(RequestContext.get(), jobInfo.getParams());
        } catch (Exception | Error e) {
            log.error("task " + info.getId() + " of job " + jobInfo.getNumber() + " failed", e);
            status = TaskInfo.FAILED;
            info.setDesc(e.getMessage());
        } finally {
            RUNNING.remove(info.getId());
        }
        info.setStatus(task != null && task.isStop() ? TaskInfo.ABORTED : status);
        info.setTaskEnd(true);
        if (whenDone != null) {
            whenDone.accept(info);
        }
    }
}
