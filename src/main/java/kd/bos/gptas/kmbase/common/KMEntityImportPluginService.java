/*
 * Instantiates the import plugins registered on a knowledge entity type. newInstance reads their
 * class names from the KMEntityType metadata and keeps only the instances of the requested type,
 * dropping the rest.
 */
package kd.bos.gptas.kmbase.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.gptas.entity.KMEntityType;

/**
 * 知识正文导入插件创建
 *
 */
public class KMEntityImportPluginService {

    public static <T> List<T> newInstance(String formId, Class<T> type) {
        List<T> plugins = new ArrayList<>(4);

        KMEntityType kmEntityType = (KMEntityType) EntityMetadataCache.getDataEntityType(formId);
        List<Plugin> importPlugins = kmEntityType.getImportPlugins();
        for (Plugin importPlugin : importPlugins) {
            String className = importPlugin.getClassName();
            T instance = createInstance(className, type);
            if (null != instance) {
                plugins.add(instance);
            }
        }
        return plugins;
    }

    public static <T> T createInstance(String className, Class<T> type) {

        Object instance = TypesContainer.createInstance(className);
        // A null result or an object of another type yields null here, and the unchecked cast runs
        // only on a matching object.
        if (type.isInstance(instance)) {
            return (T) instance;
        }
        return null;
    }
}
