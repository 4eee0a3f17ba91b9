/*
 * Streams a stored file as a download. The part of the request URI after the context and servlet
 * path is URL-decoded, resolved against the resource base directory, and refused if it leads
 * outside that directory. When no file exists there, the last name segment is looked up through
 * RuleCacheUtil. A missing file or a read failure answers 404 with a short message.
 */
package cn.com.valvozo.resource;

import cn.com.valvozo.resource.rule.RuleCacheUtil;
import cn.com.valvozo.resource.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * @Description: 文件下载
 *    
  */
public class ResourcesServlet extends HttpServlet {
	
	/**
	 * Filled from the first request and then shared by every later request to this servlet
	 * instance.
	 */
	private String userfilesPath = null;

	/* 
	 * @Title: service
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException 
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		getFile(req, resp);
	}
	
	public void getFile(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		if(null == userfilesPath){
			userfilesPath = req.getContextPath()+req.getServletPath();
		}
		String filepath = req.getRequestURI();
		// With context "/app", servlet path "/res" and URI "/app/res/a/b.png", this leaves
		// "/a/b.png", which is appended to the base directory.
		int index = filepath.indexOf(userfilesPath);
		if(index>-1){
			filepath = filepath.substring(index+userfilesPath.length()); 
		}
		ServletException exception = null;
		try {
			// Decoding happens before the directory check, so the check sees the decoded path.
			filepath = URLDecoder.decode(filepath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
        try {
			String baseDir = ResourceGlobal.getResBaseDir();
			File file = new File(baseDir+filepath);
			if(!isInsideDir(baseDir, file)){
				throw new FileNotFoundException(filepath);
			}
			if(!file.exists()){
				// Only the final name segment is looked up, so a missing "/x/y/abc.png" falls back
				// to whatever path is registered for "abc.png".
				String realPath = RuleCacheUtil.getFilePath(file.getName());
				if(null == realPath){
					throw new FileNotFoundException(filepath);
				}
				file = new File(realPath);
			}
			String suffix = FileUtils.getFileSuffix(file.getName());
			String fileName = req.getParameter("fileName");
			if(null != fileName){
				// A fileName parameter without a suffix takes the stored file's suffix, so
				// "report" for "a.pdf" becomes "report.pdf".
				if(FileUtils.getFileSuffix(fileName).length() == 0 && suffix.length() > 0){
					fileName += ("."+suffix);
				}
			}else 
				fileName = file.getName();
			String userAgent = req.getHeader("User-Agent");
			// IE and Trident browsers get a URL-encoded name. Others get the UTF-8 bytes
			// reinterpreted as ISO-8859-1, so the header carries the raw UTF-8 bytes.
			if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"))){// ie
				fileName = URLEncoder.encode(fileName, "UTF-8");
			} else {
				fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
			}
			resp.setHeader("Content-Disposition", "attachment;fileName="+fileName);
			resp.setHeader("Content-Type", "application/octet-stream");
			FileUtils.copyFile(file, resp.getOutputStream()); 
		} catch (FileNotFoundException e) { 
			exception = new ServletException("请求的文件不存在", e);
		} catch (IOException e) {
			exception = new ServletException("输出文件出错，请联系管理员", e);
		}
		if(exception != null){
			log(exception.getMessage(), exception);
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			resp.getOutputStream().write("请求文件不存在".getBytes("UTF-8"));
			resp.setContentType("text/json; charset=UTF-8");
		}
	}

	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		// Both paths are canonicalised, which resolves ".." and symbolic links. The
		// separator-suffixed prefix keeps a sibling such as "/data/res2" from matching the base
		// "/data/res".
		String base = new File(String.valueOf(baseDir)).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
}
