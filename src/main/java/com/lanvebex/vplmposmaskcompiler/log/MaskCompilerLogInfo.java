/*
 * Describes one logged message: its key path, severity, catalog category, parameters and an
 * optional file and line link. The message text is resolved through a shared static catalog that
 * must be set before any instance is built. Otherwise each constructor throws after its fields are
 * stored.
 */
package com.lanvebex.vplmposmaskcompiler.log;

import com.lanvebex.vplmposmaskcompiler.model.MaskEntity;
import com.lanvebex.vplmsecurity.util.MsgCatalog;

import java.util.MissingResourceException;

public class MaskCompilerLogInfo extends Throwable {

	/**
	 * Severities rise in order from 0 to 4, so checks such as >= _WARNING or >= _ERROR select a
	 * level and everything above it.
	 */
	public static final int _TRACE = 0;
	  public static final int _INFO = 1;
	  public static final int _WARNING = 2;
	  public static final int _ERROR = 3;
	  public static final int _FATAL = 4;
	  /**
	   * The entries line up with the severity values 0 to 4.
	   */
	  public static final String[] _gSeverities = { "Trace", "Info", "Warning", "Error", "FATAL" };
	  private static MsgCatalog _catalog = null;
	  private String[] _keys;
	  private int _level;
	  private String _msg_category;
	  private String[] _params;
	  private String _link_file;
	  private int _link_line;

	  public static void setMsgCatalog(MsgCatalog catalog)
	  {
	    _catalog = catalog;
	  }

	  public MaskCompilerLogInfo(String[] keys, int level, String msg_category, String[] params)
	  {
	    init(keys, level);
	    this._msg_category = msg_category;
	    this._params = params;

	    if (_catalog == null) {
	      throw new RuntimeException("No catalog was provided using MaskCompilerLogInfo.setMsgCatalog() function");
	    }
	  }

	  public MaskCompilerLogInfo(String[] keys, int level, String msg_category, String[] params, MaskEntity entity)
	  {
	    init(keys, level);
	    this._msg_category = msg_category;
	    this._params = params;

	    // Only errors and fatals mark the entity as in error.
	    if ((entity != null) && (level >= _ERROR)) {
	      entity.setError();
	    }

	    if (_catalog == null)
	      throw new RuntimeException("No catalog was provided using MaskCompilerLogInfo.setMsgCatalog() function");
	  }

	  public String getCategory()
	  {
	    return this._msg_category;
	  }

	  public MaskCompilerLogInfo setLink(String file, int line) {
	    this._link_file = file;
	    this._link_line = line;
	    return this;
	  }

	  public String getLinkFile() {
	    return this._link_file;
	  }

	  public int getLinkLine() {
	    return this._link_line;
	  }

	  /**
	   * Returns null when there is no category; a key missing from the catalog propagates as
	   * MissingResourceException.
	   */
	  @Override
	  public String getMessage()
	    throws MissingResourceException
	  {
	    String ret = null;

	    if (this._msg_category != null) {
	      if (this._params == null)
	        ret = _catalog.getMessage(this._msg_category);
	      else {
	        ret = _catalog.getMessage(this._msg_category, this._params);
	      }

	    }

	    return ret;
	  }

	  /**
	   * Never throws for a missing key: with key "X.Y" and params {"a","b"}, it returns "[reason]
	   * *** Key=X.Y, params={"a","b"}".
	   */
	  public String getValidMessage()
	  {
	    String ret = null;
	    try {
	      ret = getMessage();
	    } catch (MissingResourceException mre) {
	      StringBuffer mess = new StringBuffer("[").append(mre.getMessage()).append("] *** Key=").append(this._msg_category);

	      if (this._params != null && this._params.length > 0) {
	        mess.append(", params={");
	        for (int cpt = 0; cpt < this._params.length; cpt++) {
	          String p = this._params[cpt];
	          if (cpt > 0) {
	            mess.append(",");
	          }
	          mess.append("\"").append(p).append("\"");
	        }
	        mess.append("}");
	      }
	      ret = mess.toString();
	    }
	    return ret;
	  }

	  public int getSeverity() {
	    return this._level;
	  }

	  public String[] getKeys() {
	    return this._keys;
	  }

	  /**
	   * A link line of 0 is later printed as a blank line-number column.
	   */
	  private void init(String[] keys, int level)
	  {
	    this._keys = keys;
	    this._level = level;
	    this._link_file = "";
	    this._link_line = 0;
	  }
}
