package com.tibco.bw.palette.sharepointrest.model.sharepointrest;

/**
 * Configuration of the activity that deletes list items.
 */
public class DeleteListItemRest extends ListItemRestActivity {
}
