package com.tibco.bw.palette.sharepointrest.model.sharepointrest;

/**
 * Configuration of the activity that selects list items.
 */
public class SelectListItemRest extends ListItemRestActivity {
	private String source;
	private String select;
	private String filter;
	private String orderBy;
	private int pageSize;

	/**
	 * The query source: ODATA, CAML_SIMPLE or CAML_INPUT.
	 */
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * OData: the comma-separated internal names of the fields returned.
	 */
	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	/**
	 * OData: the $filter expression.
	 */
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * OData: the $orderby expression.
	 */
	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * The number of items a call returns at most.
	 */
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
