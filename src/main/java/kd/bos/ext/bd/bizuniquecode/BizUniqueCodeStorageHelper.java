package kd.bos.ext.bd.bizuniquecode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业务唯一码表、映射表的读写助手，表由 BizUniqueCodeHelper.initTable 创建
 */
public class BizUniqueCodeStorageHelper {

    private static final String INSERT_SQL =
        "INSERT INTO T_GBS_BIZUNIQUECODE (FUNIQUECODEVALUE, FMAPPINGID, FCREATEDTIME) VALUES (?, ?, ?)";

    private static final String SELECT_SQL = "SELECT FUNIQUECODEVALUE FROM T_GBS_BIZUNIQUECODE WHERE FMAPPINGID = ? AND FUNIQUECODEVALUE IN (";

    private static final String DELETE_SQL = "DELETE FROM T_GBS_BIZUNIQUECODE WHERE FMAPPINGID = ? AND FUNIQUECODEVALUE IN (";

    /**
     * Inserts rows of {value, mappingId, createdTime}. The primary key rejects a value already
     * stored under the same mapping id.
     */
    public static void batchSave(DBRoute dbRoute, List<Object[]> records) {
        DB.executeBatch(dbRoute, INSERT_SQL, records);
    }

    /**
     * Returns those of the values that are stored under the mapping id.
     */
    public static List<String> getByUniqueCodeValuesAndMappingId(DBRoute dbRoute, List<String> values, int mappingId) {
        if (values.isEmpty()) {
            return new ArrayList<>();
        }
        return DB.query(dbRoute, SELECT_SQL + placeholders(values.size()) + ")", params(mappingId, values), rs -> {
            List<String> stored = new ArrayList<>();
            while (rs.next()) {
                stored.add(rs.getString(1));
            }
            return stored;
        });
    }

    public static void delete(DBRoute dbRoute, List<String> values, int mappingId) {
        if (!values.isEmpty()) {
            DB.execute(dbRoute, DELETE_SQL + placeholders(values.size()) + ")", params(mappingId, values));
        }
    }

    /**
     * Returns the mapping FID of the bill type, or null when it has none yet.
     */
    public static Integer loadMappingId(DBRoute dbRoute, String billType) {
        return DB.query(dbRoute, "SELECT FID FROM T_GBS_BIZUNIQUECODEMAPPING WHERE FBILLTYPE = ?", new Object[] {billType},
            rs -> rs.next() ? rs.getInt(1) : null);
    }

    /**
     * Maps the bill type to the next free FID and returns it.
     */
    public static Integer saveMappingTable(DBRoute dbRoute, String billType) {
        int fid = DB.query(dbRoute, "SELECT MAX(FID) FROM T_GBS_BIZUNIQUECODEMAPPING", new Object[0], rs -> rs.next() ? rs.getInt(1) : 0) + 1;
        DB.execute(dbRoute, "INSERT INTO T_GBS_BIZUNIQUECODEMAPPING (FID, FBILLTYPE) VALUES (?, ?)", new Object[] {fid, billType});
        return fid;
    }

    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static Object[] params(int mappingId, List<String> values) {
        List<Object> params = new ArrayList<>(values.size() + 1);
        params.add(mappingId);
        params.addAll(values);
        return params.toArray();
    }
}
