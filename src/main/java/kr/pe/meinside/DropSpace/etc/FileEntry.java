/*
 * Holds the name, path, kind and display size of one file or directory, built from either a
 * Dropbox API entry or a local java.io.File.
 */
package kr.pe.meinside.DropSpace.etc;

import com.dropbox.client2.DropboxAPI;

import java.io.File;

public class FileEntry {
	
	public static enum FileType{
		Directory, 
		File
	};
	
	private String filename = null;
	private String filepath = null;
	private FileType type = null;
	private String size;

	public FileEntry(DropboxAPI.Entry entry){
		filename = entry.fileName();
		filepath = entry.path;
		type = entry.isDir ? FileType.Directory: FileType.File;
		// The Dropbox entry already carries its size as text, so it is kept unchanged rather than
		// passed through getSizeString.
		size = entry.size;
	}

	public FileEntry(File file){
		filename = file.getName();
		filepath =  file.getAbsolutePath();
		if(file.isDirectory())
			type = FileType.Directory;
		else
			type = FileType.File;
		size = getSizeString(file.length());
	}
	
	public String getFilename() {
		return filename;
	}
	
	public String getFilepath() {
		return filepath;
	}
	
	public FileType getType() {
		return type;
	}
	
	public String getSize() {
		return size;
	}

	/**
	 * Each unit applies only when size is strictly above its threshold, so exactly 1024 stays
	 * "1024 bytes", while 1536 gives 1536/1024 = "1.5 KB"; String.format uses the default locale,
	 * so the decimal separator can vary.
	 */
	public static String getSizeString(long size){
		return 
				(size > 1073741824)? String.format("%.1f GB", (double)size/(double)(1024*1024*1024)) :
				(size > 1048576)? String.format("%.1f MB", (double)size/(double)(1024*1024)) :
				(size > 1024)? String.format("%.1f KB", (double)size/(double)(1024)) :
					String.format("%d bytes", size);
	}	
}
