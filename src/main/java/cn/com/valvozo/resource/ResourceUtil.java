/*
 * Saves an uploaded multipart file into the configured resource base directory under a generated
 * name made of a timestamp and a random number, and describes it in a ResourceFileBean. Commons
 * FileUpload parses the request and buffers items over 1 MB as temporary files in that same
 * directory. The single file part is copied to its final name, and its buffered data is then
 * deleted. Failures surface as ResourceException.
 */
package cn.com.valvozo.resource;

import cn.com.valvozo.resource.entity.ResourceFileBean;
import cn.com.valvozo.resource.exception.ResourceException;
import cn.com.valvozo.resource.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** 
 * @Description: 资源工具类
 *   
  */
public class ResourceUtil {
	/*================================== 上传文件 ===============================*/
	/**
	 * @Title: uploadFile
	 * @Description: 上传文件，返回上传文件信息
	 * @param @param request：请求域
	 * @return ResourceFileBean
	 * @throws
	 */
	public static ResourceFileBean uploadFile(HttpServletRequest request) {
		String dir = ResourceGlobal.getResBaseDir();
		try {
			if (!ServletFileUpload.isMultipartContent(request)) {
				throw new ResourceException("没有要保存的文件");
			}
			if (!FileUtils.createDirectory(dir)) {
				throw new ResourceException("文件保存失败，请检查");
			}
			// Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setRepository(new File(dir));
			factory.setSizeThreshold(1 * 1024 * 1024);// 1m
			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);
			// Parse the request
			List<FileItem> list = upload.parseRequest(request);
			FileItem fileItem = null;
			// Form fields are ignored, and a second file part aborts with "只能上传一个文件". With no file
			// part at all, fileItem stays null and the getName call below throws, which ends up
			// wrapped as a generic upload failure.
			for (FileItem item : list) {
				if (!item.isFormField()) {
					if(null != fileItem)
						throw new ResourceException("只能上传一个文件");
					fileItem = item;
				}
			}
			// 取得上传文件的文件名称
			String value = fileItem.getName();
			String filename = null; 
			int pointStart = value.lastIndexOf(".");
			String suffixes = "";
			// The suffix keeps its dot and counts only when the dot is not the first character:
			// "photo.tar.gz" gives ".gz", while ".bashrc" and "README" give "".
			if(pointStart>0){
				suffixes = value.substring(pointStart);
			}
			Date d = new Date();
	        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	        String filetime = sdf2.format(d);
	        // The name is the millisecond timestamp text, then a number from 0 to 999, then the
	        // suffix.
	        int randomNo = (int)(Math.random()*1000);
	        filename = filetime+randomNo+suffixes;
	        int m=0;
			// While the name already exists, up to 11 further random numbers are tried. If every
			// one clashes, the last name is used and the copy below overwrites that file.
			while(m<=10 && FileUtils.isFileExists(dir, filename)){  
				randomNo = (int)(Math.random()*1000);
				filename = filetime+randomNo+suffixes;
				m++;
			}
			// 写入文件
			try (OutputStream out = new FileOutputStream(new File(dir, filename));
					InputStream in = fileItem.getInputStream()) {
				int length = 0;
				byte[] buf = new byte[1024];
				while ((length = in.read(buf)) != -1) {
					out.write(buf, 0, length);
				}
			}
			// 删除超过1m时写到磁盘的临时文件
			fileItem.delete();
			ResourceFileBean fileBean = new ResourceFileBean();
			fileBean.setFileId(filename);
			fileBean.setFileName(value);
			fileBean.setSuffix(suffixes);
			fileBean.setSize(fileItem.getSize());
			fileBean.setFilePath(new File(dir, filename).getPath());
			System.out.println("上传文件："+value+"，文件大小："+fileBean.getSize());
			return fileBean;
		} catch (ResourceException e) {
			// ResourceExceptions raised above pass through unchanged; any other exception is
			// wrapped with the message "上传文件失败".
			throw e;
		} catch (Exception e) {
			throw new ResourceException("上传文件失败", e);
		}
	}

	/**
	 * 写入文件
	 * 
	 * @param data
	 * @param ext
	 * @return 文件名字
	 * @throws IOException
	 */
	private static String uploadData(byte[] data, String ext) throws IOException {
		// Returns "" without writing anything when data is empty. Otherwise the name joins the
		// timestamp, 16 random letters or digits, a dot and ext, so ext "png" gives a name ending
		// in ".png".
		String fileName = "";
		String path = ResourceGlobal.getResBaseDir();
		if(!path.endsWith(File.separator))
			path+=File.separator;
		File descDir = new File(path);
		if (!descDir.exists()) {
			descDir.mkdirs();
		}
		if (data.length > 0) {
			// 随机生成len位字符串
			String randomStr = getRandomString(16);
			Date d = new Date();
	        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	        String filetime = sdf2.format(d);
			fileName = filetime + randomStr + "." + ext;
			String filePath = path + fileName;
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				out.write(data);
			}
		}
		return fileName;
	}
	
	/**
	 * 生成随机字符串
	 * @param length
	 * @return
	 */
	private static String getRandomString(int length) { 
	    // Each character is drawn uniformly from these 62 letters and digits.
	    String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";     
	    Random random = new Random();     
	    StringBuffer sb = new StringBuffer();     
	    for (int i = 0; i < length; i++) {     
	        int number = random.nextInt(base.length());     
	        sb.append(base.charAt(number));     
	    }     
	    return sb.toString();     
	 }  
}
