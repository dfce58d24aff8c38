/*
 * Stand-in for the dictionary server's interface: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionaryType extends IVPLMCoreDictionaryBaseObject {
	IVPLMCoreDictionaryType getSuperType(Context context);

	IVPLMCoreDictionaryModeler getModeler(Context context);

	IVPLMCoreDictionaryAttribute getAttribute(Context context, String name);

	IVPLMCoreDictionaryIdentifierSet getIdentifierSet(Context context, boolean inherited);
}
