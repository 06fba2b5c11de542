/*
 * Chooses the form object that performs an add or update for a list item, based on the list's
 * server template and the item's content type id. A single lazily created factory holds a cache of
 * forms keyed by class name. Forms are built by reflection, and only those whose isReusable
 * returns true are cached, while others are rebuilt on every request. Wiki page libraries are
 * matched first; otherwise the content type id is classified into a behavior that selects the form
 * class, and unmatched cases return null.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPListTemplateType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPBuiltInContentTypeId;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPContentType;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;

import java.util.HashMap;
import java.util.Map;

public class SPFormFactory
{
	/**
	 * Set on the first getInstance call; the method is synchronized so concurrent first calls
	 * share one instance.
	 */
	static private SPFormFactory m_instance = null;
	
	static synchronized public SPFormFactory getInstance()
	{
		if (m_instance == null)
			m_instance = new SPFormFactory();
		
		return m_instance;
	}
	
	private SPFormFactory()
	{
		super();
	}
	
	// map of form reference class (FullName) to reference object
	protected Map<String, SPForm> FormsHashCache = new HashMap<String, SPForm>();
	
	
	/**
	 * Synchronized so the cache lookup, creation and insert happen as one step. A null or empty
	 * class name returns null, and a failed creation is not cached, so a later call tries again.
	 */
	protected synchronized SPForm getFormObject(String formClass)
	{
		if (formClass == null || formClass.length() == 0)
			return null;
		
		SPForm form = FormsHashCache.get(formClass);
		if (form == null)
		{
			form = createForm(formClass);
			if (form != null && form.isReusable())
				FormsHashCache.put(formClass, form);
		}
			
		return form;
	}
	
	private SPForm createForm(String formClass)
	{
		try 
		{
			Class<?> cls = Class.forName(formClass);
			// Any failure, such as an unknown class, a missing no-argument constructor or a class
			// that is not an SPForm, is logged and turns into a null return.
			return (SPForm) cls.newInstance();
		}
		catch(Exception e)
		{
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_CREATE_FORM, new Object[]{e.getMessage()}, e);
		}
		
		return null;
	}

    /**
     * Unknown selects no form in either getter, so callers receive null.
     */
    private enum BehaviorType
    {
        GenericListItem,
        Document,
        Folder,
        DocumentLink,
        WikiPage,
        Discussion,
        Unknown
    }    
    
	public SPAddForm getAddNewItemForm(SPList listObj, SPContentType contentType)
	{
		SPAddForm form = null;
		
		// The library check runs before content type classification, so every item in a wiki page
		// library gets the wiki page form whatever its content type.
		if (listObj.getServerTemplate().equals(SPListTemplateType.WebPageLibrary))
			return (SPAddForm)getFormObject(SPAddWikiPage.class.getName());
		
        BehaviorType behavior = getBehaviorType(contentType.getId());
        
        // A content type named exactly "Video" uses the document form even when its id is
        // classified otherwise; the update getter has no such case.
        if (behavior.equals(BehaviorType.Document) || contentType.getName().equals("Video"))
        	form = (SPAddForm)getFormObject(SPAddDocumentListItem.class.getName());
        else if (behavior.equals(BehaviorType.Folder))
        	form = (SPAddForm)getFormObject(SPAddFolder.class.getName());
        else if (behavior.equals(BehaviorType.GenericListItem) || behavior.equals(BehaviorType.Discussion))
        	form = (SPAddForm)getFormObject(SPAddGenericListItem.class.getName());
        else if (behavior.equals(BehaviorType.DocumentLink))
        	form = (SPAddForm)getFormObject(SPAddDocumentLinkListItem.class.getName());
        
        return form;
	}
	
	public SPUpdateForm getUpdateItemForm(SPList listObj, SPContentType contentType)
	{
		SPUpdateForm form = null;	
	
		if (listObj.getServerTemplate().equals(SPListTemplateType.WebPageLibrary))
			return (SPUpdateForm)getFormObject(SPUpdateWikiPage.class.getName());
		
        BehaviorType behavior = getBehaviorType(contentType.getId());
        
        if (behavior.equals(BehaviorType.GenericListItem) || behavior.equals(BehaviorType.Discussion))
        	form = (SPUpdateForm)getFormObject(SPUpdateGenericListItem.class.getName());
        else if (behavior.equals(BehaviorType.Folder))
        	form = (SPUpdateForm)getFormObject(SPUpdateFolder.class.getName());        	
        else if (behavior.equals(BehaviorType.Document))
        	form = (SPUpdateForm)getFormObject(SPUpdateDocumentListItem.class.getName());
        else if (behavior.equals(BehaviorType.DocumentLink))
        	form = (SPUpdateForm)getFormObject(SPUpdateDocumentLinkListItem.class.getName());
        return form;
	}
	
    /**
     * The checks run in a fixed order, folder then document then generic item, so an id matching
     * more than one is classified by the first match. A discussion folder is tested only inside
     * the folder branch.
     */
    private BehaviorType getBehaviorType(String contentTypeId)
    {
        if (SPBuiltInContentTypeId.isFolder(contentTypeId))
        {
            if (SPBuiltInContentTypeId.isDiscussionFolder(contentTypeId))
                return BehaviorType.Discussion;
            else
                return BehaviorType.Folder;
        }
        else if (SPBuiltInContentTypeId.isDocument(contentTypeId))
        {
            if (SPBuiltInContentTypeId.isDocumentLink(contentTypeId))
                return BehaviorType.DocumentLink;
            else
                return BehaviorType.Document;
        }
        else if (SPBuiltInContentTypeId.isGenericItem(contentTypeId))
        {
            return BehaviorType.GenericListItem;
        }
        else
        	return BehaviorType.Unknown;
    }
}
