/*
 * Lazily opens the shared "user_data" MMKV store for subclasses; storage stays null if opening
 * throws.
 */
package com.calvinia.muscle.editor;

import com.tencent.mmkv.MMKV;

public class StorageHolder {

	protected static MMKV storage;

	/**
	 * Synchronized so that concurrent first calls open the store only once.
	 */
	protected synchronized static void initStorage() {
		if (storage == null) {
			try {
				storage = MMKV.mmkvWithID("user_data");
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}
}
