/*
 * List plugin for the knowledge base that lets a user pull articles in and blocks file export. The
 * import button opens a modal import_option form. When that form closes with a result under the
 * selectdomain action, closedCallBack passes the returned list and a copy of the page cache to
 * ArticleHandler.importArticle. beforeDoOperation copies page-cache values such as repoid and type
 * into operation variables for the running operation.
 */
package kd.bos.gptas.community.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.gptas.community.article.handler.ArticleHandler;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 知识库列表.
 *
 */
public class KnowledageCorpusListPlugin extends AbstractTreeListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "importarticle":// 拉取知识
                openImportArticleForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // Thrown on every export attempt, so the list can never be exported to a file.
        throw new KDBizException(ResManager.loadKDString("不支持导出知识。", "KnowledageCorpusListPlugin_1", "bos-devportal-gptas", new Object[0]));
    }


    /**
     * 导入知识
     */
    private void openImportArticleForm() {
        // 打开导入页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("import_option");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // closedCallBack matches the action id selectdomain to recognise that this form has
        // closed.
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectdomain"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) source;
            String opKey = operate.getOperateKey();
            if ("unsubmit".equals(opKey) || "submit".equals(opKey) || "importarticle".equals(opKey)) {
                // repoid and type are read from the page cache here, but this plugin never writes
                // them, so they may be null.
                operate.getOption().setVariableValue("repoid", this.getView().getPageCache().get("repoid"));
                operate.getOption().setVariableValue("entityid", operate.getEntityId());
                operate.getOption().setVariableValue("appid", this.getView().getFormShowParameter().getAppId());
            }
            // Unlike the three variables above, type is passed for every operation, even when it
            // is null.
            String assistantStr = this.getView().getPageCache().get("type");
            operate.getOption().setVariableValue("type", assistantStr);
            // Both code-generation assistants share one assistant_type, so
            // cosmic_codegen_kingscript, for example, maps to cosmic_codegen; any other type sets
            // no assistant_type.
            if (assistantStr != null) {
                // 按助手类型设置助手分类
                switch (assistantStr) {
                    case "cosmic_qa":
                        operate.getOption().setVariableValue("assistant_type", "cosmic_qa");
                        break;
                    case "cosmic_codegen_java":
                    case "cosmic_codegen_kingscript":
                        operate.getOption().setVariableValue("assistant_type", "cosmic_codegen");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvt) {
        String actionId = closedCallBackEvt.getActionId();
        Object returnData = closedCallBackEvt.getReturnData();
        // 知识助理选择域回调
        if ("selectdomain".equals(actionId) && returnData != null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityId = ((IListView)(this.getView())).getBillFormId();
            // appid and entityid are written to the page cache before it is copied, so the
            // parameter map carries them alongside whatever the cache already held.
            getPageCache().put("appid", appId);
            getPageCache().put("entityid", entityId);
            Map<String, Object> paramMap = new HashMap<>(this.getView().getPageCache().getAll());

            // The return data must be a list of strings; any other type fails the cast here.
            ArticleHandler.importArticle((ArrayList<String>) returnData, paramMap);
        }
    }
}
