package com.calnetix.entities;

/**
 * A theme resource to download: its URL and the file name it is stored under.
 */
public class ResourceInfo {

	private String resourceUrl;
	private String resourceName;

	public ResourceInfo(String resourceUrl, String resourceName) {
		this.resourceUrl = resourceUrl;
		this.resourceName = resourceName;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getResourceName() {
		return resourceName;
	}

	/** The theme managers collect resources in sets: a file name is downloaded once. */
	@Override
	public boolean equals(Object o) {
		// Equal by file name only, so two URLs with the same name count as one resource. A null
		// name throws here and in hashCode.
		return o instanceof ResourceInfo && resourceName.equals(((ResourceInfo) o).resourceName);
	}

	@Override
	public int hashCode() {
		return resourceName.hashCode();
	}
}
