/*
 * Drives the floating progress form. When it opens, it reads the tracked form id, starts the bar
 * and restores any progress already recorded. On each progress poll it reads the session's task
 * info from the cache, turns it into a percentage and fills four count labels. When all bills are
 * done it stops the bar and closes after a 200 ms client callback. If no task info shows up for
 * more than 1200 polls, it closes anyway. Every close also refreshes the parent view.
 */
package kd.bos.gptas.kmbase.progress.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.kmbase.progress.KnlProgress;
import kd.bos.gptas.kmbase.service.VectorSaveTaskInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

import org.apache.commons.lang3.StringUtils;

public class KnlProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log log = LogFactory.getLog(KnlProgressPlugin.class);

    private KnlProgress knlProgress;
    private String formId;

    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String TOBACKGROUD = "tobackgroud";
    private static final String BTN_SUCCESS = "btnsuccess";

    @Override
    public void initialize() {
        super.initialize();
        // A blank formId leaves knlProgress null; the error is shown, and afterBindData then
        // returns without starting the bar.
        if (StringUtils.isBlank((String)getView().getFormShowParameter().getCustomParam("formId")) ) {
            getView().showErrorNotification("initialize failed,formId is empty");
            return;
        }
        formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        knlProgress = new KnlProgress(formId);
    }

    @Override
    public void registerListener(EventObject e) {
        // 获取进度条
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        // 添加进度监听
        progressbar.addProgressListener(this);
        // Both buttons go through click to the same close path.
        this.addClickListeners(new String[] {BTN_SUCCESS, TOBACKGROUD});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The success button is hidden here, and nothing in this plugin shows it again.
        buttonSetUnVisible(BTN_SUCCESS);
        // Without a formId initialize has shown its error; the bar is not started.
        if (knlProgress == null) {
            return;
        }
        Map<String, VectorSaveTaskInfo> taskInfo = knlProgress.getAliveTaskInfo();
        // When task info already exists, the bar restarts at the current percentage and closes at
        // once if the work has already reached 100.
        if(!taskInfo.isEmpty()) {
            startBar();
            //恢复进度
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            int progress = getProgress(taskInfo);
            bar.setPercent(progress);
            if (progress >= 100 ) {
                closeAndUpdateView();
            }
        }else{
            // Without task info the bar is still started, so onProgress keeps polling until tasks
            // appear.
            startBar();
        }

    }

    private void buttonSetUnVisible(String... keys) {
        this.getView().setVisible(false, keys);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            if (TOBACKGROUD.equals(button.getKey()) || BTN_SUCCESS.equals(button.getKey())) {
                closeAndUpdateView();
            }
        }
    }

    private void closeAndUpdateView() {
        getView().close();
        // The form is closed first; the parent refresh runs only when there is a parent view.
        if (getView().getParentView() == null) {
            return;
        }
        // A list parent is refreshed directly; any other parent runs its "refresh" operation.
        if (getView().getParentView() instanceof ListView) {
            ((ListView) getView().getParentView()).refresh();
        } else {
            getView().getParentView().invokeOperation("refresh");
        }
        // Sends the parent's pending actions to the client so the refresh shows.
        getView().sendFormAction(getView().getParentView());
    }

    private void startBar() {
        // 获取进度条
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        // 启动进度条
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        Map<String, VectorSaveTaskInfo> taskInfo = knlProgress.getAliveTaskInfo();
        if (taskInfo.isEmpty()) {
            // The counter is kept in the page cache so it lasts between polls. It is never reset,
            // so it counts every empty poll, not only consecutive ones.
            String cachedCount = getPageCache().get("emptycnt");
            int cnt;
            if (StringUtils.isBlank(cachedCount)) {
                cnt = 1;
            }else {
                cnt = Integer.parseInt(cachedCount) + 1;
            }
            getView().getPageCache().put("emptycnt", String.valueOf(cnt));
            // The form closes on the 1201st empty poll.
            if (cnt > 1200) {
                closeAndUpdateView();
            }
            return;
        }
        int progress = this.getProgress(taskInfo);
        // 获取进度条
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        if (progress >= 100) {
            evt.setProgress(100);
            // The bar is stopped and the close is put off by 200 ms through a client callback,
            // which clientCallBack handles.
            bar.stop();
            // 操作完成后关闭窗口. 延迟 200毫秒
            this.getView().addClientCallBack("closeupdateview", 200);
        } else {
            // 设置进度
            evt.setProgress(progress);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Only the callback name registered in onProgress leads to the close.
        if (e.getName().equals("closeupdateview")) {
            closeAndUpdateView();
        }
    }

    private int getProgress(Map<String, VectorSaveTaskInfo> map) {
        int knowledgeIdSize = 0;
        int completedKnowledgeIdSize = 0;
        int totalsegment = 0;
        int completeseg = 0;
        // Bill and chunk counts are summed over every task of the session.
        for (Map.Entry<String, VectorSaveTaskInfo> kv :map.entrySet()) {
            int knowledgeCount = kv.getValue().getBillCount();
            int completedKnowledgeCount = kv.getValue().getFinishBillCount();
            int totalChunkCount = kv.getValue().getChunkCount();
            int completedChunkCount = kv.getValue().getFinishChunkCount();
            knowledgeIdSize += knowledgeCount;
            completedKnowledgeIdSize += completedKnowledgeCount;
            totalsegment += totalChunkCount;
            completeseg += completedChunkCount;
        }
        this.setCountValue(knowledgeIdSize,completedKnowledgeIdSize,totalsegment,completeseg);
        // Example: 3 of 3 bills finished returns 100 whatever the chunk figure. With 2 of 3 bills
        // finished and all 10 chunks done, the chunk figure is 100 but 99 is reported.
        int value = KnlProgress.computeProgress(completeseg, totalsegment);
        // 以单据完成数决定是否结束，未结束时按分段计算进度且最多为99
        return knowledgeIdSize == completedKnowledgeIdSize ? 100 : value == 100 ? 99 : value;
    }

    private void setCountValue(int knowledgeIdSize, int completedKnowledgeIdSize,int totalsegment,int completeseg) {
        // The labels show raw totals and completed counts for bills and for chunks.
        Label total = this.getControl("total");
        total.setText(knowledgeIdSize + "");

        Label complete = this.getControl("complete");
        complete.setText(completedKnowledgeIdSize + "");

        Label totalsegmentLabel = this.getControl("totalsegment");
        totalsegmentLabel.setText(totalsegment + "");

        Label completesegLabel = this.getControl("completeseg");
        completesegLabel.setText(completeseg + "");
    }
}
