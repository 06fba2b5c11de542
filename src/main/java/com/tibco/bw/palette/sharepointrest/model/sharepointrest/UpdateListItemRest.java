package com.tibco.bw.palette.sharepointrest.model.sharepointrest;

/**
 * Configuration of the activity that updates list items.
 */
public class UpdateListItemRest extends ListItemRestActivity {
	private String contentType;
	private boolean uploadDocument;

	/**
	 * The name of the content type of the updated items.
	 */
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Whether a document item's file content is replaced too.
	 */
	public boolean isUploadDocument() {
		return uploadDocument;
	}

	public void setUploadDocument(boolean uploadDocument) {
		this.uploadDocument = uploadDocument;
	}
}
