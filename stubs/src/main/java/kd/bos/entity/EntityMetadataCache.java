// Stand-in for the host platform: entity metadata, loaded from the JSON files at /metadata/<id>.json on the classpath.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JSONObject> JSONS = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            type = build(id, getMetadataJson(id));
            TYPES.put(id, type);
        }
        return type;
    }

    /** Stand-in only: the raw metadata file. */
    public static synchronized JSONObject getMetadataJson(String id) {
        JSONObject json = JSONS.get(id);
        if (json == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream(path(id))) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for '" + id + "'");
                }
                json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            JSONS.put(id, json);
        }
        return json;
    }

    /** Stand-in only: whether a metadata file exists for the id. */
    public static boolean hasMetadata(String id) {
        return id != null && EntityMetadataCache.class.getResource(path(id)) != null;
    }

    /** Stand-in only: the ids of all metadata files. */
    public static List<String> getMetadataIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        ids.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(ids);
        return ids;
    }

    private static String path(String id) {
        return "/metadata/" + id + ".json";
    }

    private static MainEntityType build(String id, JSONObject json) {
        String typeClass = json.getString("entityTypeClass");
        MainEntityType type = typeClass == null ? new MainEntityType() : (MainEntityType) TypesContainer.createInstance(typeClass);
        type.setName(id);
        type.setAppId(json.getString("appId"));
        type.setDisplayName(new LocaleString(json.getString("caption")));
        type.setAlias(json.getString("table"));
        boolean stringPk = "string".equals(json.getString("pkType"));
        String pkName = json.containsKey("primaryKey") ? json.getString("primaryKey") : "id";
        DynamicSimpleProperty pk = new DynamicSimpleProperty(pkName, stringPk ? String.class : Long.class, stringPk ? null : 0L);
        pk.setAlias("fid");
        type.setPrimaryKey(pk);
        addFields(type, json.getJSONArray("fields"));
        JSONObject typeProperties = json.getJSONObject("typeProperties");
        if (typeProperties != null) {
            for (Map.Entry<String, Object> e : typeProperties.entrySet()) {
                setTypeProperty(type, e.getKey(), e.getValue());
            }
        }
        return type;
    }

    private static void setTypeProperty(MainEntityType type, String key, Object value) {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : type.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                try {
                    Object argument = JSON.parseObject(JSON.toJSONString(value), method.getGenericParameterTypes()[0]);
                    method.invoke(type, argument);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(setter + " failed on " + type.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("No " + setter + " on " + type.getClass().getName());
    }

    private static void addFields(DynamicObjectType owner, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            if (owner.getProperties().containsKey(key)) {
                continue;
            }
            DynamicProperty property = newProperty(key, field.getString("type"), field);
            property.setAlias(field.getString("column"));
            property.setDbIgnore(field.getBooleanValue("dbIgnore"));
            owner.addProperty(property);
            if (property instanceof BasedataProp) {
                owner.addProperty(new DynamicSimpleProperty(key + "_id", Object.class, null));
            }
        }
    }

    private static DynamicProperty newProperty(String key, String kind, JSONObject field) {
        Object def = field.get("default");
        switch (kind) {
            case "text":
                return new DynamicSimpleProperty(key, String.class, def == null ? "" : def.toString());
            case "multilang":
                return new MuliLangTextProp(key, field.containsKey("maxLength") ? field.getIntValue("maxLength") : 255);
            case "integer":
                return simple(key, Integer.class, def);
            case "long":
                return simple(key, Long.class, def);
            case "decimal":
                return simple(key, BigDecimal.class, def);
            case "boolean":
                return simple(key, Boolean.class, def);
            case "date":
                return simple(key, Date.class, def);
            case "combo":
                ComboProp combo = new ComboProp(key, def == null ? "" : def.toString());
                JSONArray items = field.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    combo.getComboItems().add(new ValueMapItem(item.getString("value"),
                            new LocaleString(item.getString("caption")), !Boolean.FALSE.equals(item.getBoolean("visible"))));
                }
                return combo;
            case "basedata":
                return new BasedataProp(key, field.getString("entity"));
            case "mulbasedata":
                return new MulBasedataProp(key, field.getString("entity"));
            case "entry":
                DynamicObjectType itemType = new DynamicObjectType(key);
                itemType.setPrimaryKey(new DynamicSimpleProperty("id", Long.class, 0L));
                itemType.addProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
                addFields(itemType, field.getJSONArray("fields"));
                return new EntryProp(key, itemType);
            default:
                throw new IllegalArgumentException("Unknown field type '" + kind + "' of " + key);
        }
    }

    private static DynamicProperty simple(String key, Class<?> type, Object def) {
        return new DynamicSimpleProperty(key, type, DynamicObject.convert(type, def));
    }
}
