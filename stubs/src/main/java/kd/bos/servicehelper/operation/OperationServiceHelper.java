// Stand-in for the host platform: runs an operation with the operation plug-ins the metadata names for it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.servicehelper.StubStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Simulates operations in memory. It loads any entities given by key, runs the plug-ins the
 * metadata lists for the operation key in event order, applies a fixed effect per key and records
 * the success keys. No validators or transaction are involved, and a runtime exception from the
 * plug-ins or the operation becomes one error in the result.
 */
public class OperationServiceHelper {
    private static final Logger LOG = LoggerFactory.getLogger(OperationServiceHelper.class);

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntitiesOrPks) {
        return executeOperate(operationKey, entityNumber, dataEntitiesOrPks, OperateOption.create());
    }

    /**
     * Runs the operation on the given entities (or the stored ones with these primary keys): plug-in events
     * onPreparePropertys, initialize, beforeExecuteOperationTransaction, then the operation itself (save and
     * submit store; submit, audit and unaudit set the bill status B, C, A and store; delete removes; other
     * keys change no data), then afterExecuteOperationTransaction. A plug-in exception fails the whole result.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntitiesOrPks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        List<DynamicObject> entities = new ArrayList<>();
        for (Object item : dataEntitiesOrPks) {
            // A missing key is reported as an error, but the remaining entities still go through
            // the operation.
            DynamicObject entity = item instanceof DynamicObject ? (DynamicObject) item : StubStore.load(type, item);
            if (entity == null) {
                result.addErrorInfo(new OperateErrorInfo("No " + entityNumber + " data with id " + item, item));
            } else {
                entities.add(entity);
            }
        }
        DynamicObject[] data = entities.toArray(new DynamicObject[0]);
        try {
            List<AbstractOperationServicePlugIn> plugIns = createPlugIns(type, operationKey, option);
            List<String> fieldKeys = new ArrayList<>();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.initialize(new InitOperationArgs(data));
            }
            BeforeOperationArgs before = new BeforeOperationArgs(data);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(before);
            }
            execute(type, operationKey, data);
            for (DynamicObject entity : data) {
                result.getSuccessPkIds().add(entity.getPkValue());
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(data));
            }
        } catch (RuntimeException e) {
            LOG.warn("Operation {} on {} failed", operationKey, entityNumber, e);
            result.addErrorInfo(new OperateErrorInfo(e.getMessage(), null));
        }
        return result;
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(MainEntityType type, String operationKey, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        JSONObject operations = EntityMetadataCache.getMetadataJson(type.getName()).getJSONObject("operations");
        JSONArray classNames = operations == null ? null : operations.getJSONArray(operationKey);
        for (int i = 0; classNames != null && i < classNames.size(); i++) {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) TypesContainer.createInstance(classNames.getString(i));
            plugIn.setContext(type, option);
            plugIns.add(plugIn);
        }
        return plugIns;
    }

    private static void execute(MainEntityType type, String operationKey, DynamicObject[] data) {
        String status;
        switch (operationKey) {
            case "save":
                // Saving an app parameter form only sets app parameters and stores no record.
                if (saveAppParameters(type, data)) {
                    return;
                }
                status = null;
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject entity : data) {
                    StubStore.delete(type, entity.getPkValue());
                }
                return;
            default:
                return;
        }
        String statusField = billStatusField(type);
        for (DynamicObject entity : data) {
            if (status != null && statusField != null) {
                entity.set(statusField, status);
            }
        }
        StubStore.save(data);
    }

    /** An app's parameter form ("appParameter" in its metadata) stores its field values as that app's parameters. */
    private static boolean saveAppParameters(MainEntityType type, DynamicObject[] data) {
        JSONObject json = EntityMetadataCache.getMetadataJson(type.getName());
        if (!json.getBooleanValue("appParameter")) {
            return false;
        }
        for (DynamicObject entity : data) {
            for (Object field : json.getJSONArray("fields")) {
                String key = ((JSONObject) field).getString("key");
                SystemParamServiceHelper.setAppParameter(type.getAppId(), key, entity.get(key));
            }
        }
        return true;
    }

    /** The metadata's "billStatusField" (blank: none), else "billstatus" or "status" when the entity has it. */
    private static String billStatusField(MainEntityType type) {
        JSONObject json = EntityMetadataCache.getMetadataJson(type.getName());
        if (json.containsKey("billStatusField")) {
            String field = json.getString("billStatusField");
            return StringUtils.isBlank(field) ? null : field;
        }
        return type.getProperties().containsKey("billstatus") ? "billstatus"
                : type.getProperties().containsKey("status") ? "status" : null;
    }
}
