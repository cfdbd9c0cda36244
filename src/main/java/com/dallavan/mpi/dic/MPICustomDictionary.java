/*
 * Custom dictionary that calls init() lazily whenever it holds no items, then hands slice and text
 * lookups to the parent class.
 */
package com.dallavan.mpi.dic;

import ctd.dictionary.DictionaryItem;
import ctd.dictionary.support.CustomDictionary;

import java.util.List;

public class MPICustomDictionary extends CustomDictionary {
	private static final long serialVersionUID = 1L;

	@Override
	public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query) {
		// If init() still leaves no items, the next lookup tries again.
		if (getItems().size() == 0) {
			this.init();
		}
		return super.getSlice(parentKey, sliceType, query);
	}

	@Override
	public String getText(String key) {
		if (getItems().size() == 0)
			this.init();
		return super.getText(key);
	}
}
