// Stand-in for the host platform: a form view that runs its plug-ins and records what it was told.
package kd.bos.mvc.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control."};

    protected final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private JSONObject metadata;
    private BaseModel model;

    private final Map<String, List<String>> told = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Deque<ConfirmCallBackListener> pendingConfirms = new ArrayDeque<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> shownViews = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final Map<String, Map<String, Object>> clientProperties = new HashMap<>();
    private final Map<String, JobFormInfo> jobs = new LinkedHashMap<>();
    private final IClientViewProxy clientProxy =
        (key, property, value) -> clientProperties.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    /** Opens a form (a list for a ListShowParameter, a bill for a BillShowParameter) and runs its opening events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
            : parameter instanceof BillShowParameter ? new BillView((BillShowParameter) parameter, parent)
            : new FormView(parameter, parent);
        view.start();
        return view;
    }

    /** The metadata id of what this view shows. */
    protected String metadataId() {
        return parameter.getFormId();
    }

    protected String pluginsKey() {
        return "formPlugins";
    }

    protected BaseModel createModel() {
        return new BaseModel(metadataId(), getPageId(), new HashMap<>());
    }

    private void start() {
        metadata = EntityMetadataCache.getMetadataJson(metadataId());
        if (parameter.getAppId() == null) {
            parameter.setAppId(metadata.getString("appId"));
        }
        model = createModel();
        JSONArray classes = metadata.getJSONArray(pluginsKey());
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(classes.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
            if (model != null) {
                model.addDataModelChangeListener(plugin);
            }
        }
        SessionManager.getCurrent().put(this);
        EventObject e = new EventObject(this);
        firePlugins(p -> p.registerListener(e));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        firePlugins(p -> p.preOpenForm(preOpen));
        firePlugins(AbstractFormPlugin::initialize);
        loadData();
        bindData();
    }

    /** Creates the new record (a bill overrides this to load its record). */
    protected void loadData() {
        model.createNewData();
        EventObject e = new EventObject(this);
        firePlugins(p -> p.afterCreateNewData(e));
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        firePlugins(p -> p.beforeBindData(e));
        firePlugins(p -> p.afterBindData(e));
    }

    /** Stub-only: calls every plug-in of the view, in order. */
    public void firePlugins(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Stub-only: the plug-ins of the view. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public BaseModel getModel() {
        return model;
    }

    /** The control of the type the metadata declares (or of the field's kind); null for an unknown key. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String kind = controlKind(key);
            control = kind == null ? null : newControl(kind, key);
        }
        return (T) control;
    }

    /** Stub-only: the control, a plain button when nothing declares the key. */
    public Control getOrCreateControl(String key) {
        Control control = getControl(key);
        return control != null ? control : newControl("Button", key);
    }

    /** Stub-only: the keys the metadata declares controls of this type for. */
    public List<String> getDeclaredKeys(String kind) {
        List<String> keys = new ArrayList<>();
        JSONObject declared = metadata.getJSONObject("controls");
        if (declared != null) {
            declared.forEach((key, type) -> {
                if (kind.equals(type)) {
                    keys.add(key);
                }
            });
        }
        return keys;
    }

    private String controlKind(String key) {
        JSONObject declared = metadata.getJSONObject("controls");
        if (declared != null && declared.containsKey(key)) {
            return declared.getString(key);
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p == null) {
            return null;
        }
        return p instanceof BasedataProp || p instanceof MulBasedataProp ? "BasedataEdit"
            : p instanceof ComboProp ? "ComboEdit" : p instanceof EntryProp ? "EntryGrid" : "FieldEdit";
    }

    private Control newControl(String kind, String key) {
        for (String prefix : CONTROL_PACKAGES) {
            try {
                Control control = (Control) Class.forName(prefix + kind).newInstance();
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
                return control;
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unknown control type " + kind + " of " + key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? type.cast(clientProxy) : null;
    }

    /** Records the parameter and, when the metadata knows the form, opens it as a child view. */
    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        String id = shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : shown.getFormId();
        if (EntityMetadataCache.hasMetadata(id)) {
            shownViews.add(open(shown, this));
        }
    }

    private void tell(String kind, String text) {
        told.computeIfAbsent(kind, k -> new ArrayList<>()).add(text);
    }

    /** Stub-only: what the view was told, by kind: tip, success, error, message, confirm, update, clientCallBack. */
    public List<String> getTold(String kind) {
        return told.getOrDefault(kind, new ArrayList<>());
    }

    @Override
    public void showTipNotification(String text) {
        tell("tip", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        tell("success", text);
    }

    @Override
    public void showErrorNotification(String text) {
        tell("error", text);
    }

    @Override
    public void showMessage(String text) {
        tell("message", text);
    }

    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        tell("message", detail == null ? text : text + "\n" + detail);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        tell("confirm", text);
        pendingConfirms.add(listener);
    }

    /** Stub-only: takes the last confirm not answered yet, or null. */
    public ConfirmCallBackListener pollConfirm() {
        return pendingConfirms.pollLast();
    }

    /**
     * This stub only stores the state per key for getVisible to read; the platform sends it to the
     * client, which shows or hides the controls.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /** Stub-only: the visibility last set for a key, or null. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Stub-only: the enabled state last set for a key, or null. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    @Override
    public void updateView() {
        tell("update", "");
    }

    @Override
    public void updateView(String key) {
        tell("update", key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> values) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(values);
    }

    /** Stub-only: the metadata updates sent for a control. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** Stub-only: the properties set for a control through IClientViewProxy. */
    public Map<String, Object> getClientProperties(String key) {
        return clientProperties.get(key);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Fires beforeClosed; unless cancelled, closes and calls the parent plug-in named by the close call-back. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.fireClosedCallBack(callBack, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Stub-only: calls closedCallBack on the plug-ins of the call-back's class. */
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        firePlugins(p -> {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        });
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the client gets everything at once here
    }

    /**
     * The delay is ignored in this stub, which only records the name; on the platform, the client
     * calls the form back under this name once the given milliseconds have passed.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        tell("clientCallBack", name);
    }

    /** Stub-only: the forms shown from this view, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Stub-only: the last view opened from this one for the form (or the listed bill) id, or null. */
    public FormView getShownView(String formId) {
        for (int i = shownViews.size() - 1; i >= 0; i--) {
            FormView view = shownViews.get(i);
            if (formId.equals(view.parameter.getFormId()) || formId.equals(view.metadataId())) {
                return view;
            }
        }
        return null;
    }

    /** Stub-only: the jobs dispatched with this view as parent, by task id. */
    public Map<String, JobFormInfo> getJobs() {
        return jobs;
    }

    /** Fires beforeDoOperation; unless cancelled, runs the operation and fires afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        FormOperate operate = new FormOperate(operationKey, getEntityId(), OperateOption.create());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = "refresh".equals(operationKey) ? reload() : execute(operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    protected OperationResult execute(FormOperate operate) {
        return OperationServiceHelper.executeOperate(operate.getOperateKey(), getEntityId(),
            new DynamicObject[] {model.getDataEntity(true)}, operate.getOption());
    }

    /** Reloads a stored record and binds the data again. */
    protected OperationResult reload() {
        DynamicObject data = model.getDataEntity();
        if (data.getDataEntityState().getFromDatabase()) {
            model.load(data.getPkValue());
        }
        bindData();
        return success();
    }

    protected static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
