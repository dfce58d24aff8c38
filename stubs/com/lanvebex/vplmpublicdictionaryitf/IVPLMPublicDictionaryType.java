/*
 * Stand-in for the dictionary server's interface: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmpublicdictionaryitf;

import matrix.db.Context;

public interface IVPLMPublicDictionaryType {
	IVPLMPublicDictionaryVolatile getVolatileImpl(Context context, String name);
}
