/*
 * Forms a tree node that holds logged messages under one id and keeps counts of them by severity.
 * Children are attached only through setParent, and each counter step also updates every ancestor,
 * so a root's counts cover its whole subtree.
 */
package com.lanvebex.vplmposmaskcompiler.log;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;

public class MaskCompilerLogElement {
	  private String _id;
	  private Vector _elements;
	  private Vector _infos;
	  private MaskCompilerLogElement _parent;
	  private Object _data;
	  protected int _nbTasks;
	  protected int _nbWarnings;
	  protected int _nbErrors;
	  protected int _nbFatals;

	  public MaskCompilerLogElement(String id) {
	    this._id = id;

	    this._parent = null;

	    this._nbTasks = 0;
	    this._nbWarnings = 0;
	    this._nbErrors = 0;
	    this._nbFatals = 0;

	    this._elements = new Vector();
	    this._infos = new Vector();

	    this._data = null;
	  }

	  /**
	   * Linking to a parent also appends this node to the parent's child list, so it should be
	   * called once per node.
	   */
	  public void setParent(MaskCompilerLogElement element) {
	    this._parent = element;
	    if (this._parent != null)
	      this._parent.addElement(this);
	  }

	  public String getId()
	  {
	    return this._id;
	  }

	  public MaskCompilerLogElement getParent() {
	    return this._parent;
	  }

	  public Object getData() {
	    return this._data;
	  }

	  public void setData(Object data) {
	    this._data = data;
	  }

	  private void addElement(MaskCompilerLogElement element) {
	    this._elements.add(element);
	  }

	  public int size() {
	    return this._elements.size();
	  }

	  public MaskCompilerLogElement get(int index) {
	    return (MaskCompilerLogElement)this._elements.get(index);
	  }

	  /**
	   * A linear search that returns the first child with this id, or null if none is found.
	   */
	  public MaskCompilerLogElement get(String id) {
	    MaskCompilerLogElement ret = null;
	    if (id == null) {
	      return null;
	    }
	    Iterator iter = this._elements.iterator();
	    while (iter.hasNext()) {
	      MaskCompilerLogElement element = (MaskCompilerLogElement)iter.next();
	      if (!element.getId().equals(id)) {
	        continue;
	      }
	      ret = element;
	      break;
	    }

	    return ret;
	  }

	  /**
	   * Every added message bumps the task count; warnings, errors and fatals also bump their own
	   * counts. For example, a fatal added to a grandchild raises the task, error and fatal counts
	   * on the grandchild, its parent and the root.
	   */
	  public void addInfo(MaskCompilerLogInfo info) {
	    this._infos.add(info);

	    int level = info.getSeverity();
	    if (level == MaskCompilerLogInfo._WARNING)
	      oneMoreWarning();
	    else if (level == MaskCompilerLogInfo._ERROR)
	      oneMoreError(false);
	    else if (level == MaskCompilerLogInfo._FATAL)
	      oneMoreError(true);
	    else
	      oneMoreTask();
	  }

	  public int getInfoSize()
	  {
	    return this._infos.size();
	  }

	  public MaskCompilerLogInfo getInfo(int index) {
	    return (MaskCompilerLogInfo)this._infos.get(index);
	  }

	  public int getNbTasks() {
	    return this._nbTasks;
	  }

	  public int getNbErrors() {
	    return this._nbErrors;
	  }

	  public int getNbFatals() {
	    return this._nbFatals;
	  }

	  public int getNbWarnings() {
	    return this._nbWarnings;
	  }

	  public void print(PrintStream ps)
	  {
	  }

	  private int oneMoreTask() {
	    if (this._parent != null) {
	      this._parent.oneMoreTask();
	    }
	    this._nbTasks += 1;
	    return this._nbTasks;
	  }

	  private int oneMoreWarning() {
	    if (this._parent != null) {
	      this._parent.oneMoreWarning();
	    }
	    this._nbTasks += 1;
	    this._nbWarnings += 1;
	    return this._nbWarnings;
	  }

	  /**
	   * A fatal counts as both a fatal and an error, so the error count always includes the
	   * fatals.
	   */
	  private int oneMoreError(boolean fatal) {
	    if (this._parent != null) {
	      this._parent.oneMoreError(fatal);
	    }
	    this._nbTasks += 1;
	    if (fatal) {
	      this._nbFatals += 1;
	    }
	    this._nbErrors += 1;
	    return this._nbErrors;
	  }
}
