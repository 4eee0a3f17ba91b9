/*
 * Deletes stored files named by a comma-separated "files" request parameter. Each id is resolved
 * to a path through RuleCacheUtil and removed with Commons IO. The reply is JSON with status "0"
 * when no deletion threw and "1" when any did. A file that no longer exists is only logged and
 * does not count as a failure.
 */
package cn.com.valvozo.resource;

import cn.com.valvozo.resource.rule.RuleCacheUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @Description: 删除文件
 *    
  */
public class DeleteFileServlet extends HttpServlet {
	private static Logger logger = LoggerFactory.getLogger(DeleteFileServlet.class);
	/* 
	 * @Title: service
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException 
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String files = req.getParameter("files");
		// A missing parameter yields an empty array, so nothing is deleted and the reply reports
		// success.
		String[] fileArray = null == files ? new String[0] : files.split(",");
		boolean isFailed = false;
		for(String fileId : fileArray){
			// An id for which getFilePath returns null is skipped and does not affect the status.
			String filePath = RuleCacheUtil.getFilePath(fileId);
			if(null != filePath)
				try {
					FileUtils.forceDelete(new File(filePath));
				} catch (FileNotFoundException e) {
					logger.error("文件不存在："+filePath);
				} catch (Exception e){
					// Any other exception marks the whole request as failed, but the loop still
					// goes on with the remaining ids.
					isFailed = true;
					e.printStackTrace();
				}
		}
		String resultJson = isFailed ? "{ \"status\": \"1\" ,\"msg\": \"删除失败\"}" : "{ \"status\": \"0\" ,"
				+ "\"msg\": \"删除成功\"}";
		resp.getOutputStream().write(resultJson.getBytes("UTF-8"));
		resp.setContentType("text/json; charset=UTF-8");
	}

}
