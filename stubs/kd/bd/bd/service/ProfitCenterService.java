// Stand-in for the bd/bd service ProfitCenterService of another platform app: orgs using profit centers, mappings per entity and profit centers by source.
package kd.bd.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class ProfitCenterService {

    private final boolean groupOrgEnabled;

    private final Set<Long> enabledOrgs;

    private final Map<String, Map<String, List<String[]>>> mappings = new HashMap<>();

    private final Map<Pair<String, Long>, Object[]> profitCenters = new HashMap<>();

    public ProfitCenterService(boolean groupOrgEnabled, Long... enabledOrgs) {
        this.groupOrgEnabled = groupOrgEnabled;
        this.enabledOrgs = Set.of(enabledOrgs);
    }

    public ProfitCenterService map(String entity, String key, String... sourcePaths) {
        List<String[]> sources = new ArrayList<>();
        for (String path : sourcePaths) {
            sources.add(new String[] {path});
        }
        mappings.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key, sources);
        return this;
    }

    public ProfitCenterService put(String sourcePath, long sourceId, long id, String number, String name) {
        profitCenters.put(Pair.of(sourcePath, sourceId), new Object[] {id, number, name});
        return this;
    }

    public Map<String, List<String[]>> getMappingFieldByEntity(String entity) {
        return mappings.get(entity);
    }

    public Boolean enableProfitCenter(Long orgId) {
        return enabledOrgs.contains(orgId);
    }

    public Boolean enableProfitCenterForGroupOrg() {
        return groupOrgEnabled;
    }

    /**
     * Request: target path -> row key -> source path -> id, plus "entity" and "org". Code "1" with
     * path -> row key -> [id, number, name] for the rows whose source it knows, "0" if none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPrefitCenterByMappingParam(Map<String, Object> param) {
        Map<String, Map<String, Object[]>> data = new HashMap<>();
        for (Map.Entry<String, Object> target : param.entrySet()) {
            if ("entity".equals(target.getKey()) || "org".equals(target.getKey())) {
                continue;
            }
            for (Map.Entry<String, Map<String, Long>> row : ((Map<String, Map<String, Long>>)target.getValue()).entrySet()) {
                row.getValue().entrySet().stream().map(s -> profitCenters.get(Pair.of(s.getKey(), s.getValue())))
                        .filter(Objects::nonNull).findFirst()
                        .ifPresent(pc -> data.computeIfAbsent(target.getKey(), k -> new HashMap<>()).put(row.getKey(), pc));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", data.isEmpty() ? "0" : "1");
        result.put("data", data);
        return result;
    }
}
