/*
 * Stand-in for the dictionary server's interface: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

public interface IVPLMCoreDictionary {
	List<IVPLMCoreDictionaryModeler> getModelers(Context context);

	IVPLMCoreDictionaryRelationType getRelationType(Context context, String name);
}
