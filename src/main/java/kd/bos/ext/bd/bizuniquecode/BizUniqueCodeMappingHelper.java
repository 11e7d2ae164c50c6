/*
 * Hands out the integer id of a bill type's row in the mapping table, caching it per tenant,
 * account and bill type in mappingTableMap. Every lookup first calls BizUniqueCodeHelper.initTable
 * so the tables exist. On a cache miss it takes a distributed lock and checks the cache again. It
 * then loads the id from the database or, if none exists, inserts a new mapping row.
 */
package kd.bos.ext.bd.bizuniquecode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;

/**
 * 业务唯一码映射表助手
 */
public class BizUniqueCodeMappingHelper {

    private static final Map<String, Integer> mappingTableMap = new ConcurrentHashMap<>(16);

    private static final BizUniqueCodeMappingHelper INSTANCE = new BizUniqueCodeMappingHelper();

    private BizUniqueCodeMappingHelper() {
    }

    public static BizUniqueCodeMappingHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The second cache read under the lock stops a caller that waited from inserting a second row
     * for a bill type that another caller just resolved.
     */
    public int getMappingTable(DBRoute dbRoute, String billType) {
        BizUniqueCodeHelper.initTable(dbRoute);
        String key = getKey(billType);
        Integer mappingId = mappingTableMap.get(key);
        if (mappingId != null) {
            return mappingId;
        }
        DLock lock = DLock.create(key, "billTypeKey");
        lock.lock();

        try {
            mappingId = mappingTableMap.get(key);
            if (mappingId != null) {
                return mappingId;
            }
            Integer fid = BizUniqueCodeStorageHelper.loadMappingId(dbRoute, billType);
            if (fid == null) {
                fid = BizUniqueCodeStorageHelper.saveMappingTable(dbRoute, billType);
            }
            mappingTableMap.put(key, fid);
            return fid;
        } finally {
            lock.unlock();
        }

    }

    /**
     * The key is "tenantId_accountId_billType"; the route is not part of it.
     */
    private static String getKey(String billType) {
        StringBuilder sb = new StringBuilder(RequestContext.get().getTenantId());
        sb.append("_").append(RequestContext.get().getAccountId());
        sb.append("_").append(billType);
        return sb.toString();
    }
}
