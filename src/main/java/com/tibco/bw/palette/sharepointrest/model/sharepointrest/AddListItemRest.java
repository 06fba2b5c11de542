package com.tibco.bw.palette.sharepointrest.model.sharepointrest;

/**
 * Configuration of the activity that adds list items.
 */
public class AddListItemRest extends ListItemRestActivity {
	private String contentType;

	/**
	 * The name of the content type of the new items.
	 */
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
