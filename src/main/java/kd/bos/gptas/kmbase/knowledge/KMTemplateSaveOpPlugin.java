/*
 * Splits knowledge content into segments on every save, before the transaction, for the bill's
 * entity; a null or empty batch is skipped.
 */
package kd.bos.gptas.kmbase.knowledge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 保存前切分知识内容，生成分段。
 */
public class KMTemplateSaveOpPlugin extends KMTemplateOpPlugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] eDataEntities = e.getDataEntities();
        if (null == eDataEntities || eDataEntities.length == 0) {
            return;
        }
        // Unlike submit, save always calls the split, which itself skips entities whose content,
        // type and segments need no change.
        this.splitContent(eDataEntities, this.billEntityType.getName());
    }
}
