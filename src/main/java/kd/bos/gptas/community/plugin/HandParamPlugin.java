/*
 * Replaces a newly typed signkey value with its encoded form, prefixed by the literal marker
 * signkey, so the model keeps the encoded text instead of the plain value.
 */
package kd.bos.gptas.community.plugin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 手工调同步任务-元数据字段加密.
 *
 */
public class HandParamPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // 加密数据
        if ("signkey".equals(propName) && e.getChangeSet()[0].getNewValue() != null) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // A value that already contains the marker, such as the one written back below, is
            // left as it is, which keeps it from being encoded twice.
            if (StringUtils.isNotBlank(newValue) && !newValue.contains("signkey")) {
                String ciphertext = "signkey" + Encrypters.encode(newValue);
                getModel().setValue("signkey", ciphertext);
            }
        }
    }

}
