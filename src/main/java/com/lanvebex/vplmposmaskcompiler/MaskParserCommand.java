package com.lanvebex.vplmposmaskcompiler;

import java.lang.reflect.Method;

/**
 * A command list entry. Associates a command with an argument bitmask and the
 * method that processes it.
 */
public class MaskParserCommand {
	/**
	 * Command name.
	 */
	private String _name;
	/**
	 * Arguments mask.
	 */
	private int _bitmask;
	/**
	 * The method to invoke.
	 */
	private Method _meth;

	/**
	 * Sole constructor.
	 * 
	 * @param name	the command name
	 * @param bitmask	the arguments mask.
	 * @param method	the method to invoke.
	 */
	public MaskParserCommand(String name, int bitmask, Method method) {
		// Fields are private and have no setters, so the name, bitmask and method given here never
		// change afterwards. Null arguments are stored unchanged.
		_name = name;
		_bitmask = bitmask;
		_meth = method;
	}

	/**
	 * Get the command name.
	 * 
	 * @return the command name.
	 */
	public String getName() {
		return _name ;
	}

	/**
	 * Get the arguments mask.
	 * 
	 * @return the arguments mask.
	 */
	public int getBitmask() {
		return _bitmask ;
	}

	/**
	 * Get the method to invoke.
	 * 
	 * @return the method to invoke.
	 */
	public Method getMethod() {
		return _meth ;
	}

}
