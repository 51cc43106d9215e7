/*
 * Writes into a file from a given offset so a partial download can be continued; the file is
 * opened read-write, created if absent, and positioned once.
 */
package com.cylalix.hosa.network;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 从指定位置写入临时文件，用于断点续传
 *
 */
public class FileAccess {
	private RandomAccessFile file;

	public FileAccess(String path, long start) throws IOException {
		file = new RandomAccessFile(path, "rw");
		file.seek(start);
	}

	/**
	 * Each call continues where the previous one ended; synchronization keeps concurrent calls
	 * from interleaving within one write.
	 */
	public synchronized int write(byte[] buffer, int offset, int length) throws IOException {
		file.write(buffer, offset, length);
		return length;
	}

	public void close() throws IOException {
		file.close();
	}
}
