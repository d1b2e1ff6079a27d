/*
 * Gives every subclass a toString that lists all its fields by reflection, using Commons Lang.
 */
package com.renvanex.market.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class BaseModel {
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
}
