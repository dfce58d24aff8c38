/*
 * Stand-in for the dictionary server's interface: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

public interface IVPLMCoreDictionaryAttribute extends IVPLMCoreDictionaryBaseObject {
	String getProtection(Context context);

	String getPLMClientEditability(Context context);

	String getPropertyValue(Context context, String property);

	boolean isMandatory(Context context);

	List<String> getAuthorizedValues(Context context);
}
