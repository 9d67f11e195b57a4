// Stand-in for the host platform: handles a click on a dispatched job's entry in the task list.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {

    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    public abstract void click(ClickEventArgs e);

    /** Stub-only: the host hands over the task and the views before click. */
    public void init(JobFormInfo jobFormInfo, String taskId, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.getTaskInfo(taskId);
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public boolean isExistProgressForm() {
        return SessionManager.getCurrent().getView(progressPageId) != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
