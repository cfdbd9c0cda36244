package com.dallavan.mpi.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read/write lock per key (a collection or core name). Unlocking a lock the thread does not
 * hold throws IllegalMonitorStateException.
 */
public class KeyEntityRWLockManager {

	private final ConcurrentMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

	private ReentrantReadWriteLock get(String key) {
		String k = String.valueOf(key);
		ReentrantReadWriteLock lock = locks.get(k);
		if (lock == null) {
			ReentrantReadWriteLock created = new ReentrantReadWriteLock();
			lock = locks.putIfAbsent(k, created);
			if (lock == null) {
				lock = created;
			}
		}
		return lock;
	}

	/**
	 * Takes the read lock only if no other thread holds the write lock; does not wait.
	 */
	public boolean tryReadLock(String key) {
		return get(key).readLock().tryLock();
	}

	public void readUnlock(String key) {
		get(key).readLock().unlock();
	}

	/**
	 * Waits until the write lock is free.
	 */
	public void writeLock(String key) {
		get(key).writeLock().lock();
	}

	public void writeUnlock(String key) {
		get(key).writeLock().unlock();
	}
}
