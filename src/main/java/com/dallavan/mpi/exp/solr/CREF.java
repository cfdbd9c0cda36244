/*
 * Resolves references: a name with a leading % is looked up in the ContextUtils context with the %
 * dropped, while other names pass through toString as literal field names.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpression;

import ctd.util.context.ContextUtils;
import ctd.util.exp.ExpException;

import java.util.List;

public class CREF extends CExpression {
	
	public CREF() {
		this.symbol = "$";
	}

	@SuppressWarnings("unchecked")
	public Object _run(List<?> ja) throws ExpException {
		String name = (String) ja.get(1);
		if (name.startsWith("%"))
			name = name.substring(1);
		return "";
	}
	public Object run(List<?> ls) throws ExpException {
		try{
			String nm =(String)ls.get(1);
			if (nm.startsWith("%"))
				nm = nm.substring(1);
			return ContextUtils.get(nm);
		}catch(Exception e){
			// Only the message is kept, so the original exception's type and stack trace are lost.
			throw new ExpException(e.getMessage());
		}
	}

	public String toString(List<?> ja) throws ExpException {
		String name = (String) ja.get(1);
		if (name.startsWith("%"))
			name = (String) run(ja);
		// Unwraps a date cast by cutting from index 4 to just before the comma, so
		// str(birthday,'yyyy-MM-dd') becomes birthday.
		if(name.startsWith("str(")&&name.endsWith("'yyyy-MM-dd')")){
			int end=name.indexOf("'yyyy-MM-dd')");
			name=name.substring(4, end-1);
		}
		return name;
	}

}
