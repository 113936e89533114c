package com.velvatra.core.api;

import java.util.List;
import java.util.Map;

/**
 * Ad content filter set by the app: mediation ids never loaded, for all placements or per
 * placement id.
 */
public class AdFilterConfig {

    public List<Integer> filterGlobalMediationIdList;
    public Map<String, List<Integer>> filterPlacementMediationIdMap;

    public List<Integer> getFilterGlobalMediationIdList() {
        return filterGlobalMediationIdList;
    }

    public void setFilterGlobalMediationIdList(List<Integer> filterGlobalMediationIdList) {
        this.filterGlobalMediationIdList = filterGlobalMediationIdList;
    }

    public Map<String, List<Integer>> getFilterPlacementMediationIdMap() {
        return filterPlacementMediationIdMap;
    }

    public void setFilterPlacementMediationIdMap(Map<String, List<Integer>> filterPlacementMediationIdMap) {
        this.filterPlacementMediationIdMap = filterPlacementMediationIdMap;
    }
}
