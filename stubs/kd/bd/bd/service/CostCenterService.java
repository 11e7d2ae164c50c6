// Stand-in for the bd/bd service CostCenterService of another platform app: cost center mappings per entity and cost centers by source.
package kd.bd.bd.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

public class CostCenterService {

    private final Map<String, Map<String, List<Pair<String, String>>>> mappings = new HashMap<>();

    private final Map<Pair<String, Long>, Pair<Long, String>> costCenters = new HashMap<>();

    @SafeVarargs
    public final CostCenterService map(String entity, String fillPath, Pair<String, String>... sources) {
        mappings.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(fillPath, List.of(sources));
        return this;
    }

    public CostCenterService put(String sourceType, long sourceId, long costCenterId, String name) {
        costCenters.put(Pair.of(sourceType, sourceId), Pair.of(costCenterId, name));
        return this;
    }

    public Map<String, List<Pair<String, String>>> getMappingFieldByEntity(String entity, Long billType) {
        return mappings.getOrDefault(entity, new HashMap<>());
    }

    /** Per bill, per row: the cost center of the row's first known (source id, type), else (0, null). */
    public Map<String, Object> getCostCenterByMappingParam(List<Pair<List<List<Pair<Long, String>>>, Date>> bills) {
        List<List<Pair<Long, String>>> data = new ArrayList<>();
        for (Pair<List<List<Pair<Long, String>>>, Date> bill : bills) {
            List<Pair<Long, String>> found = new ArrayList<>();
            for (List<Pair<Long, String>> row : bill.getKey()) {
                found.add(row.stream().map(s -> costCenters.get(Pair.of(s.getValue(), s.getKey())))
                        .filter(Objects::nonNull).findFirst().orElse(Pair.of(0L, null)));
            }
            data.add(found);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
