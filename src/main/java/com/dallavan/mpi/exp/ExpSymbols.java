/*
 * Holds string constants for operators, boolean literals and type markers. Several values
 * coincide: LIKE and EQ are both a colon, and SUM and CONCAT are both a plus, so a lookup by value
 * cannot tell them apart.
 */
package com.dallavan.mpi.exp;

/**
 * 
 * @description EXP未注册的符号.
 *
 */
public abstract class ExpSymbols {
	public final static String FALSE = "false";
	public final static String TRUE = "true";
	
	public final static String AND = "AND";
	public final static String OR = "OR";
	
	public final static String SUM = "+";
	public final static String DEC = "-";
	public final static String DIV = "/";
	public final static String MUL = "*";
	public final static String LIKE = ":";
	public final static String IN = "in";
	public final static String NUMBER = "d";//d(99)
	public final static String STRING = "s";//s("ab") 
	public final static String DEFAULT_TYPE=NUMBER;
	public final static String REF = "$";
	
	public final static String GT = ">";
	public final static String GE = ">=";
	public final static String LT = "<";
	public final static String LE = "<=";
	public final static String EQ = ":";
	public final static String NE = "!=";
	public final static String NESQL = "<>";
	
	public final static String CONCAT = "+";
}
