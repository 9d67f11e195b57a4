// Stand-in for the host platform: the harness that opens forms and fires the user's events, for tests and the example.
package kd.bos.harness;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.PermissionService;
import kd.bos.replacement.Replacements;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.StubStore;
import kd.bos.threads.ThreadPools;

public final class Host {

    private Host() {
    }

    /** Waits for running work, then resets stores, caches, permissions, registries and views and sets a fresh context. */
    public static void start() {
        ThreadPools.awaitIdle();
        StubStore.reset();
        CacheFactory.reset();
        PermissionService.resetStub();
        Replacements.registerAll();
        SessionManager.getCurrent().clear();
        RequestContext.set(new RequestContext());
    }

    /** Blocks until every dispatched job and pool task has ended. */
    public static void await() {
        ThreadPools.awaitIdle();
    }

    /** Opens a form with a show parameter (a list or bill parameter opens a list or bill view). */
    public static FormView open(FormShowParameter parameter) {
        return FormView.open(parameter, null);
    }

    public static FormView openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens a bill: a new record when pkId is null, else the stored record in edit status. */
    public static BillView openBill(String formId, Object pkId) {
        return (BillView) open(billParameter(formId, pkId));
    }

    private static BillShowParameter billParameter(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setBillStatus(pkId == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        parameter.setStatus(parameter.getBillStatus().toOperationStatus());
        return parameter;
    }

    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter);
    }

    /** The list opens one of its bills (new when pkId is null): beforeShowBill, then the bill view. */
    public static BillView showBill(ListView list, Object pkId) {
        BillShowParameter parameter = billParameter(list.getBillFormId(), pkId);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(list, parameter);
        list.fireListPlugins(p -> p.beforeShowBill(e));
        list.showForm(parameter);
        return (BillView) list.getShownView(list.getBillFormId());
    }

    private static FormView form(IFormView view) {
        return (FormView) view;
    }

    /** Clicks a control: beforeClick, then (unless cancelled) click. False when cancelled. */
    public static boolean click(IFormView view, String key) {
        Control control = form(view).getOrCreateControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        control.getListeners(ClickListener.class).forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return false;
        }
        EventObject e = new EventObject(control);
        control.getListeners(ClickListener.class).forEach(l -> l.click(e));
        return true;
    }

    /** Clicks a button bound to an operation: the click events, then the operation unless cancelled. */
    public static boolean click(IFormView view, String key, String operationKey) {
        return click(view, key) && view.invokeOperation(operationKey) != null;
    }

    /** Clicks a toolbar item: beforeItemClick and itemClick on every plug-in. False when cancelled. */
    public static boolean itemClick(IFormView view, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey);
        form(view).firePlugins(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(view, itemKey);
        form(view).firePlugins(p -> p.itemClick(e));
        return true;
    }

    /** Clicks a toolbar item bound to an operation: the item events, then the operation unless cancelled. */
    public static boolean itemClick(IFormView view, String itemKey, String operationKey) {
        return itemClick(view, itemKey) && view.invokeOperation(operationKey) != null;
    }

    /**
     * Uploads files (name to content, kept in the temp file cache) to a button or attachment panel.
     * A panel gets beforeAttachmentUpload and file maps as urls, and keeps the files unless cancelled;
     * a button gets the urls as strings.
     */
    public static UploadEvent upload(IFormView view, String key, Map<String, byte[]> files) {
        Control control = form(view).getOrCreateControl(key);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<Map<String, Object>> infos = new ArrayList<>();
        List<Object> urls = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String url = cache.saveAsUrl(file.getKey(), file.getValue());
            Map<String, Object> info = new HashMap<>();
            info.put("name", file.getKey());
            info.put("url", url);
            info.put("size", file.getValue().length);
            info.put("uid", url);
            infos.add(info);
            urls.add(url);
        }
        boolean panel = control instanceof AttachmentPanel;
        if (panel) {
            BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(control, infos);
            control.getListeners(BeforeAttachmentUploadListener.class).forEach(l -> l.beforeAttachmentUpload(before));
        }
        UploadEvent e = new UploadEvent(control, panel ? infos.toArray() : urls.toArray(), files.keySet().toArray());
        control.getListeners(UploadListener.class).forEach(l -> l.upload(e));
        if (e.isCancel()) {
            return e;
        }
        if (panel) {
            ((AttachmentPanel) control).getAttachmentData().addAll(infos);
        }
        control.getListeners(UploadListener.class).forEach(l -> l.afterUpload(e));
        return e;
    }

    /** Removes every file from an attachment panel and fires afterRemove. */
    public static void removeAttachments(IFormView view, String key) {
        AttachmentPanel panel = view.getControl(key);
        Object[] removed = panel.getAttachmentData().toArray();
        panel.getAttachmentData().clear();
        UploadEvent e = new UploadEvent(panel, removed, new Object[0]);
        panel.getListeners(UploadListener.class).forEach(l -> l.afterRemove(e));
    }

    /** Clicks a row of an entry grid or card entry (it becomes the entry's current row). */
    public static void rowClick(IFormView view, String entryKey, int row) {
        if (view.getModel() != null) {
            form(view).getModel().setEntryCurrentRowIndex(entryKey, row);
        }
        Control grid = form(view).getOrCreateControl(entryKey);
        RowClickEvent e = new RowClickEvent(grid, row);
        grid.getListeners(RowClickEventListener.class).forEach(l -> l.entryRowClick(e));
    }

    /** Selects a page of a tab container. */
    public static void selectTab(IFormView view, String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
        TabSelectEvent e = new TabSelectEvent(tab, pageKey);
        tab.getListeners(TabSelectListener.class).forEach(l -> l.tabSelected(e));
    }

    /** Searches a text in a search box. */
    public static void search(IFormView view, String key, String text) {
        Control search = view.getControl(key);
        SearchEnterEvent e = new SearchEnterEvent(search, text);
        search.getListeners(SearchEnterListener.class).forEach(l -> l.search(e));
    }

    /** Answers the last confirm the view showed. */
    public static void answerConfirm(IFormView view, MessageBoxResult result) {
        ConfirmCallBackListener listener = form(view).pollConfirm();
        if (listener == null) {
            throw new IllegalStateException("No confirm is waiting for an answer");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        form(view).firePlugins(p -> p.confirmCallBack(e));
    }

    /** Calls closedCallBack on the plug-in of the call-back's class in the view. */
    public static void fireClosedCallBack(IFormView view, CloseCallBack callBack, Object returnData) {
        form(view).fireClosedCallBack(callBack, returnData);
    }

    /** Fires a client call-back the view asked for (addClientCallBack). */
    public static void fireClientCallBack(IFormView view, String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(view, name);
        form(view).firePlugins(p -> p.clientCallBack(e));
    }

    /** Polls a progress bar once; returns the progress its listeners set (also shown on the bar). */
    public static int fireProgress(IFormView view, String key) {
        ProgressBar bar = view.getControl(key);
        ProgressEvent e = new ProgressEvent(bar);
        bar.getListeners(ProgresssListener.class).forEach(l -> l.onProgress(e));
        bar.setPercent(e.getProgress());
        return e.getProgress();
    }

    /** Searches with the list's filter panel (field name, e.g. "org.id", to value). */
    public static void filterSearch(ListView list, Map<String, Object> values) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(list, values);
        list.fireListPlugins(p -> p.filterContainerSearchClick(args));
    }

    /** Asks the list to export its rows (plug-ins may refuse by throwing). */
    public static void export(ListView list) {
        BeforeExportFileEvent e = new BeforeExportFileEvent(list);
        list.fireListPlugins(p -> p.beforeExportFile(e));
    }

    /** Opens the selector of a base data field: returns the event as its listeners left it. */
    public static BeforeF7SelectEvent selectF7(IFormView view, String fieldKey) {
        Control edit = view.getControl(fieldKey);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(((BasedataProp) view.getModel().getProperty(fieldKey)).getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, parameter);
        edit.getListeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(e));
        return e;
    }

    /** Clicks the task-list entry of a job dispatched with parentView as parent; mainView shows the results. */
    public static ClickEventArgs clickTask(IFormView mainView, IFormView parentView, String taskId) {
        JobFormInfo info = form(parentView).getJobs().get(taskId);
        ClickEventArgs e = new ClickEventArgs();
        AbstractTaskClick click = (AbstractTaskClick) TypesContainer.createInstance(info.getClickClassName());
        click.init(info, taskId, mainView, parentView);
        click.click(e);
        return e;
    }

    /** The id of the last job dispatched with this view as parent, or null. */
    public static String lastTaskId(IFormView parentView) {
        String last = null;
        for (String taskId : form(parentView).getJobs().keySet()) {
            last = taskId;
        }
        return last;
    }
}
