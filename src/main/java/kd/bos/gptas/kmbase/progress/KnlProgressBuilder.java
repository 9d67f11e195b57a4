/*
 * Opens the floating progress form over a calling page. It passes the id of the form whose
 * vectorization is tracked as the "formId" custom parameter, which the progress form's plugin
 * reads.
 */
package kd.bos.gptas.kmbase.progress;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;

public class KnlProgressBuilder {
    private static final String PROGRESSBAR_FORM_ID = "bos_knl_progress";
    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    /**
     *启动进度页面
     * @param pageId 调用进度页面的页面id
     */
    public void start(String pageId){
        // Finds the caller's view in the current session by its page id.
        showPage(SessionManager.getCurrent().getView(pageId));
    }

    public void showPage(IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PROGRESSBAR_FORM_ID);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Floating);
        showParameter.setOpenStyle(openStyle);

        FormShowParameter originShowParameter = view.getFormShowParameter();
        // On a list page the tracked id is the bill form behind the list, not the list form, so
        // the id names the bill entity.
        if (originShowParameter instanceof ListShowParameter) {
            ListShowParameter formShowParameter = (ListShowParameter) originShowParameter;
            showParameter.setCustomParam("formId", formShowParameter.getBillFormId());
        } else {
            showParameter.setCustomParam("formId", originShowParameter.getFormId());
        }
        showParameter.setShowTitle(false);
        view.showForm(showParameter);
    }
}
