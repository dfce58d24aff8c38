/*
 * Stand-in for the dictionary server's interface: only the members that the mask compiler calls.
 */
package com.lanvebex.vplmcoredictionaryinterfaces;

public interface IVPLMCoreDictionaryIdentifierSet {
}
