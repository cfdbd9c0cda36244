/*
 * Holds an index field's name, its query weight per match type (string or pinyin) and a delay
 * flag. getWeight gives 1 for an unset type, so MPIRequest checks hasPinyinWeight and
 * hasStringWeight to tell set weights from that default.
 */
package com.dallavan.mpi.solr;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 索引Field，用于查询权重设置
 */
public class Field  {
	public static enum Type {string,pinyin}

	private String name;
	
	private Map<Type,Float> types=new HashMap<Type,Float>();
	
	private boolean delay=false;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addType(Type type,float weight){
		this.types.put(type, weight);
	}
	
	public float getWeight(Type type){
		return types.containsKey(type)?types.get(type):1;
	}
	
	public boolean hasPinyinWeight(){
		return types.containsKey(Type.pinyin);
	}
	
	public boolean hasStringWeight(){
		return types.containsKey(Type.string);
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	public boolean isDelay() {
		return delay;
	}

	
	
	
}
