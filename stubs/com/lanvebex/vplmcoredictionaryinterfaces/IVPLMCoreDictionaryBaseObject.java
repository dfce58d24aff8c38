/*
 * Stand-in for the dictionary server's interface: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionaryBaseObject {
	String getName(Context context);
}
