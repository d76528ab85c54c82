/*
 * Pairs a file with its modification time and size; sorting orders entries oldest first by
 * modification time.
 */
package com.norvelin.skysafari;

import java.io.File;

class FileData implements Comparable<FileData> {
	File file;
	long fileModificationTime;
	long fileSize;
	
	public FileData(){}

	public int compareTo(FileData other) {
		return (this.fileModificationTime>other.fileModificationTime ? +1
							:  (this.fileModificationTime==other.fileModificationTime ? 0 : -1));
	}
}
