/*
 * Records business unique code values per bill type in a table on the given database route, so
 * that a value stored once for a bill type cannot be saved again. saveUniqueCode resolves the bill
 * type's mapping id, which also creates the tables through initTable on first use. It then deletes
 * the stored codes of bills already in the database and batch-inserts one row for each non-empty
 * code. If either step throws, it looks up which of the batch's values are already stored for that
 * mapping id and throws a KDBizException naming them. initTable creates the code table and the
 * bill-type mapping table under a distributed lock and remembers success in initTableMap, keyed by
 * tenant, account and route.
 */
package kd.bos.ext.bd.bizuniquecode;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务唯一码表创建、保存助手
 */
public class BizUniqueCodeHelper {

    private static final Log LOG = LogFactory.getLog(BizUniqueCodeHelper.class);

    /**
     * 初始化表key
     */
    private static final Map<String, Boolean> initTableMap = new ConcurrentHashMap<>(4);

    /**
     * 业务唯一码记录表
     */
    private static final String TABLE_NAME = "T_GBS_BIZUNIQUECODE";

    private static final String TABLE_NAME_MAPPING = "T_GBS_BIZUNIQUECODEMAPPING";

    /**
     * The code table holds one row per stored value, and FMAPPINGID links each row to a bill
     * type's FID in the mapping table, so equal values under different bill types are kept apart.
     */
    private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + TABLE_NAME
        + "')CREATE TABLE " + TABLE_NAME + " (FUNIQUECODEVALUE VARCHAR(128) DEFAULT ' ' NOT NULL,"
        + "FCREATEDTIME DATETIME,"
        + "FMAPPINGID INT DEFAULT 0 NOT NULL"
        + ");";

    private static final String CREATE_MAPPING_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + TABLE_NAME_MAPPING
        + "')CREATE TABLE " + TABLE_NAME_MAPPING + " (FID INT DEFAULT 0 NOT NULL," + "FBILLTYPE VARCHAR(64) DEFAULT ' ' NOT NULL"
        + ");";

    /**
     * Gives P_ALTERPK the columns FMAPPINGID,FUNIQUECODEVALUE as the key of the code table, so
     * uniqueness is scoped to one bill type rather than to the value alone.
     */
    private static final String CREATE_PK_ID =
        "EXEC P_ALTERPK 'PK_T_GBS_BIZUNIQUECODE', 'T_GBS_BIZUNIQUECODE', 'FMAPPINGID,FUNIQUECODEVALUE', '1'";

    private static final String CREATE_MAPPING_PK_ID =
        "EXEC P_ALTERPK 'PK_T_GBS_BIZUNIQUECODEMAPPING', 'T_GBS_BIZUNIQUECODEMAPPING', 'FID', '1'";

    private static final String CREATE_INDEX_TIME =
        " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_GBS_BIZUNIQUECODEFCREATEDTIME') CREATE INDEX IDX_GBS_BIZUNIQUECODEFCREATEDTIME ON T_GBS_BIZUNIQUECODE (FCREATEDTIME );";

    /**
     * The unique index on FBILLTYPE lets the mapping table hold at most one FID per bill type.
     */
    private static final String CREATE_MAPPING_INDEX =
        " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_GBS_BIZUNIQUECODEMAPPING') CREATE UNIQUE INDEX IDX_GBS_BIZUNIQUECODEMAPPING ON T_GBS_BIZUNIQUECODEMAPPING ( FBILLTYPE );";

    public static void saveUniqueCode(DynamicObject[] dyns, String billType, String dbRouteKey, String propertyName) {
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        int mappingId = BizUniqueCodeMappingHelper.getInstance().getMappingTable(dbRoute, billType);

        // Bills loaded from the database may already have a stored code, so their old rows are
        // removed before inserting. This includes a stored bill whose code is now empty: its old
        // row is deleted and nothing replaces it.
        List<DynamicObject> fromDatabaseDyns =
            Arrays.stream(dyns).filter(dyn -> dyn.getDataEntityState().getFromDatabase()).collect(Collectors.toList());

        // 过滤掉没有业务唯一码值的单据
        // 已存在于数据库的单据，其之前的业务唯一码会先被删除
        List<DynamicObject> bizUniqueCodeDyns =
            Arrays.stream(dyns).filter(dyn -> StringUtils.isNotEmpty(dyn.getString(propertyName))).collect(Collectors.toList());

        // The list keeps repeats. If two bills in the batch share a value, both rows are sent to
        // batchSave; BizUniqueCodeValidator reports such in-batch repeats before this point.
        List<String> uniqueCodeValues =
            bizUniqueCodeDyns.stream().map(dyn -> dyn.getString(propertyName)).collect(Collectors.toList());
        // One timestamp is shared by every row of the batch and becomes FCREATEDTIME.
        Date date = new Date();
        List<Object[]> records = Lists.newArrayListWithCapacity(uniqueCodeValues.size());
        for (String uniqueCodeValue : uniqueCodeValues) {
            records.add(new Object[] {uniqueCodeValue, mappingId, date});
        }
        try {
            // 先删除已有单据在防重表中的旧记录，避免重复保存
            if (!fromDatabaseDyns.isEmpty()) {
                // Must run before the insert. For example, a stored bill resaved with unchanged
                // code "A" would otherwise collide with its own earlier "A" row. Deleting first
                // leaves a single fresh "A" row.
                deleteUniqueCode(fromDatabaseDyns.toArray(new DynamicObject[0]), billType, dbRouteKey, propertyName);
            }
            if (!records.isEmpty()) {
                BizUniqueCodeStorageHelper.batchSave(dbRoute, records);
            }
        } catch (Exception ex) {
            LOG.warn("保存防重记录失败", ex);
            // The lookup runs with the current transaction suspended, so it reads committed rows
            // independently of the failed save.
            try (TXHandle tx = TX.notSupported()) {
                List<String> existingValues =
                    BizUniqueCodeStorageHelper.getByUniqueCodeValuesAndMappingId(dbRoute, uniqueCodeValues, mappingId);
                String message;
                // Lists every batch value already stored for this bill type. For a batch of "A",
                // "B" where "B" is stored, the message names "B".
                if (!existingValues.isEmpty()) {
                    message = String.format(ResManager.loadKDString("单据的业务唯一码值已存在: %s", "BizUniqueCodeHelper_0", "bos-ext-bd", new Object[] {}),
                        String.join(",", existingValues));
                } else {
                    message =
                        String.format(ResManager.loadKDString("单据的业务唯一码值已存在: unknown", "BizUniqueCodeHelper_1", "bos-ext-bd", new Object[] {}),
                            String.join(",", existingValues));
                }
                // The original exception is only logged. Callers see this business exception
                // instead.
                throw new KDBizException(message);
            }
        }
    }

    /**
     * Deletes the stored codes of the given bills. It reads each bill's code from the database by
     * id rather than from the in-memory object, because the object may carry an edited value while
     * the stored row still holds the old one.
     */
    public static void deleteUniqueCode(DynamicObject[] dyns, String billType, String dbRouteKey, String propertyName) {
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        int mappingId = BizUniqueCodeMappingHelper.getInstance().getMappingTable(dbRoute, billType);
        // Bills not yet saved match no rows in the query, so they contribute no values to delete.
        List<Object> ids = Arrays.stream(dyns).map(dyn -> dyn.get("id")).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(billType, propertyName, new QFilter[] {new QFilter("id", "in", ids)});
        // Column 0 is the only selected field, the code property.
        List<String> uniqueCodeValues = dynamicObjects.stream().map(dyn -> dyn.getString(0)).collect(Collectors.toList());
        BizUniqueCodeStorageHelper.delete(dbRoute, uniqueCodeValues, mappingId);
    }

    /**
     * Creates both tables, with their keys and indexes, on the route if they are missing. Success
     * is cached per tenant, account and route, so later calls skip the database checks.
     */
    public static void initTable(DBRoute dbRoute) {
        try (TXHandle tx = TX.notSupported()) {
            // A null route does nothing; getKey below would need the route's key.
            if (dbRoute == null) {
                return;
            }
            String tableExistsKey = getKey(dbRoute);
            // The cache is read without the lock. Two callers may both enter, but the
            // table-existence checks inside keep the second pass from creating anything again.
            if (!initTableMap.getOrDefault(tableExistsKey, false)) {
                // The lock name is the tenant, account and route key, so only creators of the same
                // tables wait on each other.
                DLock lock = DLock.create(tableExistsKey, "tableExitsKey");
                try {
                    lock.lock();
                    try {
                        // Each table's create, key and index statements run only when that table
                        // is missing. The SQL also carries its own IF NOT EXISTS guards.
                        if (!DB.exitsTable(dbRoute, TABLE_NAME)) {
                            DB.execute(dbRoute, CREATE_TABLE_SQL);
                            DB.execute(dbRoute, CREATE_PK_ID);
                            DB.execute(dbRoute, CREATE_INDEX_TIME);
                        }
                        if (!DB.exitsTable(dbRoute, TABLE_NAME_MAPPING)) {
                            DB.execute(dbRoute, CREATE_MAPPING_TABLE_SQL);
                            DB.execute(dbRoute, CREATE_MAPPING_PK_ID);
                            DB.execute(dbRoute, CREATE_MAPPING_INDEX);
                        }
                        // Set only after every statement succeeds. On an exception the error is
                        // logged, the flag stays unset and the next call tries again.
                        initTableMap.put(tableExistsKey, true);
                    } catch (Exception ex) {
                        LOG.error("防重表创建失败", ex);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Builds "tenantId_accountId_routeKey" from the current request context.
     */
    private static String getKey(DBRoute dbRoute) {
        StringBuilder sb = new StringBuilder(RequestContext.get().getTenantId());
        sb.append("_").append(RequestContext.get().getAccountId());
        sb.append("_").append(dbRoute.getRouteKey());
        return sb.toString();
    }

}
