/* Stand-in for the absent framework ctd.*: one page of SimpleDAO query results, written from this project's callers. */
package ctd.dao;

import java.util.List;
import java.util.Map;

public class QueryResult {

	private final List<Map<String, Object>> records;
	private final long totalCount;

	public QueryResult(List<Map<String, Object>> records, long totalCount) {
		this.records = records;
		this.totalCount = totalCount;
	}

	/** The rows of this page, as plain maps keyed by schema item id. */
	public List<Map<String, Object>> getRecords() {
		return records;
	}

	/** The number of rows matching the condition over all pages. */
	public long getTotalCount() {
		return totalCount;
	}
}
