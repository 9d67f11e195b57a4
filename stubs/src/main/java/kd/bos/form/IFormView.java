// Stand-in for the host platform: a form view as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    boolean existView(String pageId);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String text);

    void showSuccessNotification(String text);

    void showErrorNotification(String text);

    void showMessage(String text);

    void showMessage(String text, String detail, MessageTypes type);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    void addClientCallBack(String name, int milliseconds);

    OperationResult invokeOperation(String operationKey);
}
