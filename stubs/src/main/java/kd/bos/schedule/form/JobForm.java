// Stand-in for the host platform: dispatches a job from a form and reports its end to the parent view.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {

    /**
     * Runs the job on a pool thread; when it has ended, the parent view's plug-in of the close
     * call-back's class gets closedCallBack with {"taskinfo": the TaskInfo as JSON}.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        FormView parent = (FormView) parentView;
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo(), task -> {
            if (parent != null && callBack != null) {
                parent.fireClosedCallBack(callBack, returnData(task));
            }
        });
        if (parent != null) {
            parent.getJobs().put(taskId, jobFormInfo);
        }
    }

    private static Map<String, Object> returnData(TaskInfo task) {
        Map<String, Object> data = new HashMap<>(1);
        data.put("taskinfo", SerializationUtils.toJsonString(task));
        return data;
    }
}
