/*
 * Carries what is known about one uploaded file: the generated name it is stored under, the name
 * it was uploaded with, its dotted suffix, its size in bytes and the path it was saved to.
 */
package cn.com.valvozo.resource.entity;

/** 
 * @Description: 上传文件信息
 *    
  */
public class ResourceFileBean {
	// 保存后的文件名
	private String fileId;
	// 上传时的原文件名
	private String fileName;
	// 后缀，含点，如 .jpg
	private String suffix;
	private long size;
	private String filePath;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
