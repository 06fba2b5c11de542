/*
 * Updates SharePoint list items of one configured content type, then builds the activity output
 * through the inherited evalOutput. initConfigParms refuses a missing content type name. execute
 * picks the connection from an optional WebName input element, fetches the list and content type
 * from the caches, and passes them to an update form from SPFormFactory. The form's result is
 * stored through results.set before evalOutput reads the same input. A null list, content type or
 * form skips the update without raising an error.
 */
package com.tibco.bw.palette.sharepointrest.runtime;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepointrest.model.sharepointrest.UpdateListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.base.SharePointRestCrudAbstractActivity;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPFormFactory;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPUpdateForm;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestActivityLifeCycleFault;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginAbstractException;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepointrest.runtime.SharePointRestConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import org.genxdm.Model;

public class UpdateListItemRestActivity<N>
  extends SharePointRestCrudAbstractActivity<N>
{
  @Property
  public UpdateListItemRest activityConfig;
  @Property(name="sharedConnection")
  public SharePointRestConnectionResource sharedResource;
  private String contentTypeName;

  /**
   * Runs the base initialisation first, then requires a non-empty content type name. After that,
   * getContentTypeName and the cache lookup in execute both rely on this field.
   */
  protected void initConfigParms()
    throws ActivityLifecycleFault
  {
    super.initConfigParms();

    this.contentTypeName = this.activityConfig.getContentType();
    if (SPRestStringUtils.IsNullOrEmpty(this.contentTypeName)) {
      throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_CONTENT_TYPE_NAME_CONFIG, new Object[] { getActivityName() });
    }
  }

  /**
   * Same null check as the select activity: the input is logged and raised as a plugin exception.
   */
  protected void validateActivityInput(N input)
    throws SharePointRestPluginAbstractException
  {
    if (input == null)
    {
      String errInfo = "Activity Input is null";
      LocalizedMessage message = new LocalizedMessage(SharedMessageBundle.ERROR_INPUT, new String[] { errInfo });
      LogUtil.getLogger().error(SharedMessageBundle.ERROR_INPUT, new Object[] { errInfo });

      throw new SharePointRestPluginException(this.activityContext, message, null);
    }
  }

  protected AbstractSharedConnectionActivity getActivityConfig()
  {
    return this.activityConfig;
  }

  protected String getContentTypeName()
  {
    return this.contentTypeName;
  }

  protected int getTimeOut()
  {
    return this.activityConfig.getTimeout();
  }

  protected SharePointRestConnectionResource getSharePointRestConnectionResource()
  {
    return this.sharedResource;
  }

  protected N execute(N input, ProcessContext<N> processContext)
    throws Exception
  {
    ActivityLogger logger = getActivityLogger();
    Model<N> model = processContext.getXMLProcessingContext().getMutableContext().getModel();
    // Without a WebName element an empty string is passed, and the connection is resolved from
    // that value.
    N webName = model.getFirstChildElementByName(input, null, "WebName");
    String dynamicSubWebURL = "";
    if (webName != null) {
      dynamicSubWebURL = model.getStringValue(webName);
    }
    SPRestConnection connection = getSPRestConnectionOverwriteByInputDynamicWebName(dynamicSubWebURL);
    logger.debug(SharedMessageBundle.DEBUG_DYNAMIC_WEB_URL, new Object[] { connection.getURL() });

    String listName = getListName();
    String contentType = getContentTypeName();
    // The content type has already passed the non-empty check in initConfigParms; the list name
    // comes from the base class.
    if ((connection != null) && (listName != null) && (contentType != null))
    {
      SPList list = getSPListCached(connection, listName);
      // Looks up the same name as contentType through the field directly, so both refer to one
      // configured value.
      SPContentType ctype = getListContentTypeCached(connection, listName, this.contentTypeName);
      if ((list != null) && (ctype != null))
      {
        SPUpdateForm form = SPFormFactory.getInstance().getUpdateItemForm(list, ctype);
        // With no update form for this list and content type, results is left unset and only the
        // output below is built.
        if (form != null) {
          results.set(form.updateItems(connection, list, ctype, this.activityConfig, input, processContext.getXMLProcessingContext()));
        }
      }
    }
    // Runs whether or not an update took place, with the same input and processing context as the
    // update.
    return evalOutput(input, processContext.getXMLProcessingContext());
  }
}
