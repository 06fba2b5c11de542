/*
 * Holds the shared connection's settings as plain mutable properties and offers one live check
 * against the server. Each getter returns exactly what its setter stored, with no defaulting,
 * trimming or validation, so null and empty values pass through unchanged; ProxyConfigurationParam
 * is where empty proxy values become null. The check builds a lists service from a connection the
 * caller supplies and reads one list, turning any failure into the plug-in's own unchecked
 * exception.
 */
package com.tibco.bw.sharedresource.sharepointrest.runtime;

import com.tibco.palette.bw6.sharepointrest.exception.SPRestPluginException;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.client.RsFactory;
import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;

/**
 * The shared SharePoint REST connection: site collection, sign-in and proxy settings.
 */
public class SharePointRestConnectionResource {
	private String sharePointRestSiteCollection;
	private String deploymentType;
	private String authenticationMethod;
	/**
	 * Two credential pairs are kept side by side, one for run time and one for design time; this
	 * class never picks between them, so the caller chooses the pair.
	 */
	private String runtimeUsername;
	private String runtimePassword;
	private String designtimeUsername;
	private String designtimePassword;
	/**
	 * The Kerberos settings are file paths kept as strings; the files are not opened or checked
	 * here.
	 */
	private String kerberosKRB5ConfigurationFile;
	private String kerberosLoginConfigurationFile;
	/**
	 * The app-only settings sit beside the user credentials, and setting an authentication method
	 * does not clear either group.
	 */
	private String clientId;
	private String clientSecretKey;
	private String tenantID;
	/**
	 * All proxy settings are strings, the port included; nothing here parses the port to a number.
	 */
	private String proxyHost;
	private String proxyPort;
	private String proxyUserName;
	private String proxyPassword;

	/**
	 * Checks the connection by reading the list; any failure becomes an SPRestPluginException
	 * with ERROR_REMOTE.
	 */
	public void tryToConnectToServerByUsingFetchList(SPRestConnection connection, String listName) {
		try {
			// A call that returns without throwing counts as success, and the SPList it returns is
			// discarded. The false argument is the same one the metadata repository passes to
			// RsFactory for its lookups.
			RsFactory.getInstance().getSPListsService(connection, false).getListByName(listName);
		} catch (Exception e) {
			// Catching Exception also wraps runtime errors. The original message becomes the {0}
			// argument of ERROR_REMOTE and the exception stays as the cause, so callers see one
			// exception type for every failure.
			throw new SPRestPluginException(SharedMessageBundle.ERROR_REMOTE, new Object[] { e.getMessage() }, e);
		}
	}

	/**
	 * The URL of the site collection.
	 */
	public String getSharePointRestSiteCollection() {
		return sharePointRestSiteCollection;
	}

	public void setSharePointRestSiteCollection(String sharePointRestSiteCollection) {
		this.sharePointRestSiteCollection = sharePointRestSiteCollection;
	}

	/**
	 * "SharePoint Server" or "SharePoint Online".
	 */
	public String getDeploymentType() {
		return deploymentType;
	}

	public void setDeploymentType(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	/**
	 * "NTLM", "Kerberos" or "App-Only".
	 */
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * The user signing in at run time.
	 */
	public String getRuntimeUsername() {
		return runtimeUsername;
	}

	public void setRuntimeUsername(String runtimeUsername) {
		this.runtimeUsername = runtimeUsername;
	}

	public String getRuntimePassword() {
		return runtimePassword;
	}

	public void setRuntimePassword(String runtimePassword) {
		this.runtimePassword = runtimePassword;
	}

	/**
	 * The user signing in at design time.
	 */
	public String getDesigntimeUsername() {
		return designtimeUsername;
	}

	public void setDesigntimeUsername(String designtimeUsername) {
		this.designtimeUsername = designtimeUsername;
	}

	public String getDesigntimePassword() {
		return designtimePassword;
	}

	public void setDesigntimePassword(String designtimePassword) {
		this.designtimePassword = designtimePassword;
	}

	/**
	 * The krb5 configuration file for Kerberos.
	 */
	public String getKerberosKRB5ConfigurationFile() {
		return kerberosKRB5ConfigurationFile;
	}

	public void setKerberosKRB5ConfigurationFile(String kerberosKRB5ConfigurationFile) {
		this.kerberosKRB5ConfigurationFile = kerberosKRB5ConfigurationFile;
	}

	/**
	 * The JAAS login configuration file for Kerberos.
	 */
	public String getKerberosLoginConfigurationFile() {
		return kerberosLoginConfigurationFile;
	}

	public void setKerberosLoginConfigurationFile(String kerberosLoginConfigurationFile) {
		this.kerberosLoginConfigurationFile = kerberosLoginConfigurationFile;
	}

	/**
	 * The app-only client id.
	 */
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * The app-only client secret.
	 */
	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	/**
	 * The app-only tenant id.
	 */
	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}

	/**
	 * The proxy host; none when empty.
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
