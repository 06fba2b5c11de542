/*
 * Runs a SharePoint list item query and turns the returned items into an XML output tree.
 * initConfigParms reads the source kind, page size and connection into instance fields, so it must
 * run before execute. For the ODATA source it also requires a select list and reads default filter
 * and order-by strings. At execution, evalOutput looks up the list through the cache, picks the
 * CAML or OData service call by source, then builds ResultCount, Source, an optional NextPage and
 * Results from the returned items and the chosen view fields.
 */
package com.tibco.bw.palette.sharepointrest.runtime;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.AbstractSharedConnectionActivity;
import com.tibco.bw.palette.sharepointrest.model.sharepointrest.SelectListItemRest;
import com.tibco.bw.palette.sharepointrest.runtime.base.SharePointRestCrudAbstractActivity;
import com.tibco.bw.palette.sharepointrest.runtime.common.crud.SPFieldTypeMapperRT;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestActivityLifeCycleFault;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginAbstractException;
import com.tibco.bw.palette.sharepointrest.runtime.exceptions.SharePointRestPluginException;
import com.tibco.bw.runtime.ActivityLifecycleFault;
import com.tibco.bw.runtime.ProcessContext;
import com.tibco.bw.runtime.annotation.Property;
import com.tibco.bw.sharedresource.sharepointrest.runtime.SharePointRestConnectionResource;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.palette.bw6.sharepointrest.activities.SPFormType;
import com.tibco.palette.bw6.sharepointrest.constants.Constants;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.SPRestListsRS;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPFieldType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPField;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPListItem;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPListItemCollection;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.SPViewFields;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.query.CAML;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.query.Query;
import com.tibco.palette.bw6.sharepointrest.rs.parameters.query.Where;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.util.Iterator;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.mutable.MutableModel;
import org.genxdm.mutable.NodeFactory;

public class SelectListItemRestActivity<N>
  extends SharePointRestCrudAbstractActivity<N>
{
  @Property
  public SelectListItemRest activityConfig;
  @Property(name="sharedConnection")
  public SharePointRestConnectionResource sharedResource;
  /**
   * Compared against Constants.ODATA with case-sensitive equals, but against CAML_SIMPLE and
   * CAML_INPUT ignoring case.
   */
  private String source;
  /**
   * Sent as the item count of a CAML call, unless the query carries its own RowLimit, and as the
   * page size of an OData call.
   */
  private int pageSize;
  private SPRestConnection connection;
  /**
   * Comma-separated internal field names, set only for the ODATA source; they are split without
   * trimming, so each name must match exactly.
   */
  private String selectFields;
  /**
   * Default only; a Filter element in the input replaces it for one call, and OrderBy below works
   * the same way.
   */
  private String filterFields;
  private String orderByFields;

  /**
   * A null input is logged and raised as a plugin exception before any query is made.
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

  /**
   * Runs the base initialisation first, then checks the source; a missing source fails the
   * lifecycle with the activity name in the message.
   */
  protected void initConfigParms()
    throws ActivityLifecycleFault
  {
    super.initConfigParms();

    this.source = this.activityConfig.getSource();
    if (SPRestStringUtils.IsNullOrEmpty(this.source)) {
      throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_CAML_SOURCE_CONFIG, new Object[] { getActivityName() });
    }
    // Only OData needs a select list; an empty filter or order-by is accepted.
    if (this.source.equals(Constants.ODATA))
    {
      this.selectFields = this.activityConfig.getSelect();
      if (SPRestStringUtils.IsNullOrEmpty(this.selectFields)) {
        throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_CANNOT_FIND_ODATA_SELECT_CONFIG, new Object[] { getActivityName() });
      }
      this.filterFields = this.activityConfig.getFilter();
      this.orderByFields = this.activityConfig.getOrderBy();
    }
    this.pageSize = this.activityConfig.getPageSize();
    // Built once here and reused by every evalOutput call.
    this.connection = super.getSPRestConnection(this.webName);
  }

  protected N execute(N input, ProcessContext<N> processContext)
    throws Exception
  {
    return evalOutput(input, processContext.getXMLProcessingContext());
  }

  /**
   * Builds the query from the source, calls the service, then maps the results into a new output
   * node; on any failure it logs and rethrows the exception.
   */
  protected N evalOutput(N inputData, ProcessingContext<N> processContext) throws Exception
  {
    String camlQuery = "";
    String camlviewFields = "";
    // Starts as the configured page size; only the CAML input branch may set it to zero.
    int itemCount = this.pageSize;

    SPList list = getSPListCached(this.connection, this.listName);
    Model<N> model = processContext.getMutableContext().getModel();
    SPViewFields viewFields = null;
    SPListItemCollection results = null;

    RsFactory factory = RsFactory.getInstance();
    SPRestListsRS rs = factory.getSPListsService(this.connection, false);
    try {
      if (!Constants.ODATA.equals(this.source))
      {
        // Simple CAML builds the query from the FieldValues input and views every field of the
        // list.
        if (Constants.CAML_SIMPLE.equalsIgnoreCase(this.source)) {
          camlQuery = generateQueryCAML(inputData, processContext, list, model);
          viewFields = generateAllViewFields(list);
          camlviewFields = viewFields.getAsXmlString();
        } else if (Constants.CAML_INPUT.equalsIgnoreCase(this.source)) {
          camlQuery = getInputParameterStringValueByName(inputData, processContext, "CAMLText");
          // Fails only when the text neither starts with <Query> nor ends with </Query>, so
          // matching one end is enough: "<Query><Where/></Query>" passes, "<Where/>" fails, and so
          // does a missing CAMLText element, which yields "".
          if ((!camlQuery.startsWith("<Query>")) && (!camlQuery.endsWith("</Query>"))) {
            throw new SharePointRestActivityLifeCycleFault(SharedMessageBundle.ERROR_NO_QUERY_SCOPE_CAML_INPUT, new Object[] { getActivityName() });
          }
          // If the query carries its own RowLimit, zero is passed as the item count of this call
          // instead of the configured page size.
          if ((camlQuery.toLowerCase().contains("<rowlimit>")) && (camlQuery.toLowerCase().contains("</rowlimit>")))
          {
            itemCount = 0;
          }
          // Field names found in the query decide which fields are mapped to output; when none are
          // returned, every list field is used.
          String[] viewFieldNames = SPRestStringUtils.getFieldNamesList(camlQuery);
          if (viewFieldNames != null) {
            viewFields = generateViewFields(list, viewFieldNames);
          }
          else {
            viewFields = generateAllViewFields(list);
          }
        }

        // Built only for the debug log lines below.
        String traceInfo = String.format("listTitle=[%s];camlQuery=[%s];camlviewFields=[%s];itemCount=[%s]", new Object[] { this.listName, camlQuery, camlviewFields, Integer.valueOf(itemCount) });

        getActivityLogger().debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] { "Before excute method: getListItems" });
        getActivityLogger().debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[] { new StringBuilder().append("paramters:").append(traceInfo).toString() });

        results = rs.getListItemsCAML(this.listName, camlQuery, camlviewFields, itemCount);

      }
      else
      {
        // Page, Filter and OrderBy input elements replace the configured values for this call
        // only when present. Without a Page the first page is read.
        N nextPageDetails = model.getFirstChildElementByName(inputData, null, "Page");
        String nextPage = null;
        if (nextPageDetails != null) {
          nextPage = model.getStringValue(nextPageDetails);
        }
        String filterFields = this.filterFields;
        N inputDataFilterDetails = model.getFirstChildElementByName(inputData, null, "Filter");
        if (inputDataFilterDetails != null) {
          filterFields = model.getStringValue(inputDataFilterDetails);
        }
        String orderByFields = this.orderByFields;
        N inputDataOrderByDetails = model.getFirstChildElementByName(inputData, null, "OrderBy");
        if (inputDataOrderByDetails != null) {
          orderByFields = model.getStringValue(inputDataOrderByDetails);
        }

        // A select of "Title, ID" splits into "Title" and " ID"; the second matches no field name
        // and is dropped from the output mapping.
        viewFields = generateViewFields(list, this.selectFields.split(","));
        if (viewFields == null) {
          throw new SharePointRestPluginException(this.activityContext, "ODATA Select Field is  null!");
        }

        // The raw select string goes to the service while viewFields only shapes the output; a
        // null nextPage reads the first page.
        results = rs.getListItemsODATA(this.listName, this.selectFields, filterFields, orderByFields, viewFields, this.pageSize, nextPage);
      }

      // The output node is created only after the service call has returned, so a failed query
      // builds no output.
      N outputType = buildActivityOutput(processContext);
      MutableModel<N> mutableModel = processContext.getMutableContext().getModel();
      NodeFactory<N> nodeFactory = mutableModel.getFactory(outputType);

      generateOutputUI(nodeFactory, mutableModel, outputType, results, viewFields);

      return outputType;
    }
    catch (Exception ex)
    {
      // Logged with the exception message, then rethrown unchanged for the caller to handle.
      LogUtil.getLogger().error(SharedMessageBundle.ERROR_UNKNOWN, new Object[] { ex.getMessage() }, ex);
      throw ex;
    }
  }

  /**
   * Without a list the query is the empty "<Query />". Otherwise each child of FieldValues whose
   * local name resolves through getFieldByBWDisplayName and whose converted value is non-empty
   * adds one condition. All conditions are joined with AND. A Title value "abc" on a Text field
   * becomes a contains test, while a Number field uses eq. Unknown names and empty values add
   * nothing.
   */
  private String generateQueryCAML(N inputData, ProcessingContext<N> processContext, SPList list, Model<N> model)
  {
    if (list == null) {
      return "<Query />";
    }
    SPFieldCollection fields = list.getFields();
    Where where = CAML.where();
    Iterable<N> queryterm = null;
    N queryterms = model.getFirstChildElementByName(inputData, null, "FieldValues");
    if (queryterms != null)
    {
      queryterm = model.getChildElements(queryterms);
      if (queryterm != null)
      {
        for (Iterator<N> it = queryterm.iterator(); it.hasNext(); ) {
          N para = it.next();

          String fieldDisplayName = model.getLocalName(para);
          SPField f = fields.getFieldByBWDisplayName(fieldDisplayName);

          if (f != null)
          {
            String value = SPFieldTypeMapperRT.getInputFieldValue(model, para, f, SPFormType.QueryForm);

            if ((value != null) && (value.length() > 0))
            {
              SPFieldType fieldType = f.getType();

              String fieldtypeName = fieldType.name();
              if ((fieldType.equals(SPFieldType.Text)) || (fieldType.equals(SPFieldType.Note)) || (fieldType.equals(SPFieldType.URL)) || (fieldType.equals(SPFieldType.Choice)) || (fieldType.equals(SPFieldType.MultiChoice)) || (fieldType.equals(SPFieldType.File)))
              {
                where.and(CAML.contains(f.getName(), fieldtypeName, value));
              }
              else
              {
                where.and(CAML.eq(f.getName(), fieldtypeName, value));
              }
            }
          }
        }
      }
    }
    Query query = new Query();
    query.setWhere(where);

    return query.toString();
  }

  /**
   * Calls sort on the list's field collection before copying every field, so the view fields
   * follow that sorted order.
   */
  SPViewFields generateAllViewFields(SPList list)
  {
    SPFieldCollection fields = list.getFields();
    fields.sort();

    SPViewFields viewFields = new SPViewFields();
    for (SPField field : fields.getSpFieldCollection()) {
      viewFields.add(field);
    }

    return viewFields;
  }

  /**
   * Keeps the order of the sorted field collection, not the order of selectedFields. Matching is
   * case-sensitive on the internal name. A name listed twice adds the field twice. The result may
   * be empty but is always a new object.
   */
  private SPViewFields generateViewFields(SPList list, String[] selectedFields)
  {
    SPFieldCollection fields = list.getFields();
    fields.sort();

    SPViewFields viewFields = new SPViewFields();

    for (SPField field : fields.getSpFieldCollection()) {
      for (String selectedField : selectedFields) {
        if (field.getName().equals(selectedField)) {
          viewFields.add(field);
        }

      }

    }

    return viewFields;
  }

  /**
   * Returns "" rather than null when the element is missing, so callers can call string methods on
   * the result.
   */
  public String getInputParameterStringValueByName(N inputData, ProcessingContext<N> processContext, String parameterName)
  {
    Model<N> model = processContext.getMutableContext().getModel();

    N parameter = model.getFirstChildElementByName(inputData, null, parameterName);
    if (parameter == null) {
      return "";
    }
    return model.getStringValue(parameter);
  }

  /**
   * ResultCount and Source are always added. With null results, ResultCount stays empty and no
   * NextPage or Results element is written. The children appear in the order ResultCount, Source,
   * NextPage, Results.
   */
  public void generateOutputUI(NodeFactory<N> nodeFactory, MutableModel<N> mutableModel, N outputType, SPListItemCollection results, SPViewFields viewFields)
  {
    N outputResultCountNode = nodeFactory.createElement("", "ResultCount", "");
    mutableModel.appendChild(outputType, outputResultCountNode);

    N outputSourceNode = nodeFactory.createElement("", "Source", "");
    mutableModel.appendChild(outputType, outputSourceNode);
    N outputSourceValueNode = nodeFactory.createText(this.source);
    mutableModel.appendChild(outputSourceNode, outputSourceValueNode);
    if (results != null)
    {
      N contentValueNode = nodeFactory.createText(String.valueOf(results.getSpListItemList().size()));
      mutableModel.appendChild(outputResultCountNode, contentValueNode);

      // NextPage is emitted only when there is a further page.
      String nextPage = results.getListItemCollectionPositionNext();
      if (nextPage != null)
      {
        N outputNextPageNode = nodeFactory.createElement("", "NextPage", "");
        mutableModel.appendChild(outputType, outputNextPageNode);
        N outputNextPageValueNode = nodeFactory.createText(results.getListItemCollectionPositionNext());
        mutableModel.appendChild(outputNextPageNode, outputNextPageValueNode);
      }

      generateOutputData(mutableModel, nodeFactory, outputType, results, viewFields);
    }

    // Declares the xsi prefix on the output root after all children are added, for any output
    // nodes that use it.
    mutableModel.insertNamespace(outputType, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
  }

  /**
   * Writes one Item per returned row and, inside it, one node per view field in viewFields order.
   * A field whose mapper returns null is left out of that Item.
   */
  private void generateOutputData(MutableModel<N> mutableModel, NodeFactory<N> nodeFactory, N output, SPListItemCollection results, SPViewFields viewFields)
  {
    N outputResultsNode = nodeFactory.createElement("", "Results", "");
    mutableModel.appendChild(output, outputResultsNode);
    for (SPListItem row : results.getSpListItemList())
    {
      N outputItemNode = nodeFactory.createElement("", "Item", "");
      mutableModel.appendChild(outputResultsNode, outputItemNode);

      for (SPField field : viewFields) {
        String value = row.getFieldValue(field);
        N fieldNode = SPFieldTypeMapperRT.createOutputNode(mutableModel, nodeFactory, field, value, true);
        if (fieldNode != null)
          mutableModel.appendChild(outputItemNode, fieldNode);
      }
    }
  }

  protected AbstractSharedConnectionActivity getActivityConfig()
  {
    return this.activityConfig;
  }

  /**
   * Select uses no content type, so null is returned.
   */
  protected String getContentTypeName()
  {
    return null;
  }

  protected int getTimeOut()
  {
    return this.activityConfig.getTimeout();
  }

  protected SharePointRestConnectionResource getSharePointRestConnectionResource()
  {
    return this.sharedResource;
  }
}
