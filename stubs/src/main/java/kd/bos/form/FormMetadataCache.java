// Stand-in for the host platform: form configurations, from the metadata files.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(new LocaleString(EntityMetadataCache.getMetadataJson(formId).getString("caption")));
    }
}
