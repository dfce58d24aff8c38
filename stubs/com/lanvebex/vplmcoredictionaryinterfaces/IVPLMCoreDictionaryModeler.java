/*
 * Stand-in for the dictionary server's interface: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

public interface IVPLMCoreDictionaryModeler extends IVPLMCoreDictionaryBaseObject {
	String getSuperModelerName(Context context);

	boolean isKindOfModelerType(Context context, String kind);

	List<IVPLMCoreDictionaryRelationType> getRelationTypes(Context context);

	IVPLMCoreDictionaryType getType(Context context, String name);

	IVPLMCoreDictionaryExtensionType getExtensionType(Context context, String name);
}
