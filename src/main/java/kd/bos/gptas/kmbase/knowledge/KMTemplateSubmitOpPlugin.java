/*
 * Submit variant that re-splits content only when the caller sets the isNeedSplit option variable,
 * and loads the name, id and segment id and tag fields on top of the base field list.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 提交前按需切分知识内容，生成分段。
 */
public class KMTemplateSubmitOpPlugin extends KMTemplateOpPlugin {
    private static final Log log = LogFactory.getLog(KMTemplateSubmitOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Extends the base field list, which splitContent needs (type, segment creatway).
        super.onPreparePropertys(e);
        e.getFieldKeys().add("inputcontent_tag");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("segmententity");
        e.getFieldKeys().add("segmententity.id");
        e.getFieldKeys().add("segmententity.segment_tag");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        Map<String, String> variables = this.getOption().getVariables();
        // Only the key's presence is tested; its value is ignored, so even "false" triggers the
        // split.
        if (variables.containsKey(IS_NEED_SPLIT)) {
            this.splitContent(dataEntities, this.billEntityType.getName());
        }
    }
}
