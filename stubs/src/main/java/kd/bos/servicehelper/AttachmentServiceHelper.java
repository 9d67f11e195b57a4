// Stand-in for the host platform: attachments of bills, kept as bos_attachment rows.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * Saves attachment rows straight into the in-memory store; each map's name, size and url are the
 * only keys read.
 */
public class AttachmentServiceHelper {
    /** Writes one bos_attachment row per attachment map ("name", "size", "url"). */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        DynamicObject[] rows = new DynamicObject[attachments.size()];
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> attachment = attachments.get(i);
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
            String name = (String) attachment.get("name");
            row.set("finterid", pkId);
            row.set("fbilltype", formId);
            row.set("fattachmentname", name);
            StubStore.setIfPresent(row, "fattachmentpanel", attachKey);
            StubStore.setIfPresent(row, "fextname", name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            StubStore.setIfPresent(row, "fattachmentsize", attachment.get("size"));
            StubStore.setIfPresent(row, "furl", attachment.get("url"));
            StubStore.setIfPresent(row, "fcreatetime", new java.util.Date());
            rows[i] = row;
        }
        StubStore.save(rows);
    }
}
