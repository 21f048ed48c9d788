/*
 * Counters and flags kept in the "user_data" store; each method opens storage first and returns a
 * fixed fallback when storage is null.
 */
package com.calvinia.muscle.editor;

public class UserStats extends StorageHolder {

	/**
	 * @return 保存的作品数
	 */
	public static int incrementSaveWorkTime() {
		initStorage();

		if (storage != null) {
			// Starts from 0, so the first call stores 1 and returns 1.
			int time = storage.decodeInt("save_work_time", 0);
			++time;
			storage.encode("save_work_time", time);
			return time;
		}
		return 1;
	}

	/**
	 * 是否同意个性化广告，默认true。
	 * @return true同意，false反对
	 */
	public static boolean isIndividuationAgreed() {
		initStorage();

		if (storage != null) {
			return storage.decodeBool("agree_individuation", true);
		}
		// Without storage this returns false, while the stored default is true.
		return false;
	}

	/**
	 * @return 是否已进行过rate us
	 */
	public static boolean isRateUsDone() {
		initStorage();

		if (storage != null) {
			return storage.decodeBool("user_rate_us", false);
		}
		return false;
	}

	/**
	 * @return 用户保存的成片数
	 */
	public static int incrementUserSaveTime() {
		initStorage();

		if (storage != null) {
			// Returns the count before the increment: the first call reads the default 1, stores 2
			// and returns 1; a value of Integer.MAX_VALUE restarts at 1 so that time + 1 cannot
			// overflow.
			int time = storage.decodeInt("user_save_time", 1);
			if (time == Integer.MAX_VALUE) time = 1;
			storage.putInt("user_save_time", time + 1);
			return time;
		}
		return 1;
	}

	public static void markUserRated() {
		initStorage();

		if (storage != null) {
			storage.putBoolean("user_rate_us", true);
		}
	}
}
