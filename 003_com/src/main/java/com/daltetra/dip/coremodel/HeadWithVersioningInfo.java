/*
 * Records who created and last modified an object, and when. Both user fields start non-null.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.security.model.PublicUser;

public class HeadWithVersioningInfo  {
	public PublicUser createdBy = new PublicUser();
	public long createdOn;
	public PublicUser lastModifiedBy = new PublicUser();
	public long lastModifiedOn;
}
