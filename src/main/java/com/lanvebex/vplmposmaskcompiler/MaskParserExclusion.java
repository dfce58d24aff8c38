package com.lanvebex.vplmposmaskcompiler;

import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Attribute exclusions applied when mask syntax checks are run.
 * <p>Exclusions are read from the resource bundle
 * <code>VPLMPosMaskCompilerExceptions</code>. Only keys containing a dot
 * <code>.</code> are considered. The value of a key is a comma separated list
 * of check names. A check name may be followed by <code>:false</code>,
 * in which case no error is issued anyway for that check.</p>
 * <p>An exclusion is first searched with the escaped entity name, then with the
 * wildcard entity <code>*</code>.</p>
 */
final public class MaskParserExclusion {

	/**
	 * Collection of excluded attributes. Key of the collection is
	 * <code>entity.attribute.check</code>, and value is an instance of
	 * {@link MaskParserExclusion} that lets indicate whether an error should
	 * be issued anyway or not.
	 */
	private static HashMap _exclusionMap = null;

	/**
	 * Whether an error must be raised, even if the attribute is listed in file. 
	 * By default, this flag is <code>true</code>.
	 */
	private boolean _bIsErrorAnyway;

	/**
	 * Internal constructor.
	 * @param errorAnyway	Whether an error must be issued anyway.
	 */
	private MaskParserExclusion (boolean errorAnyway) {
		_bIsErrorAnyway = errorAnyway;
	}

	/**
	 * Access to the message control.
	 * @return		Whether an error must be issued even in the the case of an exclusion
	 *             	statement or not.
	 */
	public boolean isErrorAnyway() {
		return _bIsErrorAnyway;
	}

	/** 
	 * Register an exclusion of a check for an attribute, unless one is
	 * already registered.
	 *
	 * @param escapedRootName	Entity and attribute names, as <code>entity.attribute</code>.
	 * @param escapedName		Check name. 
	 * @param errorAnyway  		Whether an error must be issued anyway.
	 */
	private static void exclude (String escapedRootName, String escapedName, boolean errorAnyway) {

		String sEntryName = escapedRootName + "." + escapedName;

		// The first registration wins, and later duplicates are ignored.
		if (!_exclusionMap.containsKey(sEntryName)) {
			MaskParserExclusion mpe = new MaskParserExclusion (errorAnyway);
			_exclusionMap.put (sEntryName, mpe);
		}
	}


	/**
	 * Escape a property key ready for extraction. All spaces are
	 * replaced by an underscore.
	 *
	 * @param   key		A string value.
	 * @return     		The escaped key.
	 */
	private static String escapePropertyKey (String key) {
		return PLMUtil.replaceAll(key, " ", "_");
	}

	/** 
	 * Search an exclusion for a given attribute. Returns an object
	 * {@link MaskParserExclusion} if this attribute is excluded.
	 *
	 * @param sEntityName    Name of the entity.
	 * @param sAttributeName   Name of the attribute.
	 * @param sCheckName Name of the check.
	 * @return      A MaskParserExclusion instance if this attribute is excluded, <code>null</code>
	 *              if it is not. 
	 */
	public static synchronized MaskParserExclusion getExclusion (String sEntityName, String sAttributeName, String sCheckName) {

		// Loaded once under the class lock. A missing bundle leaves the map empty, so every lookup
		// returns null and the bundle is not retried.
		if (_exclusionMap == null) {
			_exclusionMap = new HashMap();
			ResourceBundle bundle = null;
			try {

				bundle = ResourceBundle.getBundle("VPLMPosMaskCompilerExceptions");
				for (Enumeration enumExcl = bundle.getKeys (); enumExcl.hasMoreElements ();) {
					String key =(String) enumExcl.nextElement ();
					// Keys without a dot are skipped.
					if (key.indexOf(".") < 0)
						continue;

					// A failing key is skipped, but tokens already registered from it remain.
					try {
						String value = bundle.getString (key);

						// Tokens are not trimmed. For example, "ExternalWrite,NoPreviousDef:false" under
						// key "Part.V_x" registers Part.V_x.ExternalWrite with the error kept and
						// Part.V_x.NoPreviousDef with the error dropped.
						StringTokenizer stk = new StringTokenizer(value, ",");
						while (stk.hasMoreTokens ()) {
							String sToken = stk.nextToken ();
							String sCheck = sToken;
							boolean bAttributeError = true;

							int nColon = sToken.indexOf(":");
							// A colon at position 0 is not a separator. Any suffix other than
							// "false", in any case, keeps the error on.
							if (nColon > 0) {
								sCheck = sToken.substring(0, nColon);
								bAttributeError = !"false".equalsIgnoreCase(sToken.substring(nColon + 1));
							}
							exclude(key, sCheck, bAttributeError);
						}
					} catch (Exception ex) { }
				}
			} catch (MissingResourceException mre) { }
		}

		// Search first the full object path. 
		String sName = escapePropertyKey(sEntityName) + "." + sAttributeName + "." + sCheckName;

		MaskParserExclusion me = (MaskParserExclusion)_exclusionMap.get (sName);

		// Fall back to the wildcard entity
		if (me == null) {
			me = (MaskParserExclusion)_exclusionMap.get ("*" + "." + sAttributeName + "." + sCheckName);
		}
		
		return me;
	}
}
