package com.lanvebex.vplmposmaskcompiler;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionary;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLog;
import com.lanvebex.vplmposmaskcompiler.log.MaskCompilerLogInfo;
import com.lanvebex.vplmsecurity.dictionary.PLMDictionaryService;
import com.lanvebex.vplmsecurity.util.MsgCatalog;
import com.lanvebex.vplmsecurity.util.PLMUtil;
import com.matrixone.jsystem.util.Sys;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.MissingResourceException;

import matrix.db.Context;

/**
 * Base functions for command line mask compilation.
 */
public class MaskMainBase {

	/**
	 * Unknown enforcement mode.
	 */
	public static final int ENFORCE_UNKNOWN = -1;
	/**
	 * No check on the PPR data. This is the default.
	 */
	public static final int ENFORCE_NONE    =  0;
	/**
	 * Check on the PPR data and issue information messages if inconsistency is
	 * detected.
	 */
	public static final int ENFORCE_INFO    =  1;
	/**
	 * Check on the PPR data and issue error messages if inconsistency is
	 * detected.
	 */
	public static final int ENFORCE_STRICT  =  2;

	protected static final Logger _trace = Logger.getLogger("MaskCompiler"); //$NON-NLS-1$

	protected static final String _gsSTARTUP_DIR = "/vplm/mask"; //$NON-NLS-1$

	/**
	 * Base name for the Java ResourceBundle of error messages.
	 */
	protected static final String _gsNLS_CATALOG = "VPLMPosMaskCompiler"; //$NON-NLS-1$

	/**
	 * Generic path separator
	 */
	private static final String _gsPATH_SEP = "/" ; //$NON-NLS-1$

	/**
	 * Separator between the mask name and the solution.
	 */
	public static final String _gsSOLUTION_SEP = "@";

	/**
	 * Suffix of the mask file names
	 */
	public static final String _gsMASK_SUFFIX = ".mask" ; //$NON-NLS-1$

	/**
	 * Read once from the environment when the class loads, so later changes to the variable have
	 * no effect.
	 */
	private static final String _gsMASK_FILE_SEARCH_NEW_MODE = Sys.getEnvEx("MaskFileSearchNewMode") ;

	protected static MsgCatalog _catalog;

	protected Context _context = null;

	protected MaskParser _parser;

	private String _sMaskName ;

	private String _sMaskSolution ;

	private String _sDirectory;

	private String _sLogDirectory;

	private String _sAdditionalDirectory;

	private String _sConnectionURL;

	/**
	 * The mode of enforcement of the consistency checks with the PPR data.
	 */
	protected int _nEnforceMode = ENFORCE_NONE;

	private boolean _bExit = true;


	/**
	 * Pending option code: 0 means no value is expected. Codes 1, 2, 4, 5, 10 and 11 select the
	 * setter that processNextArgument feeds with the following argument.
	 */
	private int _next_arg = 0;

	protected MaskMainBase() {
		init(_gsNLS_CATALOG);
	}

	protected MaskMainBase(String gsNLSCatalog) {
		init(gsNLSCatalog);
	}

	public final void setMaskName (String name) {
		_sMaskName = name;
	}

	public final void setMaskSolution (String maskSolution) {
		_sMaskSolution = maskSolution;
	}

	public final void setOutputDirectory (String str) {
		_sDirectory = str;
	}

	public final void setOutputLogDirectory (String str) {
		_sLogDirectory = str;
	}

	public void setAdditionalResourceDirectory (String str) {
		_sAdditionalDirectory = str;
	}

	/**
	 * Null is stored as "". Any non-null value makes getDictionary open a context.
	 */
	public void mustConnect(String url) {
		_sConnectionURL = (url == null) ? "" : url;
	}
	
	public void setEnforceMode(int mode) {
		// Forwards the mode to _parser, so init must already have created the parser.
		_nEnforceMode = mode;
		_parser.setEnforceMode(mode);
	}

	private final void doNotExit () {
		_bExit = false ;
	}

	protected final boolean mustExit() {
		// Shuts down any open context before the exit decision, ignoring shutdown errors.
		try {
			if (_context != null)
				_context.shutdown();
		} catch (Exception e) { }
		
		return _bExit;
	}

	protected void init(String gsNLSCatalog) {

		try {
			// The catalog is static, so each construction replaces it for all instances. A missing
			// bundle ends the process with code 103.
			_catalog = new MsgCatalog (gsNLSCatalog);
			MaskCompilerLogInfo.setMsgCatalog(_catalog);
		} catch (MissingResourceException e) {
			e.printStackTrace();
			System.exit (103);
		}

		_parser = new MaskParser () ;

		setOutputDirectory (".") ; //$NON-NLS-1$

		setMaskName ("DEFAULT") ; //$NON-NLS-1$

		setMaskSolution ("");

		// Null means no additional directory is searched for masks.
		setAdditionalResourceDirectory(null);

	}

	/**
	 * Process special arguments.
	 * @param name	The argument name.
	 * @return		Whether a special argument was identified or not.
	 */
	protected final boolean checkArgument(String name) {
		boolean bOK = true ;

		if ( name.equals("-m") ) { //$NON-NLS-1$
			_next_arg = 1 ;
		} else if ( name.equals("-d") ) { //$NON-NLS-1$
			_next_arg = 2 ;
		} else if ( name.equals("-addpath") ) { //$NON-NLS-1$
			_next_arg = 4 ;
		} else if ( name.equals("-log") ) { //$NON-NLS-1$
			_next_arg = 5 ;
		} else if ( name.equals("-noexit") ) { //$NON-NLS-1$
			doNotExit();
		} else if ( name.startsWith("-enforce") ) {
			// Any other -enforce form, such as a bare "-enforce", selects ENFORCE_INFO.
			if ( name.equals("-enforce:strict") )
				setEnforceMode(MaskMainBase.ENFORCE_STRICT);
			else if ( name.equals("-enforce:none") )
				setEnforceMode(MaskMainBase.ENFORCE_NONE);
			else
				setEnforceMode(MaskMainBase.ENFORCE_INFO);
		} else if ( name.equals("-solution") ) {
			_next_arg = 11;
		} else if ( name.equals("-connect") ) { //$NON-NLS-1$ Must connect
			// Sets the URL to "" first, so a connection is requested even if no value follows. A
			// following value replaces it.
			mustConnect(null);
			_next_arg = 10 ;
		} else {
			bOK = false ;
		}
		return bOK ;
	}

	protected final void setNextArg(int next_arg) {
		_next_arg = next_arg;
	}

	protected final int getNextArg() {
		return _next_arg;
	}
	
	/**
	 * Returns false and consumes nothing when no option value is pending. Otherwise it stores the
	 * value and clears the pending code.
	 */
	protected final boolean processNextArgument(String name) {
		boolean bOK = true ;

		switch ( _next_arg ) {
		case 1 : // Mask name
				setMaskName (name);

			_next_arg = 0 ;
			break ;

		case 2 : // Output directory
				setOutputDirectory (name);

			_next_arg = 0 ;
			break ;
		case 4 : // Additional directory
				setAdditionalResourceDirectory (name);

			_next_arg = 0 ;
			break ;
		case 5 : // Log directory
			setOutputLogDirectory (name);

			_next_arg = 0 ;
			break ;

		case 10 : // Must connect
			mustConnect(name);
			_next_arg = 0 ;
			break ;
			
		case 11:
			setMaskSolution(name);
			_next_arg = 0;
			break;
		default :
			bOK = false ;
		}

		return bOK ;
	}

	protected final String getMaskName () {
		return _sMaskName ;
	}

	protected final String getMaskSolution () {
		return  _sMaskSolution ;
	}

	protected final String getOutputDirectory () {
		return _sDirectory ;
	}

	protected final String getOutputLogDirectory () {
		// An unset or empty log directory falls back to the output directory.
		return (_sLogDirectory != null)&&(_sLogDirectory.length() > 0) ? _sLogDirectory : getOutputDirectory() ;
	}

	protected String getAdditionalResourceDirectory () {
		return _sAdditionalDirectory ;
	}

	protected final void aide (String gsMsgKey) {

		printLines (_catalog.getMessage(gsMsgKey));

		// Ends the process with status 0 after printing the help text.
		System.exit(0);
	}

	protected IVPLMCoreDictionary getDictionary() throws Exception {
		PLMDictionaryService service = new PLMDictionaryService();

		// Without -connect no context is opened, and the parser receives a null context.
		if (_sConnectionURL != null)
			_context = service.initContext(_sConnectionURL);

		_parser.setContext(_context);

		return service.getCoreDictionary();
	}

	protected final void printLines(String s) {
		String[] asLine = PLMUtil.split (s, "\\n");
		String sLine ;

		for (int i = 0; i < asLine.length; i++) {
			sLine = asLine[i] ;
			System.out.println (sLine);
		}
	}

	protected final void assertRWDirectory(String gsPath) throws FileNotFoundException {
		FileNotFoundException ex = null;

		File fDir = new File(gsPath);
		// The directory test comes first, so a missing path is reported as "not a directory".
		if (!fDir.isDirectory())
			ex = new FileNotFoundException("*** '" + gsPath + "' is not a directory");
		else
			if (!fDir.canWrite())
				ex = new FileNotFoundException("*** Cannot write in '" + gsPath + "' directory");

		if (ex != null)
			throw ex;
	}

	/**
	 * Find a mask file. The algorithm is the following:
	 * It looks for the file additionalDirectory/vplm/mask/[maskname][@solution][/modeler].mask
	 * If not found, it looks for the classpath resource /vplm/mask/[maskname][@solution][/modeler].mask, then
	 * If not found, it looks for the classpath resource /posfiles/mask/[maskname][@solution][/modeler].mask,
	 * If still not found, and unless the new search mode is set, it looks again with the default mask name.
	 * @param maskName	The mask name.
	 * @param solution	The package solution.
	 * @param modelerName	The modeler whose mask file is looked for.
	 * @param additionalDirectory	The target directory to look up into.
	 * @return	The mask file URL.
	 */
	protected final URL getMaskFileURL(String maskName, String solution, String modelerName, String additionalDirectory) {

		URL fileURL = null ;

		final boolean bIsDefault = maskName.equals("DEFAULT");
		// True when MaskFileSearchNewMode is unset or empty. Any non-empty value turns off every
		// fallback to the DEFAULT mask.
		final boolean bSearchDefault = !((_gsMASK_FILE_SEARCH_NEW_MODE != null) && (_gsMASK_FILE_SEARCH_NEW_MODE.length() > 0));

		if (additionalDirectory != null) {
			String mainAdditionalDirectory = additionalDirectory + _gsSTARTUP_DIR;
			fileURL = getFileURL(mainAdditionalDirectory, maskName, solution, modelerName);
			if ((fileURL == null) && !bIsDefault && bSearchDefault)
				fileURL = getFileURL(mainAdditionalDirectory, "DEFAULT", solution, modelerName);
		}

		if (fileURL == null) {
			String sFileName = getFileName(_gsSTARTUP_DIR, maskName, solution, modelerName, null);

			fileURL = this.getClass().getResource(sFileName);

			if (_trace.isTracing(3)) {
				_trace.traceText("Looking for resource ["+sFileName+"] = ["+fileURL+"]");
			}

			if (fileURL == null) {
				sFileName = getFileName("/posfiles/mask", maskName, solution, modelerName, null);

				fileURL = this.getClass().getResource(sFileName);

				if (_trace.isTracing(3)) {
					_trace.traceText("Looking for resource ["+sFileName+"] = ["+fileURL+"]");
				}

				if ((fileURL == null) && !bIsDefault && bSearchDefault) {
					// Recurses with DEFAULT and a null additional directory. The additional
					// directory was already tried for DEFAULT above, and bIsDefault stops any
					// further recursion.
					fileURL = getMaskFileURL("DEFAULT", solution, modelerName, null);
				}
			}
		}

		return fileURL ;

	}


	protected final MaskCompilerLog openLogFile(String logFileName) throws FileNotFoundException  {

		// Throws before any log file is created when the output directory is missing or read-only.
		assertRWDirectory(getOutputDirectory());

		MaskCompilerLog clog = new MaskCompilerLog();

		clog.setTrace(_trace);
		clog.setLogFile(getOutputLogDirectory() + "/" + logFileName);

		return clog;
	}

	/**
	 * Builds a path such as getFileName("/vplm/mask", "M", "Team", "Core", null) =
	 * "/vplm/mask/M@Team/Core.mask". An empty solution, or "Common" in any case, adds no suffix. The
	 * solution is also dropped when sObject is empty.
	 */
	protected final String getFileName (String sDirectory, String sObject, String sSolution,
			String sModelerName, String sExt) {
		StringBuffer sBuffer = new StringBuffer (sDirectory);

		if ( (sObject != null) && (sObject.length() > 0) ) {
			sBuffer.append(_gsPATH_SEP).append(sObject);

			if ( (sSolution != null) && (sSolution.length() > 0) && !"Common".equalsIgnoreCase(sSolution))
				sBuffer.append(_gsSOLUTION_SEP).append(sSolution);
		}

		if ( (sModelerName != null) && (sModelerName.length() > 0) )
			sBuffer.append(_gsPATH_SEP).append(sModelerName);

		sBuffer.append( (sExt != null) ? sExt : _gsMASK_SUFFIX) ;

		return sBuffer.toString();
	}

	private final URL getFileURL(String sTargetDirectory, String sMaskName, String sSolution, String sModelerName) {

		URL fileURL = null ;

		String sFullName = getFileName (sTargetDirectory, sMaskName, sSolution, sModelerName, null);

		File f = new File (sFullName) ;
		// Conversion errors are ignored and leave the URL null, which is treated the same as a
		// missing file.
		if (f.exists()) try {
			fileURL = PLMUtil.toURL (sFullName, false) ;
		} catch (Exception e) { }

		if (_trace.isTracing(3)) {
			_trace.traceText("Looking for file     ["+sFullName+"] = ["+fileURL+"]");
		}
		return fileURL ;
	}

}
