package cn.com.valvozo.resource.utils;

import java.io.File;

/** 
 * @Description: 文件工具类，复制、读写、移动沿用commons-io的FileUtils
 *    
  */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * @Title: createDirectory
	 * @Description: 创建目录
	 * @param dir
	 * @return boolean 目录存在时为true
	 */
	public static boolean createDirectory(String dir) {
		File file = new File(dir);
		// mkdirs() returns false for a directory that already exists, so isDirectory() counts that
		// as success; false if a plain file holds the name.
		return file.mkdirs() || file.isDirectory();
	}

	/**
	 * @Title: isFileExists
	 * @Description: 目录下是否已有该文件
	 * @param dir
	 * @param fileName
	 * @return boolean
	 */
	public static boolean isFileExists(String dir, String fileName) {
		return new File(dir, fileName).exists();
	}

	/**
	 * @Title: getFileSuffix
	 * @Description: 获取文件后缀，不含点，没有后缀时为""
	 * @param fileName
	 * @return String
	 */
	public static String getFileSuffix(String fileName) {
		int index = fileName.lastIndexOf(".");
		// "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "a." gives "".
		return index < 0 ? "" : fileName.substring(index + 1);
	}
}
