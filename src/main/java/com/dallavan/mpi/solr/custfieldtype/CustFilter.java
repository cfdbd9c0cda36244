/*
 * Token filter that keeps every token but strips a leading type prefix from its text, up to and
 * including the first underscore.
 */
package com.dallavan.mpi.solr.custfieldtype;

import java.io.IOException;

import org.apache.lucene.analysis.util.FilteringTokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * 
 * @Description:分析条件生成前的过滤器
 */
public class CustFilter extends FilteringTokenFilter {
	
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);


	public CustFilter(boolean enablePositionIncrements, TokenStream input) {
		super(enablePositionIncrements, input);
	}

	@Override
	protected boolean accept() throws IOException {
		String term = new String(termAtt.buffer(), 0, termAtt.length());
		int i=term.indexOf("_");
		if(i<0){
			return true;
		}
		String typeCode=term.substring(0,i);
		//把标类别去掉 
		termAtt.copyBuffer(termAtt.buffer(), typeCode.length() + 1, termAtt.length() - typeCode.length() - 1);

		return true;
		
	}

}
