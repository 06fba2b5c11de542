package com.tibco.bw.palette.sharepointrest.runtime.common.util;

import com.tibco.bw.sharedresource.sharepointrest.runtime.SharePointRestConnectionResource;

/**
 * The proxy settings of a shared connection. Each value is null when there is no connection or
 * the value is empty.
 */
public class ProxyConfigurationParam {
	private final SharePointRestConnectionResource resource;

	public ProxyConfigurationParam(SharePointRestConnectionResource resource) {
		this.resource = resource;
	}

	public String getProxyHost() {
		return resource == null ? null : valueOf(resource.getProxyHost());
	}

	public String getProxyPort() {
		return resource == null ? null : valueOf(resource.getProxyPort());
	}

	public String getProxyUserName() {
		return resource == null ? null : valueOf(resource.getProxyUserName());
	}

	public String getProxyPassword() {
		return resource == null ? null : valueOf(resource.getProxyPassword());
	}

	private static String valueOf(String value) {
		return value == null || value.isEmpty() ? null : value;
	}
}
