package com.tibco.palette.bw6.sharepointrest.rs.parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a call over several items, one per item.
 */
public class SPBatResults {
	private final List<SPBatMethodResult> results = new ArrayList<SPBatMethodResult>();

	/** A single error result with that code and text. */
	public static SPBatResults generateErrorInstance(String code, String text) {
		SPBatResults r = new SPBatResults();
		r.add(new SPBatMethodResult(null, code, text, null));
		return r;
	}

	public void add(SPBatMethodResult result) {
		results.add(result);
	}

	public int size() {
		return results.size();
	}

	public SPBatMethodResult get(int index) {
		return results.get(index);
	}

	public boolean hasError() {
		for (SPBatMethodResult r : results)
			if (!r.IsSuccess())
				return true;
		return false;
	}

	/** The result of that item id, or null. */
	public SPBatMethodResult getResultById(String id) {
		for (SPBatMethodResult r : results)
			if (id.equals(r.getOperateId()))
				return r;
		return null;
	}
}
