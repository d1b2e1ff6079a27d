/*
 * Gives subclasses a toString that lists their fields by reflection through commons-lang
 * ToStringBuilder.
 */
package com.renvanex.firemarket.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class BaseModel {
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
