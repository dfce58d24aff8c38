/*
 * Stand-in for the dictionary server: the dictionary is read from a plain line file (see
 * PLMDictionary and the README) at the URL of the opened context, else at the path that the
 * system property "dictionary" names.
 */
package com.lanvebex.vplmsecurity.dictionary;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import matrix.db.Context;

public class PLMDictionaryService {

	private Context _context = null;

	public Context initContext(String url) {
		_context = new Context(url);
		return _context;
	}

	/**
	 * @throws IOException when there is no dictionary to read, or it cannot be read or parsed.
	 */
	public IVPLMCoreDictionary getCoreDictionary() throws IOException {
		if ((_context != null) && (_context.getURL().length() > 0))
			return PLMDictionary.read(new URL(_context.getURL()).openStream());

		String sFile = System.getProperty("dictionary");
		if ((sFile == null) || (sFile.length() == 0))
			throw new FileNotFoundException("*** No dictionary: use -connect <url> or -Ddictionary=<file>");

		return PLMDictionary.read(new FileInputStream(sFile));
	}
}
