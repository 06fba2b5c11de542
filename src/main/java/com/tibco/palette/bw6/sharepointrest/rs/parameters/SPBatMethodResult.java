package com.tibco.palette.bw6.sharepointrest.rs.parameters;

import com.tibco.palette.bw6.sharepointrest.rs.objects.SPListItem;

/**
 * The outcome of one item's call: its id, and its row data or SharePoint's error.
 */
public class SPBatMethodResult {
	private String operateId, errorCode, errorText;
	private SPListItem rowData;

	public SPBatMethodResult(String operateId, String errorCode, String errorText, SPListItem rowData) {
		this.operateId = operateId;
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.rowData = rowData;
	}

	/** True while the result carries no error code. */
	public boolean IsSuccess() {
		return errorCode == null;
	}

	public String getOperateId() {
		return operateId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public SPListItem getRowData() {
		return rowData;
	}
}
