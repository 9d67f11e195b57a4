/*
 * Handles a click on a scheduled knowledge import task's entry. For a finished task, it reads the
 * result JSON from the task data and shows it as a message or a success notification, refreshing
 * the parent form after a message. For an unfinished task, it reopens the modal progress form, but
 * only while the page that started the task is still open.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class ImportKnowledgeTaskClick  extends AbstractTaskClick {

    private static final String SYSTEM_TYPE = "bos-gptas-km";

    @Override
    public void click(ClickEventArgs e) {

        TaskInfo taskInfo = this.queryTask();
        String data = taskInfo.getData();
        IFormView parentView = this.getParentView();
        // Setting clear-task removes the task once its result is handled; blank data stops here
        // with a tip.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            if (StringUtils.isBlank(data)) {
                this.getMainView()
                        .showTipNotification(ResManager.loadKDString("未获取到任务信息。", "ImportKnowledgeTaskClick_2", SYSTEM_TYPE));
                return;
            } else if ("ABORTED".equals(taskInfo.getStatus())) {
                this.getMainView().showTipNotification(ResManager.loadKDString("任务已中止。", "ImportKnowledgeTaskClick_3", SYSTEM_TYPE));
            }

            // 显示导入结果
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(data, Map.class);
            // The data is a JSON map; a message takes priority over the success flag, which must
            // equal the string "true" for the success notification to appear.
            Object isSuccess = resultMap.get("success");
            Object message = resultMap.get("message");
            Object errorInfos = resultMap.get("errorInfos");

            if (null != message) {
                if (null == errorInfos) {
                    this.getMainView().showMessage(message.toString());
                } else {
                    // errorInfos is read as a list of strings and shown one per line as the
                    // message detail.
                    this.getMainView().showMessage(message.toString(), String.join("\n", (List<String>) errorInfos),
                            MessageTypes.Default);
                }
                if (null != parentView) {
                    ((IFormView) this.getParentView()).invokeOperation("refresh");
                }
            } else if ("true".equals(isSuccess)) {
                this.getMainView()
                        .showSuccessNotification(ResManager.loadKDString("知识导入完成。", "ImportKnowledgeTaskClick_0", SYSTEM_TYPE));
            }
            return;
        }

        // The progress form is shown on the parent view, so it cannot open once that page is
        // closed.
        if (this.getParentView() == null) {
            this.getMainView().showTipNotification(
                    ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "ImportKnowledgeTaskClick_1", SYSTEM_TYPE));
            return;
        }

        showProgressForm(parentView);
    }

    /**
     * Opens at most one progress form and passes it the app id, the serialized job info and the
     * task id. It then records the new page's id through setProgressPageId.
     */
    private void showProgressForm(IFormView view) {
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
