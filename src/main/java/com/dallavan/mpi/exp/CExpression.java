/*
 * Renders a list-form expression as text by joining its operands with the inherited symbol; run
 * does no evaluation and returns null.
 */
package com.dallavan.mpi.exp;

import ctd.util.context.Context;
import ctd.util.exp.ExpException;
import ctd.util.exp.Expression;

import java.util.List;

public class CExpression extends Expression {

    @SuppressWarnings({  "rawtypes" })
	public Object run(List lsExp, Context ctx) throws ExpException {
    	return null;
    }
    
    @SuppressWarnings({"rawtypes" })
    public String toString(List<?> jsonExp) throws ExpException {
        // Element 0 is skipped; operands from index 1 on are rendered by CExpRunner, so [op, a, b]
        // gives "a symbol b".
        List ja = (List)jsonExp.get(1);
        String s = CExpRunner.toString(ja);
        StringBuffer sb = new StringBuffer(s);
        for(int i=2;i<jsonExp.size();i++){
            ja = (List)jsonExp.get(i);
            s = CExpRunner.toString(ja);
            sb.append(" "+symbol+" "+s);
        }
        return sb.toString();
    }
    
}
