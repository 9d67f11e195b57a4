// Stand-in for the host platform: base class of tasks run by the schedule service.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    protected String taskId;
    private volatile boolean stop;
    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String id) {
        this.taskId = id;
    }

    public String getTaskId() {
        return taskId;
    }

    /** Stub-only: the record that feedback is written into (set by the dispatcher). */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }

    protected void checkIsStop() {
        if (stop) {
            throw new KDBizException("Task " + taskId + " was stopped.");
        }
    }

    public void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSON.toJSONString(customData));
    }
}
