/*
 * Compiles a mask file into mask entities: each line is read from the package's URL, and its first
 * space-separated token selects a command method through a reflective command table. The command
 * methods check that the command is allowed at this point, using the `_xExpectingCmds` bitmask.
 * They check names against the dictionary modeler and build `MaskEntity`, `MaskAttr` and
 * `MaskFunction` objects under the current entity. Validation problems are thrown as
 * `MaskCompilerLogInfo`, then logged by the public command wrappers and added to the package. A
 * failed MASK, ENTITY or FUNC line sets `_nInvalidCommandLevel`, so the lines that belong to it
 * are skipped. Entities also go into a static, name-sorted map shared by all instances, which the
 * static `write` method later outputs.
 */
package com.lanvebex.vplmposmaskcompiler;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryAttribute;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryExtensionType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryModeler;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryRelationType;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLog;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLogInfo;
import com.lanvebex.vplmposmaskcompiler.model.MaskAttr;
import com.lanvebex.vplmposmaskcompiler.model.MaskEntity;
import com.lanvebex.vplmposmaskcompiler.model.MaskFunction;
import com.lanvebex.vplmposmaskcompiler.model.MaskPackage;
import com.lanvebex.vplmpublicdictionaryitf.IVPLMPublicDictionaryVolatile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import matrix.db.Context;

public class MaskParser {
	/**
	 * Only read in checkExclusionFilter, where tracing level 2 prints each exclusion filter that
	 * matched.
	 */
	private static final Logger		_trace						= Logger.getLogger("MaskCompiler");				//$NON-NLS-1$
	//
	//
	// =====================================================================
	// Attributes
	// =====================================================================
	//
	protected static final String	_gSepCmd					= " ";					//$NON-NLS-1$
	/**
	 * Separates the fields of ATTR and FATTR lines, for example "Title;Y;N;abc" gives name,
	 * mandatory, authorized and default value.
	 */
	protected static final String	_gSepProp					= ";";					//$NON-NLS-1$
	protected static final String	_gsINHERITS					= "Inherits";			//$NON-NLS-1$

	/**
	 * Command tokens are looked up in a HashMap, so they must appear in the file exactly in this
	 * upper case.
	 */
	protected static final String	_gsMASK						= "MASK";				//$NON-NLS-1$
	protected static final String	_gsENTITY					= "ENTITY";				//$NON-NLS-1$
	protected static final String	_gsATTR						= "ATTR";				//$NON-NLS-1$
	protected static final String	_gsVALUE					= "VALUE";				//$NON-NLS-1$
	protected static final String	_gsFUNC						= "FUNC";				//$NON-NLS-1$
	protected static final String	_gsFATTR						= "FATTR";				//$NON-NLS-1$
	//
	//
	// =====================================================================
	// Attributes
	// =====================================================================
	//
	protected static final int		_gxNONE						= 0x00;					// expected cmd: NONE
	/**
	 * One bit per command, OR-ed together into _xExpectingCmds; the numeric order also matters
	 * because the command wrappers compare _nInvalidCommandLevel with < and <=, so MASK < ENTITY <
	 * ATTR < VALUE < FUNC < FATTR.
	 */
	protected static final int		_gxMASK						= 0x01;					// expected cmd: MASK

	protected static final int		_gxENTITY					= 0x02;					// expected cmd: ENTITY
	protected static final int		_gxATTR						= 0x04;					// expected cmd: ATTR
	protected static final int		_gxVALUE					= 0x08;					// expected cmd: VALUE

	protected static final int		_gxFUNC						= 0x10;					// expected cmd: FUNC
	protected static final int		_gxFATTR						= 0x20;					// expected cmd: FATTR
	/**
	 * Static, so the command table and function names are built once, by the first parser
	 * constructed, and shared by every later instance.
	 */
	private static boolean			_bInit						= false;					// have globals been initialized ?
	/**
	 * Static and keyed by entity name: a later ENTITY line with the same name replaces the earlier
	 * entry, even one from a previous Compile call, and nothing in this class removes entries.
	 */
	private static TreeMap			_entities					= new TreeMap();	// already defined entities
	private static HashMap			_gmCommands;												// map containing  command-related objects
	/**
	 * Index order is fixed: each Execute method fetches its own command by position 0 to 5, so
	 * reordering the array breaks assertExpected.
	 */
	private static MaskParserCommand[]	_garrCommands;											// array of valid command (as MaskParserCommand)
	private static String[] 			_garrFunctionNames;										// valid function names
	//
	//
	protected String				_maskName;													// mask name being processed
	/**
	 * Path part of the mask URL, attached with the line number to every logged message.
	 */
	private String					_fileName;													// file currently being processed
	private String					_packName;
	/**
	 * Bitmask of the commands allowed on the next line; each successful command sets it, and
	 * assertExpected rejects any command whose bit is missing.
	 */
	private int						_xExpectingCmds;											// current parsing params
	/**
	 * One-based and incremented for every line, including comments and skipped lines; checkPending
	 * temporarily replaces it so that deferred messages point at the line that caused them.
	 */
	protected int					_numLine;
	private int						_nbErrors;													// # of errors in user mask file
	private int						_nLineOfCurrentCommand;									// line # of current entity/attribute definition (may be referenced in pending checks)
	protected int					_nInvalidCommandLevel;										// set to the bitmask of a "defining" command that is invalid (either mask, entity, func)
	/**
	 * Last accepted entity, attribute and function; VALUE lines attach to _currentAttr and FATTR
	 * lines to _currentFunction.
	 */
	private MaskEntity				_currentEntity;
	private MaskAttr				_currentAttr;
	private MaskFunction			_currentFunction;

	private MaskPackage				_pack;
	/**
	 * May be null; entity names are then not checked against the dictionary and no relation types
	 * are loaded.
	 */
	private IVPLMCoreDictionaryModeler				_modeler;													// dictionary infos
	private List					_lRelationTypes;
	private MaskCompilerLog					_log;

	/**
	 * Checks posted while handling one line and resolved when the next recognized command arrives.
	 */
	private Vector					_pendingChecks;

	/**
	 * Only the keys are used, through containsKey. These names are refused on the "create"
	 * function, and checkExclusionFilter downgrades a missing exclusion to info for them.
	 */
	private HashMap					_excludedAttributes;
	/**
	 * Names for which a missing mandatory flag on ATTR is not reported; the flag is still forced
	 * to true.
	 */
	private HashSet					_excludeAttributesErrorFromReport;
	/**
	 * Read only by checkExclusionFilter, where the strict and info modes raise the level for
	 * excluded entries.
	 */
	private int						_nEnforceMode	= MaskMainBase.ENFORCE_NONE;
	/**
	 * Passed to every dictionary call, so it has to be set before Compile.
	 */
	private Context _context = null;
	//
	//
	// =====================================================================
	// Constructor
	// =====================================================================
	//
	public MaskParser() {
		// Builds the static command table on the first construction only.
		initGlobals();

		_excludedAttributes = new HashMap();
		_excludedAttributes.put("V_user", null);
		_excludedAttributes.put("V_organization", null);
		_excludedAttributes.put("V_project", null);
		_excludedAttributes.put("owner", null);
		_excludedAttributes.put("organization", null);
		_excludedAttributes.put("project", null);

		_excludeAttributesErrorFromReport = new HashSet();
		_excludeAttributesErrorFromReport.add("V_user");
		_excludeAttributesErrorFromReport.add("V_organization");
		_excludeAttributesErrorFromReport.add("V_project");
		_excludeAttributesErrorFromReport.add("owner");
		_excludeAttributesErrorFromReport.add("organization");
		_excludeAttributesErrorFromReport.add("project");

		_pendingChecks = new Vector();
	}
	//
	//
	public void setContext(Context ctx) {
		_context = ctx;
	}
	//
	public void setEnforceMode(int value) {
		_nEnforceMode = value;
	}
	//
	//	A method is associated to each command token
	//	The method to execute is specific to the last "defining" command (mask, entity, function)
	//	When an error occurs on a "defining" command , the associated command level is stored in the invalid command indicator
	//	(_nInvalidCommandLevel)
	//
	public void Compile(MaskPackage pack, String sMaskName, MaskCompilerLog log) {
		// Empty hook, called before any per-compilation state is reset.
		initCompilation();

		URL url = pack.getMaskURL();
		_fileName = url.getFile();

		// The first command must be MASK; any other first command fails in assertExpected.
		_xExpectingCmds = _gxMASK;
		_nInvalidCommandLevel = _gxNONE;
		_numLine = 1;
		_nbErrors = 0;
		_maskName = sMaskName;
		_currentEntity = null;
		_currentAttr = null;
		_currentFunction = null;
		_nLineOfCurrentCommand = 0;
		_pendingChecks.clear();

		_pack = pack;
		_modeler = pack.getModeler();
		_packName = pack.getName();

		if (_modeler != null) {
			// Loaded once per compilation and searched linearly by getRelationType.
			_lRelationTypes = _modeler.getRelationTypes(_context);
		}
		_log = log;

		// try-with-resources closes the stream whether the loop ends normally or through an
		// exception.
		try (InputStream is = url.openStream()) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is), 400 * 1024);

			String line = null;
			// Reused for every reflective call, holding the text after the command token.
			Object[] args = new Object[1];

			while (true) {
				line = br.readLine();

				if (line == null) break;

				// Lines starting with "/" or "#" are comments; blank lines and lines starting with
				// a space fall out below, since they have no space or give an empty token.
				if (line.startsWith("/") || line.startsWith("#")) {
					_numLine++;
					continue;
				}

				// Get command name
				int pos = line.indexOf(_gSepCmd, 0);
				if (pos < 0) {
					_numLine++;
					continue;
				}

				String strCmd = line.substring(0, pos);
				if (strCmd.length() == 0) {
					_numLine++;
					continue;
				}

				// Exact lookup, so "entity Foo" is unknown: it is logged as a warning and skipped,
				// without touching the expected commands or the pending checks.
				MaskParserCommand parserCommand = (MaskParserCommand) _gmCommands.get(strCmd);
				if (parserCommand == null) {
					String[] trcArgs = { _packName };
					String[] msgArgs = { strCmd };
					logInfo(new MaskCompilerLogInfo(trcArgs, MaskCompilerLogInfo._WARNING, "Command_is_Unknown", msgArgs)); //$NON-NLS-1$
					_numLine++;
					continue;
				}

				// Pending checks must run before the command executes, since they look at which
				// command follows the line that posted them.
				checkPending(parserCommand.getBitmask());

				Method m = parserCommand.getMethod();
				// Everything after the first space, so the argument can itself contain spaces.
				args[0] = line.substring(pos + 1);
				try {
					// Validation failures are caught inside the command wrappers; any other
					// exception raised by a command arrives here as InvocationTargetException, is
					// printed with the line number, and parsing continues with the next line.
					m.invoke(this, args);
				} catch (IllegalArgumentException e) {
					_log.print(e, 0);
				} catch (InvocationTargetException e) {
					System.out.println("*** LINE: " + _numLine);
					_log.print(e, 0);
				} catch (IllegalAccessException e) {
					_log.print(e, 0);
				}
				_numLine++;
			}
		} catch (IOException e) {
			// Raised by opening or by reading the stream; either way it is logged as fatal, and
			// entities built from earlier lines stay in the package.
			e.printStackTrace();
			String[] trcArgs = { _packName };
			String[] msgArgs = { "Mask", _fileName, e.getMessage() };
			logInfo(new MaskCompilerLogInfo(trcArgs, MaskCompilerLogInfo._FATAL, "File_cannot_be_opened", msgArgs)); //$NON-NLS-1$
		}
	}
	/**
	 * Writes every entity collected so far, in name order. With the strict filter, entities in error are
	 * not written and are added to vErrorEntities when it is non-null. Any other filter writes
	 * them all.
	 */
	public static void write(OutputStream os, int xFilter, Vector vErrorEntities) {
		if (_entities == null) return;

		Iterator it = _entities.values().iterator();
		MaskEntity currentEntity = null;

		while (it.hasNext()) {
			currentEntity = (MaskEntity) it.next();
			// strict filter: entities with errors are not written but collected
			if (xFilter == MaskMainBase.ENFORCE_STRICT && currentEntity.hasError()) {
				if (vErrorEntities != null) {
					vErrorEntities.add(currentEntity);
				}
				continue;
			}
			currentEntity.write(os, true);
		}
	}
	//
	//
	// =====================================================================
	// Commands
	// =====================================================================
	//
	public final void MaskCommand(String strValue) {
		// Clearing the level first means a new MASK line re-enables every command, even after an
		// earlier failure.
		_nInvalidCommandLevel = _gxNONE;

		try {
			ExecuteMaskCommand(strValue);
		} catch (MaskCompilerLogInfo e) {
			_nInvalidCommandLevel = _gxMASK;
			logInfo(e);
		}
	}
	//
	//
	public void EntityCommand(String strValue) {
		// Skipped only after a failed MASK line (level 1). A failed previous ENTITY is cleared so
		// this one gets a fresh try, and a FUNC level of 0x10 is left as it is.
		if (_nInvalidCommandLevel > _gxNONE && _nInvalidCommandLevel < _gxENTITY) {
			return;
		} else if (_nInvalidCommandLevel == _gxENTITY) {
			_nInvalidCommandLevel = _gxNONE;
		}

		try {
			ExecuteEntityCommand(strValue);
		} catch (MaskCompilerLogInfo e) {
			// Any failure, including an unexpected-command error from assertExpected, blocks the
			// ATTR, VALUE, FUNC and FATTR lines until the next ENTITY.
			_nInvalidCommandLevel = _gxENTITY;
			logInfo(e);
		}
	}
	//
	//
	public void AttrCommand(String strValue) {
		// Skipped after a failed MASK or ENTITY. A failing ATTR line is only logged: it sets no
		// level and leaves the expected commands as they were.
		if (_nInvalidCommandLevel > _gxNONE && _nInvalidCommandLevel <= _gxENTITY) {
			return;
		}
		try {
			ExecuteAttrCommand(strValue);
		} catch (MaskCompilerLogInfo e) {
			logInfo(e);
		}
	}
	//
	//
	public void AttrValueCommand(String strValue) {
		if (_nInvalidCommandLevel > _gxNONE && _nInvalidCommandLevel <= _gxENTITY) {
			return;
		}

		try {
			ExecuteAttrValueCommand(strValue);
		} catch (MaskCompilerLogInfo e) {
			logInfo(e);
		}
	}
	//
	//
	public void FuncCommand(String strValue) {
		// Skipped after a failed MASK or ENTITY; a failed previous FUNC is cleared so this
		// function can start over.
		if (_nInvalidCommandLevel > _gxNONE && _nInvalidCommandLevel < _gxFUNC) {
			return;
		} else if (_nInvalidCommandLevel == _gxFUNC) {
			_nInvalidCommandLevel = _gxNONE;
		}
		try {
			ExecuteFuncCommand(strValue);
		} catch (MaskCompilerLogInfo e) {
			_nInvalidCommandLevel = _gxFUNC;
			logInfo(e);
		}
	}
	//
	//
	public void FuncAttrCommand(String strValue) {
		// Skipped after a failed MASK, ENTITY or FUNC, so that no attribute is attached to the
		// wrong function or to none.
		if (_nInvalidCommandLevel > _gxNONE && _nInvalidCommandLevel <= _gxFUNC) {
			return;
		}
		try {
			ExecuteFuncAttrCommand(strValue);
		} catch (MaskCompilerLogInfo e) {
			logInfo(e);
		}
	}
	//
	//
	// =====================================================================
	// Protection functions
	// =====================================================================
	//
	public boolean hasExternalProtection(IVPLMCoreDictionaryAttribute dicAttr) {
		String strProtection = dicAttr.getProtection(_context);
		// True for any protection starting with "External" except "ExternalIN" (any case), so
		// "ExternalRO" gives true and null gives false.
		if (strProtection == null || !strProtection.startsWith("External") || strProtection.equalsIgnoreCase("ExternalIN")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		}
		return true;
	}
	//
	public boolean hasReadOnlyProtection(IVPLMCoreDictionaryAttribute dicAttr) {
		// Any editability other than exactly "Read/Write" counts as read-only, including the same
		// words in other case.
		return (!dicAttr.getPLMClientEditability(_context).equals("Read/Write")); //$NON-NLS-1$
	}
	//
	//
	public boolean hasReadOnlyProtection(IVPLMPublicDictionaryVolatile dicVolatile) {
		// Volatile attributes spell the writable mode "ReadWrite", without the slash.
		return (!dicVolatile.getAccessMode(_context).equals("ReadWrite")); //$NON-NLS-1$
	}
	//
	//
	public boolean hasSetOnlyOnce(IVPLMCoreDictionaryAttribute dicAttr) {
		String value = dicAttr.getPropertyValue(_context, "SetOnlyOnce"); //$NON-NLS-1$
		if (value == null) return false;

		// Only "AtCreation" (any case) counts; other values and a missing property give false.
		return (value.equalsIgnoreCase("AtCreation")); //$NON-NLS-1$
	}
	//
	//
	public String getProtection(IVPLMCoreDictionaryAttribute dicAttr) {
		// Starts from ReadWrite. CustoUserAccess decides when set, and UIAccess is read only when
		// CustoUserAccess is missing or empty. An unrecognized value in either gives None.
		String custoToolPropertyProtection = "ReadWrite"; //$NON-NLS-1$
		String custoToolPropertyValue = dicAttr.getPropertyValue(_context, "CustoUserAccess"); //$NON-NLS-1$
		if (custoToolPropertyValue != null && !custoToolPropertyValue.isEmpty()) {
			// VERY IMPORTANT : we override with CustoUserAccess value. Absence of setting means read-write
			if (custoToolPropertyValue.equalsIgnoreCase("None")) { //$NON-NLS-1$
				custoToolPropertyProtection = "None"; //$NON-NLS-1$
			} else if (custoToolPropertyValue.equalsIgnoreCase("ReadOnly")) { //$NON-NLS-1$
				custoToolPropertyProtection = "ReadOnly"; //$NON-NLS-1$
			} else if (custoToolPropertyValue.equalsIgnoreCase("ReadWrite")) { //$NON-NLS-1$
				custoToolPropertyProtection = "ReadWrite"; //$NON-NLS-1$
			} else {
				custoToolPropertyProtection = "None"; //$NON-NLS-1$
			}
		} else {
			custoToolPropertyValue = dicAttr.getPropertyValue(_context, "UIAccess"); //$NON-NLS-1$
			if (custoToolPropertyValue != null && !custoToolPropertyValue.isEmpty()) {
				// VERY IMPORTANT : we only override if UIAccess property defined
				if (custoToolPropertyValue.equalsIgnoreCase("None")) { //$NON-NLS-1$
					custoToolPropertyProtection = "None"; //$NON-NLS-1$
				} else if (custoToolPropertyValue.equalsIgnoreCase("ReadOnly")) { //$NON-NLS-1$
					custoToolPropertyProtection = "ReadOnly"; //$NON-NLS-1$
				} else if (custoToolPropertyValue.equalsIgnoreCase("ReadWrite")) { //$NON-NLS-1$
					custoToolPropertyProtection = "ReadWrite"; //$NON-NLS-1$
				} else {
					custoToolPropertyProtection = "None"; //$NON-NLS-1$
				}
			}
		}
		String customProtection = "None"; //$NON-NLS-1$
		// Combines the dictionary protection with the property result. "User" with UIAccess
		// "ReadOnly" gives ReadOnly, while "External" with CustoUserAccess "ReadWrite" still gives
		// ReadOnly. External kinds become None only when the property result is None.
		switch (dicAttr.getProtection(_context)) {
			case "User": //$NON-NLS-1$
			case "Free": //$NON-NLS-1$
			case "ExternalIN": //$NON-NLS-1$
				customProtection = custoToolPropertyProtection;
				break;
			case "External": //$NON-NLS-1$
			case "ExternalRO": //$NON-NLS-1$
				customProtection = "ReadOnly"; //$NON-NLS-1$
				if (custoToolPropertyProtection.equalsIgnoreCase("None")) { //$NON-NLS-1$
					customProtection = "None"; //$NON-NLS-1$
				}
				break;
			case "Restricted": //$NON-NLS-1$
			case "Any": //$NON-NLS-1$
			case "Extraction": //$NON-NLS-1$
			case "System": //$NON-NLS-1$
			case "UserNoRev": //$NON-NLS-1$
			// The listed protections and any unlisted value all give None.
			default:
				customProtection = "None"; //$NON-NLS-1$
				break;
		}
		return customProtection;
	}

	//
	//
	// =====================================================================
	// Utilities
	// =====================================================================
	//
	protected String SafeArrayGet(ArrayList list, int idx, String sDefaultValue) {
		// Returns the trimmed element, or the trimmed default when idx is past the end; for
		// ["Title"," Y"], idx 1 gives "Y" and idx 3 gives the default.
		String strValue = ""; //$NON-NLS-1$
		try {
			strValue = (String) list.get(idx);
		} catch (IndexOutOfBoundsException e) {
			// value does not exist: use default value
			strValue = sDefaultValue;
		}
		strValue = strValue.trim();
		return strValue;
	}
	//
	//
	protected ArrayList split(String s, String sep, int max) {
		// Unlike String.split, empty fields are kept, trailing ones included: "a;;b;" gives
		// ["a","","b",""]. The index moves by one past each match, which suits the
		// single-character separators used here. With max > 0, only the first max fields are kept.
		ArrayList list = new ArrayList();
		if (s == null) return list;

		for (int index = 0; index >= 0;) {
			int pos = s.indexOf(sep, index);
			String data;
			if (pos >= 0) {
				data = s.substring(index, pos);
				index = pos + 1;
			} else {
				data = s.substring(index);
				index = -1;
			}
			if (max <= 0 || list.size() < max) {
				list.add(data);
			}
		}
		return list;
	}
	//
	//
	protected void logInfo(MaskCompilerLogInfo info) {
		// Uses _numLine as it is at the moment of logging, which is why checkPending swaps in the
		// line of a deferred check before calling this.
		info.setLink(_fileName, _numLine);

		if (_log != null) {
			_log.log(info);
		}
		if (_pack != null) {
			_pack.addInfo(info);
		}
	}
	//
	//
	// =====================================================================
	// Parser methods
	// =====================================================================
	//
	protected void initCompilation() {
	}
	//
	//
	protected void ExecuteMaskCommand(String strValue) throws MaskCompilerLogInfo {
		MaskParserCommand parserCommand = _garrCommands[0];
		assertExpected(parserCommand); // should be 1st command

		// Exact, case-sensitive comparison with the untrimmed text, so a trailing space after the
		// name makes it a mismatch.
		if (strValue.compareTo(_maskName) != 0) {
			String[] trcArgs = { _packName };
			String[] msgArgs = { _maskName, strValue };
			throw new MaskCompilerLogInfo(trcArgs, MaskCompilerLogInfo._FATAL, "UnexpectedMaskName", msgArgs); //$NON-NLS-1$
		}
		// Only ENTITY may follow, so a second MASK line fails in assertExpected.
		_xExpectingCmds = _gxENTITY;
	}
	//
	//
	protected IVPLMCoreDictionaryRelationType getRelationType(String strType) throws MaskCompilerLogInfo {
		if (_lRelationTypes != null) {
			Iterator it = _lRelationTypes.iterator();

			while (it.hasNext()) {
				IVPLMCoreDictionaryRelationType relType = (IVPLMCoreDictionaryRelationType) it.next();
				// First relation type whose name matches exactly; null entries are passed over,
				// and no match or no list gives null.
				if (relType != null && strType.equals(relType.getName(_context))) return relType;
			}
		}
		return null;
	}
	//
	//
	protected void ExecuteEntityCommand(String strValue) throws MaskCompilerLogInfo {
		MaskParserCommand parserCommand = _garrCommands[1];
		assertExpected(parserCommand);

		IVPLMCoreDictionaryType dicEntity = null;
		IVPLMCoreDictionaryExtensionType dicEntityExt = null;
		IVPLMCoreDictionaryRelationType dicRelation = null;
		// "VPMReference @Inherits" gives the name "VPMReference" with the inherits annotation;
		// without "@" the whole trimmed text is the name.
		AnnotatedObject aoEntity = new AnnotatedObject(strValue);
		String strEntity = aoEntity.getName();
		boolean bInherits = aoEntity.isAnnotated(_gsINHERITS);

		// Check entity is known
		if (_modeler != null) {
			// Searched in this order: type, then extension type, then relation type; the first
			// match is linked to the entity.
			dicEntity = _modeler.getType(_context, strEntity);
			if (dicEntity == null) {
				dicEntityExt = _modeler.getExtensionType(_context, strEntity);
				if (dicEntityExt == null) {
					dicRelation = getRelationType(strEntity);
				}
			}
			// Only checked when a modeler is present; without one, the entity is created with no
			// dictionary link.
			if (dicEntity == null && dicEntityExt == null && dicRelation == null) {
				String args_1[] = { _packName };
				String args_2[] = { strEntity, _packName };
				throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._FATAL, "Entity_is_Unknown", args_2); //$NON-NLS-1$
			}
		}

		_nLineOfCurrentCommand = _numLine;
		_currentEntity = new MaskEntity(strEntity, bInherits);

		if (dicEntity != null) {
			_currentEntity.setDicEntity(dicEntity);
		} else if (dicEntityExt != null) {
			_currentEntity.setDicEntity(dicEntityExt);
		} else if (dicRelation != null) {
			_currentEntity.setDicEntity(dicRelation);
		}
		_currentAttr = null;
		_currentFunction = null;

		// Registered both in the shared static map, used by write, and in this package.
		_entities.put(strEntity, _currentEntity);
		_pack.addEntity(_currentEntity);
		// An entity may be followed by its attributes, its functions or the next entity; VALUE and
		// FATTR need an ATTR or FUNC first.
		_xExpectingCmds = _gxATTR | _gxFUNC | _gxENTITY;
	}
	//
	//
	protected void ExecuteAttrCommand(String strValue) throws MaskCompilerLogInfo {
		MaskParserCommand parserCommand = _garrCommands[2];
		assertExpected(parserCommand);
		// Cleared first, so the VALUE lines of an ATTR line that fails attach to no attribute.
		_currentAttr = null;

		ArrayList arr = split(strValue, _gSepProp, 0);
		String strAttrName = SafeArrayGet(arr, 0, ""); //$NON-NLS-1$

		// Only Y or N, in any case, are accepted; an empty field such as "Title;;N" throws, and
		// the whole ATTR line is rejected.
		boolean bAttrMandatory = assertBoolean(SafeArrayGet(arr, 1, "N")); //$NON-NLS-1$
		boolean bAttrAuthorized = assertBoolean(SafeArrayGet(arr, 2, "N")); //$NON-NLS-1$
		String sDefValue = SafeArrayGet(arr, 3, "");
		// This problem is logged but does not stop the line, so the attribute is still added.
		if (bAttrAuthorized){
			if(sDefValue == null || sDefValue.length() == 0) {
				String[] args_1 = {_packName, _currentEntity.getName()};
				String[] args_2 = {_currentEntity.getName(), strAttrName};	 
				logInfo(new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._ERROR,"AttrDefValue_must_be_set_when_Authorized_values", args_2, _currentEntity));
			}
		}
		
		if (_currentEntity != null) {
			String[] args_1 = { _packName, _currentEntity.getName() };

			// The core dictionary attribute is tried first, then a volatile; volatile attributes
			// skip the mandatory, protection and authorized-values checks.
			IVPLMCoreDictionaryAttribute dicAttr = _currentEntity.getDicAttribute(strAttrName);
			if (dicAttr == null) {
				IVPLMPublicDictionaryVolatile dicVolatile = _currentEntity.getDicVolatile(strAttrName);
				if (dicVolatile != null) {
					_nLineOfCurrentCommand = _numLine;
					_currentAttr = _currentEntity.addAttribute(dicVolatile);
					_currentAttr.setRequired(bAttrMandatory);
					_currentAttr.setAuthorizedValue(bAttrAuthorized);
					// "$" in the default field means no default is set on the attribute.
					if (!sDefValue.equals("$")) _currentAttr.setDefaultValue(sDefValue);
				} else {
					String[] args_2 = { _currentEntity.getName(), strAttrName };
					throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._FATAL, "Attr_is_Unknown", args_2, _currentEntity); //$NON-NLS-1$
				}
			} else {
				// The mask cannot relax a mandatory attribute: the flag is forced to true, with an
				// error unless the name is in the suppression set.
				if (dicAttr.isMandatory(_context) && bAttrMandatory == false) {
					if (!_excludeAttributesErrorFromReport.contains(strAttrName)) {
						String[] args_2 = { _currentEntity.getName(), strAttrName };
						MaskCompilerLogInfo info = new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._ERROR, "Attr_should_be_Mandatory", args_2, _currentEntity); //$NON-NLS-1$
						logInfo(info);
					}
					bAttrMandatory = true;
				}
				// A protection that cannot be masked is logged, but the attribute is still added.
				try {
					assertValidProtection(args_1, dicAttr);
				} catch (MaskCompilerLogInfo e) {
					logInfo(e);
				}
				_nLineOfCurrentCommand = _numLine;
				_currentAttr = _currentEntity.addAttribute(dicAttr);

				_currentAttr.setRequired(bAttrMandatory);
				_currentAttr.setAuthorizedValue(bAttrAuthorized);
				if (!sDefValue.equals("$")) _currentAttr.setDefaultValue(sDefValue);
				// Authorized flag N while the dictionary has authorized values. For "Color;N;N;$",
				// a following VALUE line reports an error at this line and marks the entity; any
				// other next command only sets the flag. In both cases the attribute ends with the
				// authorized flag true.
				if (bAttrAuthorized == false) {
					List lst = dicAttr.getAuthorizedValues(_context);
					if (lst != null && lst.size() > 0) {
						String[] args_2 = { _currentEntity.getName(), strAttrName };
						MaskCompilerLogInfo info = new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._ERROR, "Attr_should_have_AuthValues_instead_of_Help", args_2); //$NON-NLS-1$
						postPending(new PendingHelpValuesCheck(info, _numLine, _gxVALUE, _currentEntity, _currentAttr));
					}
				}
			}
		}

		// VALUE lines are now allowed as well, for the attribute just added.
		_xExpectingCmds = _gxATTR | _gxFUNC | _gxVALUE | _gxENTITY;
	}
	//
	//
	protected void ExecuteAttrValueCommand(String strValue) throws MaskCompilerLogInfo {
		MaskParserCommand parserCommand = _garrCommands[3];
		assertExpected(parserCommand);

		IVPLMCoreDictionaryAttribute dicAttr = (_currentAttr == null) ? null : _currentAttr.getDicAttribute();
		// VALUE lines for volatile attributes, or after an ATTR line that failed, are ignored. The
		// value is trimmed and must match an authorized value exactly, case included. With no
		// authorized values, any value is accepted.
		if (dicAttr != null) {
			strValue = strValue.trim();

			List lst = dicAttr.getAuthorizedValues(_context);
			if (lst != null && lst.size() > 0) {
				Iterator itAuth = lst.iterator();

				boolean bFound = false;
				while (itAuth.hasNext()) {
					String strAuthValue = (String) itAuth.next();

					// The first exact match ends the search; "red" does not match "Red".
					if (strAuthValue.equals(strValue)) {
						bFound = true;
						break;
					}
				}
				if (bFound == false) {
					String[] args_1 = { _packName, _currentEntity.getName() };
					String[] args_2 = { _currentEntity.getName(), _currentAttr.getName(), strValue };
					throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._FATAL, "AttrValue_does_not_belong_to_Authorized_values", args_2, _currentEntity); //$NON-NLS-1$
				}
			}
			// Only reached when the value matched or no authorized values exist.
			_currentAttr.addValue(strValue);
		}

		_xExpectingCmds = _gxATTR | _gxFUNC | _gxVALUE | _gxENTITY;
	}
	//
	//
	protected void ExecuteFuncCommand(String strValue) throws MaskCompilerLogInfo {
		MaskParserCommand parserCommand = _garrCommands[4];
		assertExpected(parserCommand);

		// Matched ignoring case but stored as written, so "write" is accepted and kept in lower
		// case.
		String strFunction = strValue.trim();
		boolean bFound = false;

		for (int idx = 0; idx < _garrFunctionNames.length && bFound == false; idx++) {
			if (strFunction.equalsIgnoreCase(_garrFunctionNames[idx])) {
				bFound = true;
			}
		}
		if (bFound == false) {
			String[] args_1 = { _packName, _currentEntity.getName(), strFunction };
			String[] args_2 = { strFunction };
			throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._ERROR, "Function_is_Unknown", args_2, _currentEntity); //$NON-NLS-1$
		}

		// Cleared so that no later VALUE line can reach the previous attribute; VALUE is no longer
		// expected anyway.
		_currentAttr = null;
		_currentFunction = _currentEntity.addFunction(strFunction);

		// Once functions begin, ATTR is no longer accepted for this entity; only FUNC, FATTR or a
		// new ENTITY.
		_xExpectingCmds = _gxFUNC | _gxFATTR | _gxENTITY;
	}
	//
	//
	protected void ExecuteFuncAttrCommand(String strValue) throws MaskCompilerLogInfo {
		MaskParserCommand parserCommand = _garrCommands[5];
		assertExpected(parserCommand);

		// Trace arguments carry the function name, used by every message below.
		String[] args_1 = { _packName, _currentEntity.getName(), _currentFunction.getName() };

		ArrayList arr = split(strValue, _gSepProp, 0);
		String strAttrName = SafeArrayGet(arr, 0, ""); //$NON-NLS-1$
		// The default N applies only when the field is missing; an empty field throws, as in
		// ExecuteAttrCommand.
		boolean bAttrModifiable = assertBoolean(SafeArrayGet(arr, 1, "N")); //$NON-NLS-1$

		//
		//			Check protections
		//
		MaskAttr maskAttr = _currentEntity.getAttribute(strAttrName);
		if (maskAttr == null) {
			String[] args_2 = { _currentEntity.getName(), strAttrName };
			try {
				checkExclusionFilter(args_1, args_2, "NoPreviousDef", "Attr_was_not_Previously_Defined"); //$NON-NLS-1$
			} catch (MaskCompilerLogInfo e) {
				// attributes of the excluded list are silently ignored
			}
			return;
		}

		// check dictionary attribute
		IVPLMCoreDictionaryAttribute dicAttr = _currentEntity.getDicAttribute(strAttrName);
		IVPLMPublicDictionaryVolatile dicVolatile = null;
		if (dicAttr == null) {
			dicVolatile = _currentEntity.getDicVolatile(strAttrName);
		}
		if (dicAttr != null) {
			// A protection that cannot be masked throws here, so the attribute is not added to the
			// function.
			assertValidProtection(args_1, dicAttr);
		}
		if (_currentFunction.getName().equalsIgnoreCase("create")) //$NON-NLS-1$
		{
			// On "create", the names in _excludedAttributes are refused at info level and never
			// added.
			if (_excludedAttributes.containsKey(strAttrName)) {
				String[] args_2 = { _currentEntity.getName(), strAttrName, _currentFunction.getName() };
				throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._INFO, "Attr_External_cannot_be_used_with_function", args_2); //$NON-NLS-1$
			}
			if (dicAttr != null && dicAttr.isMandatory(_context) && !bAttrModifiable) {
				String[] args_2 = { _currentEntity.getName(), strAttrName };
				try {
					checkExclusionFilter(args_1, args_2, "MandatoryNotModifiable", "Attr_Mandatory_cannot_be_set_as_NOT_modifiable"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (MaskCompilerLogInfo e) {
					// attributes of the excluded list are silently ignored
				}
				// A mandatory attribute is always modifiable on create, whatever the file says.
				bAttrModifiable = true;
			}
		}
		if (_currentFunction.getName().equalsIgnoreCase("write")) //$NON-NLS-1$
		{
			if (bAttrModifiable) {
				// A modifiable attribute that is read-only in the dictionary throws, and is not
				// added to "write".
				if ((dicAttr != null && hasReadOnlyProtection(dicAttr)) || (dicVolatile != null && hasReadOnlyProtection(dicVolatile))) {
					String[] args_2 = { _currentEntity.getName(), strAttrName };
					throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._ERROR, "Attr_ReadOnly_cannot_be_modified_with_WRITE", args_2, _currentEntity); //$NON-NLS-1$
				}
				if (dicAttr != null && hasExternalProtection(dicAttr)) {
					assertExternalRule(args_1, dicAttr, "WRITE");
				}
			}
		}
		// Reached only when no check above threw.
		_currentFunction.addAttribute(strAttrName, bAttrModifiable, maskAttr);

		_xExpectingCmds = _gxFUNC | _gxFATTR | _gxENTITY;
	}
	//
	//
	//
	private MaskCompilerLogInfo checkExclusionFilter(String[] trcArgs, String[] msgArgs, String strType, String strMessage) throws MaskCompilerLogInfo {
		// Works out the log level for a check that may be relaxed per entity and attribute. With
		// an exclusion entry that is not error-anyway, the level is a warning in strict mode and an
		// info otherwise. An error-anyway entry gives an error, a warning or an info in strict,
		// info or any other mode. Without an entry the level is an error, or an info for names in
		// _excludedAttributes. msgArgs must hold the entity name at 0 and the attribute name at 1.
		String strEntityName = msgArgs[0];
		String strAttributeName = msgArgs[1];
		int level = MaskCompilerLogInfo._WARNING;
		MaskCompilerLogInfo info;
		MaskParserExclusion exclusion = null;
		if (strType != null) {
			exclusion = MaskParserExclusion.getExclusion(strEntityName, strAttributeName, strType);
		}
		// the log level depends on the exclusion filter and on the enforce mode
		if (exclusion != null) {
			if (_trace.isTracing(2)) System.out.println("### INFO: found exclusion filter [" + strType + ": " + exclusion.isErrorAnyway() + "] for " + strEntityName + "." + strAttributeName);
			if (exclusion.isErrorAnyway() == false) {
				if (_nEnforceMode == MaskMainBase.ENFORCE_STRICT) {
					level = MaskCompilerLogInfo._WARNING;
				} else {
					level = MaskCompilerLogInfo._INFO;
				}
			} else {
				if (_nEnforceMode == MaskMainBase.ENFORCE_STRICT) {
					level = MaskCompilerLogInfo._ERROR;
				} else if (_nEnforceMode == MaskMainBase.ENFORCE_INFO) {
					level = MaskCompilerLogInfo._WARNING;
				} else {
					level = MaskCompilerLogInfo._INFO;
				}
			}
		} else {
			level = MaskCompilerLogInfo._ERROR;
			if (_excludedAttributes.containsKey(strAttributeName)) {
				level = MaskCompilerLogInfo._INFO;
			}
		}
		// The created info is always tied to the current entity.
		info = new MaskCompilerLogInfo(trcArgs, level, strMessage, msgArgs, _currentEntity);
		// Without an exclusion entry, an info-level result is thrown instead of logged. The FATTR
		// checks catch and drop it, so nothing is logged; through assertExternalRule it reaches
		// FuncAttrCommand, which logs it, and the attribute is skipped. Every other result is
		// logged and returned, and the caller carries on.
		if (exclusion == null) {
			if (level == MaskCompilerLogInfo._INFO) {
				throw info;
			}
			logInfo(info);
		} else {
			logInfo(info);
		}
		return info;
	}
	//
	//
	private void assertExternalRule(String[] trcArgs, IVPLMCoreDictionaryAttribute dic, String strFunction) throws MaskCompilerLogInfo {
		if (hasExternalProtection(dic)) {
			String eName = _currentEntity.getName();
			String aName = dic.getName(_context);
			// The function name is passed as the third message argument; the filter itself only
			// reads the first two.
			checkExclusionFilter(trcArgs, new String[] { eName, aName, strFunction }, "ExternalWrite", "Attr_External_cannot_be_used_with_function");
		}
	}

	//
	//
	// =====================================================================
	// Private methods
	// =====================================================================
	//
	private void initGlobals() {
		// Runs once for the class: _bInit is set before the table is built.
		if (_bInit == false) {
			_bInit = true;

			_gmCommands = new HashMap(6);
			_garrCommands = new MaskParserCommand[6];
			try {
				final Class p1_type[] = new Class[1];
				p1_type[0] = String.class;

				Class currentClass = getClass();
				// getMethod only finds public methods taking one String, which is why the command
				// wrappers are public.
				_garrCommands[0] = new MaskParserCommand(_gsMASK, _gxMASK, currentClass.getMethod("MaskCommand", p1_type)); //$NON-NLS-1$
				_garrCommands[1] = new MaskParserCommand(_gsENTITY, _gxENTITY, currentClass.getMethod("EntityCommand", p1_type)); //$NON-NLS-1$
				_garrCommands[2] = new MaskParserCommand(_gsATTR, _gxATTR, currentClass.getMethod("AttrCommand", p1_type)); //$NON-NLS-1$
				_garrCommands[3] = new MaskParserCommand(_gsVALUE, _gxVALUE, currentClass.getMethod("AttrValueCommand", p1_type)); //$NON-NLS-1$
				_garrCommands[4] = new MaskParserCommand(_gsFUNC, _gxFUNC, currentClass.getMethod("FuncCommand", p1_type)); //$NON-NLS-1$
				_garrCommands[5] = new MaskParserCommand(_gsFATTR, _gxFATTR, currentClass.getMethod("FuncAttrCommand", p1_type)); //$NON-NLS-1$

				for (int k = 0; k < _garrCommands.length; k++) {
					MaskParserCommand parserCommand = _garrCommands[k];
					_gmCommands.put(parserCommand.getName(), parserCommand);
				}
				// Names are matched ignoring case.
				_garrFunctionNames = new String[7];
				_garrFunctionNames[0] = "Create";
				_garrFunctionNames[1] = "Query";
				_garrFunctionNames[2] = "Read";
				_garrFunctionNames[3] = "Write";
				_garrFunctionNames[4] = "Ezquery";
				_garrFunctionNames[5] = "Tree";
				_garrFunctionNames[6] = "List";	
				
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	//
	//
	private void assertExpected(MaskParserCommand parserCommand) throws MaskCompilerLogInfo {
		int bitmask = parserCommand.getBitmask();
		// The command's bit must be set in the expected mask. After a FUNC line the mask is 0x32,
		// and ATTR (0x04) gives 0x32 & 0x04 = 0, so the line fails as fatal.
		if ((_xExpectingCmds & bitmask) != bitmask) {
			Vector vExpecting = new Vector();
			for (int k = 0; k < _garrCommands.length; k++) {
				MaskParserCommand command = _garrCommands[k];
				int commandBitmask = command.getBitmask();

				if ((_xExpectingCmds & commandBitmask) == commandBitmask) {
					vExpecting.add(command.getName());
				}
			}

			String strMessage = "Unexpected command '" + parserCommand.getName() + "'"; // NON NLS

			if (vExpecting.size() > 0) {
				strMessage += " - Expected: ";
				for (int k = 0; k < vExpecting.size(); k++) {
					if (k > 0) {
						strMessage += ", ";
					}
					strMessage += vExpecting.elementAt(k);
				}
			}
			String[] args_1 = { _packName };
			String[] args_2 = { parserCommand.getName() };

			throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._FATAL, "Command_is_Unknown", args_2, _currentEntity); //$NON-NLS-1$
		}
	}
	//
	//
	private boolean assertBoolean(String s) throws MaskCompilerLogInfo {
		// Trimmed first, so " y " counts as true.
		s = s.trim();

		boolean ret_val = false;
		if (s.compareToIgnoreCase("Y") == 0) //$NON-NLS-1$
		{
			ret_val = true;
		} else if (s.compareToIgnoreCase("N") == 0) //$NON-NLS-1$
		{
			ret_val = false;
		} else {
			String[] args_1 = { _packName };
			String[] args_2 = { s };
			throw new MaskCompilerLogInfo(args_1, MaskCompilerLogInfo._FATAL, "Attr_has_Invalid_Boolean_value", args_2, _currentEntity); //$NON-NLS-1$
		}

		return ret_val;
	}
	//
	//
	private void assertValidProtection(String[] trcArgs, IVPLMCoreDictionaryAttribute dic) throws MaskCompilerLogInfo {
		String strProtection = dic.getProtection(_context);
		// Allowed only when the protection starts with "External" or is exactly "User" or "Free";
		// "System", for example, throws an error.
		if (strProtection.startsWith("External") || strProtection.equals("User") || strProtection.equals("Free")) {
			return;
		}
		//        !External && !Free && !User
		String[] args_2 = { _currentEntity.getName(), dic.getName(_context), strProtection };
		throw new MaskCompilerLogInfo(trcArgs, MaskCompilerLogInfo._ERROR, "Attr_cannot_be_masked_due_to_InvalidProtection", args_2, _currentEntity); //$NON-NLS-1$
	}
	//
	//
	private void postPending(PendingCheck pendingCheck) {
		_pendingChecks.add(pendingCheck);
	}
	//
	//
	private void checkPending(int bitmask) {
		// Every pending check is resolved exactly once, against the command now arriving, and the
		// list is then emptied, so a check never outlives the line that follows it.
		if (_pendingChecks.size() <= 0) return;

		int savedLine = _numLine;
		Iterator it = _pendingChecks.iterator();

		while (it.hasNext()) {
			PendingCheck pendingCheck = (PendingCheck) it.next();
			if (pendingCheck.isErrorCase(bitmask) == true) {
				_numLine = pendingCheck.getLine();

				// _numLine is set first so that the error points at the line that posted the
				// check; it is restored after the loop.
				logInfo(pendingCheck.getInfo());
				pendingCheck.executeErrorCase();
			} else {
				pendingCheck.executeDefaultCase();
			}
		}

		_pendingChecks.clear();
		_numLine = savedLine;
	}

	//
	//
	// =====================================================================
	// PendingCheck objects are used to postpone the test until the next command of given name is executed
	// =====================================================================
	//
	private abstract class PendingCheck {
		/**
		 * Prepared when the check is posted; logged only if the error case occurs.
		 */
		private MaskCompilerLogInfo			_info;
		private int					_error_mask;
		private int					_line;

		public PendingCheck(MaskCompilerLogInfo info, int line, int error_mask) {
			_info = info;
			_error_mask = error_mask;
			_line = line;
		}

		public MaskCompilerLogInfo getInfo() {
			return _info;
		}

		public int getLine() {
			return _line;
		}

		public boolean isErrorCase(int bitmask) {
			// True when the arriving command's bit is in the error mask. With mask VALUE (0x08), a
			// VALUE line gives true and an ATTR line (0x04) gives false.
			return ((_error_mask & bitmask) == bitmask);
		}

		abstract public void executeErrorCase();

		abstract public void executeDefaultCase();
	}
	//
	//
	private class PendingHelpValuesCheck extends PendingCheck {
		private MaskAttr	_attr;
		private MaskEntity	_entity;

		public PendingHelpValuesCheck(MaskCompilerLogInfo info, int line, int error_mask, MaskEntity entity, MaskAttr attr) {
			super(info, line, error_mask);
			_attr = attr;
			_entity = entity;
		}

		@Override
		public void executeErrorCase() {
			// The entity is marked in error, so a strict write skips it and reports it instead.
			if (_entity != null) _entity.setError();
			if (_attr == null) return;

			_attr.setAuthorizedValue(true); // consider that the attr has indeed AuthValues
		}

		@Override
		public void executeDefaultCase() {
			if (_attr == null) return;

			_attr.setAuthorizedValue(true); // consider that the attr has indeed AuthValues
		}
	}
	//
	//
	final private class AnnotatedObject {
		/**
		 * Splits "name@annotation": the name is the trimmed text before "@" and the annotation is
		 * the lower-cased text after it.
		 */
		private static final String	ANNOTATION_CHAR	= "@"; //$NON-NLS-1$
		private String				_name;
		Annotation					_annotation;

		public AnnotatedObject(String strObject) {
			strObject = strObject.trim();

			int pos = strObject.indexOf(ANNOTATION_CHAR);
			if (pos >= 0) {
				// A trailing "@" with nothing after it leaves no annotation, but the name is still
				// cut at "@".
				if (pos + 1 < strObject.length()) {
					String s = strObject.substring(pos + 1).toLowerCase();
					_annotation = new Annotation(s);
				}

				_name = strObject.substring(0, pos).trim();
			} else {
				_name = strObject;
			}
		}

		public final Annotation getAnnotation() {
			return _annotation;
		}

		public final String getName() {
			return _name;
		}

		public final boolean isAnnotated(String expected) {
			// The expected name is lower-cased too, so the comparison ignores case; without an
			// annotation the result is false.
			return (_annotation != null && expected.toLowerCase().equals(_annotation.getValue()));
		}
	}
}
