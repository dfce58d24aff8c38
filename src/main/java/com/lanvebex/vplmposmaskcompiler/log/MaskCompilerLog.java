/*
 * Collects compiler messages into keyed trees and prints them as an indented report that ends with
 * a pass or fail summary. Each message passed to log() is added to a tree of every message;
 * warnings and worse also go to an error tree, and to a category tree when they carry a category.
 * After logging, synthesis() prints the trees through printElement and getFormattedError, then
 * returns an exit code. All output goes through print, which writes every line to the optional log
 * file but writes to the console only for severity 0 or traced levels.
 */
package com.lanvebex.vplmposmaskcompiler.log;

import com.lanvebex.plmsecurity.util.Logger;
import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.TreeMap;

public class MaskCompilerLog {
	private Logger _trace = null;
	private PrintStream _psOut = new PrintStream(System.out);
	private PrintStream _psLog = null;
	private TreeMap _elements = new TreeMap();
	private TreeMap _errorsByCategory = null;
	private TreeMap _errors = new TreeMap();

	  public MaskCompilerLog() {
	    _errorsByCategory = new TreeMap();
	  }

	public  void setTrace(Logger trace) {
		_trace = trace;
	}

	/**
	 * Opening the file truncates any existing content; an open failure is rethrown as
	 * FileNotFoundException with the file name and reason in the message.
	 */
	public void setLogFile(String file) throws FileNotFoundException {
	    try {
	        _psLog = new PrintStream(new FileOutputStream(file));
	    } catch (IOException err) {
	        String mess = "*** '" + file + "' could not be created - Reason: " + err.getMessage();
	        throw new FileNotFoundException(mess);
	    }
	}

	/**
	 * Can be called more than once; after the first call, print writes to the console only.
	 */
	public void close() {
		if (_psLog == null) {
			return;
		}
		_psLog.close();
		_psLog = null;
	}

	/**
	 * Returns the live map, so changes made by the caller affect later logging and synthesis.
	 */
	public TreeMap getErrorsByCategory() {
      return _errorsByCategory;
    }

	/**
	 * The log file, when set, gets every message whatever its severity; the console gets it only
	 * at severity 0 or when the trace reports that level as traced.
	 */
	public void print(String message, int severity) {
	    if (_psLog != null) {
	      _psLog.println(message);
	    }
	    if ((severity == 0) || ((_trace != null) && _trace.isTracing(severity))) {
	      _psOut.println(message);
	    }
	}

	public void print(String message) {
		print(message, 0);
	}

	public void print(Exception err, int severity) {
	    if (_psLog != null) {
	      err.printStackTrace(_psLog);
	    }
	    if ((severity == 0) || ((_trace != null) && _trace.isTracing(severity))) {
	      err.printStackTrace(_psOut);
	    }
	  }

	/**
	 * A message whose key path is null or empty makes getElement throw, and the empty catch drops
	 * that message without an error.
	 */
	public void log(MaskCompilerLogInfo info) {
	    try {
	      String[] keys = info.getKeys();

	      MaskCompilerLogElement element = getElement(_elements, keys);
	      element.addInfo(info);

	      // Warnings, errors and fatals (levels 2 to 4) also go to the error tree, which has its
	      // own elements and so keeps its own counts.
	      if (info.getSeverity() >= MaskCompilerLogInfo._WARNING) {
	        element = getElement(_errors, keys);
	        element.addInfo(info);

	        String category = info.getCategory();
	        if ((category != null) && (category.length() > 0)) {
	          // The category becomes the root key, so keys {"M1","E2"} with category "C" are filed
	          // under C, then M1, then E2.
	          String[] tmpKeys = new String[keys.length + 1];
	          tmpKeys[0] = category;
	          for (int i = 0; i < keys.length; i++) {
	            tmpKeys[(i + 1)] = keys[i];
	          }
	          element = getElement(_errorsByCategory, tmpKeys);
	          element.addInfo(info);
	        }
	      }
	    } catch (IllegalArgumentException ex) {
	    }
	}

	public void printTitle(String title) {
	    print("###########################################################################", 0);

	    print("### " + title, 0);

	    print("###########################################################################", 0);
	}

	/**
	 * Returns 32 if any fatal was logged, 16 if errors but no fatals, and 0 otherwise; warnings
	 * alone never change the result.
	 */
	public int synthesis() {
	    int ret = 0;

	    // The full history, including info and trace messages, is printed only when trace level 1
	    // is active.
	    if ((_trace != null) && (_trace.isTracing(1))) {
	      printTitle("Complete traces history");

	      Iterator iter = _elements.values().iterator();
	      while (iter.hasNext()) {
	        MaskCompilerLogElement element = (MaskCompilerLogElement)iter.next();
	        printElement(element, false, iter.hasNext(), null);
	      }
	    }

	    int nbErrors = 0;
	    int nbFatals = 0;
	    int nbWarnings = 0;

	    boolean title = false;
	    Iterator iter = _errors.values().iterator();
	    while (iter.hasNext()) {
	      MaskCompilerLogElement element = (MaskCompilerLogElement)iter.next();

	      if (!title) {
	        // The title is printed on the first element even if that element is skipped below.
	        printTitle("Errors and warnings (by Modeler)");

	        title = true;
	      }

	      if ((element.getNbErrors() <= 0) && (element.getNbWarnings() <= 0)) {
	        continue;
	      }

	      printElement(element, false, iter.hasNext(), null);

	      // Root counts already include every descendant, because counters propagate upward, so
	      // summing roots gives the totals without double counting.
	      nbErrors += element.getNbErrors();
	      nbFatals += element.getNbFatals();
	      nbWarnings += element.getNbWarnings();
	    }

	    title = false;
	    iter = _errorsByCategory.values().iterator();
	    while (iter.hasNext()) {
	      MaskCompilerLogElement element = (MaskCompilerLogElement)iter.next();

	      if (!title) {
	        printTitle("Errors and warnings (by Error Category)");

	        title = true;
	      }

	      if ((element.getNbErrors() <= 0) && (element.getNbWarnings() <= 0)) {
	        continue;
	      }

	      printElement(element, true, iter.hasNext(), null);
	    }

	    // A fatal also counts as an error, so 2 errors of which 1 is fatal print "FAILED: 2
	    // ERROR(S) (including 1 FATAL ERROR(S))".
	    StringBuffer title1 = new StringBuffer((nbErrors > 0) ? "FAILED: " + nbErrors + " ERROR(S)" : "SUCCEEDED");

	    if (nbFatals > 0) {
	      title1.append(" (including " + nbFatals + " FATAL ERROR(S))");
	    }
	    if (nbWarnings > 0) {
	      title1.append(" - " + nbWarnings + " WARNING(S)");
	    }

	    printTitle(title1.toString());

	    // 32 when a fatal error occurred, 16 for plain errors, 0 on success
	    ret = (nbFatals > 0) ? 32 : (nbErrors > 0) ? 16 : 0;

	    return ret;
	}

	/**
	 * Walks or builds the path keys[0], keys[1], and so on: the first key is a root in the map,
	 * and each later key is a child found by id or created and linked with setParent.
	 */
	private MaskCompilerLogElement getElement(TreeMap elements, String[] keys)
	      throws IllegalArgumentException
	{
	    MaskCompilerLogElement ret = null;

	    if ((keys != null) && (keys.length > 0)) {
	      String key = keys[0];
	      ret = (MaskCompilerLogElement)elements.get(key);
	      MaskCompilerLogElement element;
	      if (ret == null) {
	        element = new MaskCompilerLogElement(key);
	        elements.put(key, element);
	        ret = element;
	      }

	      for (int i = 1; i < keys.length; i++) {
	        key = keys[i];
	        element = ret.get(key);
	        if (element == null) {
	          element = new MaskCompilerLogElement(key);
	          element.setParent(ret);
	        }
	        ret = element;
	      }
	    }

	    // Reached only when keys is null or empty.
	    if (ret == null) {
	      throw new IllegalArgumentException();
	    }

	    return ret;
	}

	/**
	 * Prints one element and then recurses into its children; a null lastPadding marks a root,
	 * which gets a two-space indent and its error total.
	 */
	private void printElement(MaskCompilerLogElement element, boolean forCategory, boolean hasSibling, String lastPadding)
	    {
	    boolean isRoot = false;
	    if (lastPadding == null) {
	      lastPadding = "  ";
	      isRoot = true;
	    }

	    StringBuffer mess = new StringBuffer(lastPadding);
	    StringBuffer padding = new StringBuffer(lastPadding);

	    // When a later sibling follows, the child indent keeps a vertical bar so the tree line
	    // continues past this subtree.
	    if (hasSibling) {
	      mess.append("+-");
	      padding.append("|   ");
	    }
	    else {
	      mess.append("+-");
	      padding.append("    ");
	    }
	    mess.append(element.getId());

	    if (isRoot && element.getNbErrors() > 0) {
	      mess.append(" (").append(element.getNbErrors()).append(" error");
	      if (element.getNbErrors() > 1) {
	        mess.append("s");
	      }
	      mess.append(")");
	    }

	    print(mess.toString());


	    if (forCategory) {
	      String advice = element.getId() + ".advice";
	      // Looks up the advice text under the key "<category>.advice"; building this info throws
	      // RuntimeException if no message catalog has been set.
	      MaskCompilerLogInfo adviceInfo = new MaskCompilerLogInfo(null, MaskCompilerLogInfo._INFO, advice, null);

	      String msg = null;
	      try {
	        msg = adviceInfo.getMessage();
	      }
	      catch (MissingResourceException ex) {
	      }
	      // A missing advice key leaves msg null, so no advice box is printed.
	      if (msg != null) {
	        String[] adviceLines = PLMUtil.split(msg, "\\n");
	        print(padding.toString() + "+---+------------------------------------------------------------------------------");
	        for (int cpt = 0; cpt < adviceLines.length; cpt++) {
	          String line = adviceLines[cpt];
	          print(padding.toString() + "|   | " + line);
	        }
	        print(padding.toString() + "|   +------------------------------------------------------------------------------");
	      }
	    }


	    int len = element.size();
	    String tab = "       ";
	    int errSize = element.getInfoSize();
	    StringBuffer padding1 = new StringBuffer(padding.toString());
	    // When children exist, message lines get a bar in their indent so they line up under the
	    // continuing branch.
	    if (len > 0) {
	      padding1.append("|   ");
	    }

	    for (int cpt = 0; cpt < errSize; cpt++) {
	      MaskCompilerLogInfo info = element.getInfo(cpt);
	      String level;
	      switch (info.getSeverity()) {
	      case MaskCompilerLogInfo._WARNING:
	        level = "Warning";
	        break;
	      case MaskCompilerLogInfo._ERROR:
	        level = "ERROR  ";
	        break;
	      case MaskCompilerLogInfo._FATAL:
	        level = "FATAL  ";
	        break;
	      // Trace and info get seven blanks, the same width as the other labels, to keep the
	      // columns aligned.
	      default:
	        level = tab;
	      }

	      String msg = info.getValidMessage();
	      msg = getFormattedError(padding1.toString(), level, new Integer(info.getLinkLine()), msg);

	      print(msg);
	    }

	    for (int nb = 1; nb <= len; nb++) {
	      printElement(element.get(nb - 1), false, nb < len, padding.toString());
	    }
	}

	private String getFormattedError(String padding, String severity, Integer lineNumber, String msg)
	{
	    StringBuffer ret = new StringBuffer(padding);
	    int tabLen = 4;

	    for (int i = padding.length(); i < 26; i++) {
	      ret.append(' ');
	    }
	    ret.append('|');
	    ret.append(severity);
	    ret.append('|');
	    String gotoLine = "";
	    // A line of 0 or less, the default when no link was set, leaves the number column blank.
	    if (lineNumber.compareTo(new Integer(0)) > 0) {
	      gotoLine = lineNumber.toString();
	    }
	    for (int i = gotoLine.length(); i < tabLen; i++) {
	      ret.append(' ');
	    }
	    ret.append(gotoLine);
	    ret.append("| ");
	    ret.append(msg);

	    return ret.toString();
	}
}
