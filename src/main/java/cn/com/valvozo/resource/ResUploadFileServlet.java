/*
 * Handles a POST file upload. ResourceUtil.uploadFile first saves the single multipart file under
 * the resource base directory, and the flow then branches on ResourceGlobal.isServer. A non-server
 * node forwards the saved file to the configured resource server, removes its local copy and
 * reports the name the server assigned. A server node writes a "_SMALL" compressed copy of image
 * files when isCompress is "1". Replies are JSON: status "0" with the stored file name, or status
 * "1" with a message.
 */
package cn.com.valvozo.resource;

import cn.com.valvozo.resource.entity.ResourceFileBean;
import cn.com.valvozo.resource.exception.ResourceException;
import cn.com.valvozo.resource.utils.HttpFileUtils;
import cn.com.valvozo.resource.utils.ImgCompress;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * @Description: 服务器上传文件服务
 *    
  */
public class ResUploadFileServlet extends HttpServlet {
	/**
	 * @Title: isValid
	 * @Description: 判断上传条件是否满足
	 * @param @return
	 * @return boolean
	 * @throws
	 */
	protected boolean isValid(HttpServletRequest request) {
		return true;
	}
	
	/**
	 * @throws Exception 
	 * @Title: up2ResourceServer
	 * @Description: 非服务器上传文件到资源服务器
	 * @param @param fileBean
	 * @param @param request
	 * @param @return
	 * @return String
	 * @throws
	 */
	protected String up2ResourceServer(ResourceFileBean fileBean, HttpServletRequest request) throws Exception {
		// The caller's query string is passed on unchanged, so parameters such as isCompress also
		// reach the resource server.
		String url = ResourceGlobal.getServerUploadUrl()+"?"+request.getQueryString();
		String rstJson = HttpFileUtils.uploadFile(url, null, fileBean.getFilePath());
		JSONObject rstO = JSONObject.parseObject(rstJson);
		// The server's reply must parse as JSON with status "0". Any other status becomes a
		// ResourceException carrying the server's msg, which doPost then reports as the failure
		// message.
		if("0".equals(rstO.getString("status")))
			return rstO.getString("filename");
		throw new ResourceException(rstO.getString("msg"));
	}
	
	/**
	 * @Title: upSucess
	 * @Description: 上传成功
	 * @param @param fileBean
	 * @param @param response
	 * @return void
	 * @throws
	 */
	protected void upSucess(ResourceFileBean fileBean, HttpServletRequest req, HttpServletResponse response) {
		try {
			response.setContentType("text/json; charset=UTF-8");
			String filename = fileBean.getFileId();
			// The reply carries the generated or server-assigned file id as "filename", not the
			// client's original file name.
			String resultJson ="{ \"status\": \"0\" ,\"msg\": \"上传成功\",\"filename\": \""+filename+"\"}";
			response.getOutputStream().write(resultJson.getBytes("UTF-8")); 
        } catch (Exception e) {
        }
	}

	/**
	 * @Title: upFailure
	 * @Description: 上传失败
	 * @param @param msg
	 * @param @param response
	 * @return void
	 * @throws
	 */
	protected void upFailure(String msg, HttpServletResponse response) {
		try { 
			response.setContentType("text/json; charset=UTF-8");
            String resultJson = "{ \"status\": \"1\" ,"
            		+ "\"msg\": \""+msg+"\"}";
            response.getOutputStream().write(resultJson.getBytes("UTF-8")); 
        } catch (Exception e) {
        }
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String msg = null;
		request.setCharacterEncoding("utf-8");
		response.setContentType("text/json; charset=UTF-8");
		Exception exception = null;
		ResourceFileBean fileBean = null;
		try { 
			isValid(request);
			fileBean = ResourceUtil.uploadFile(request);
			String filename = fileBean.getFileId();
			if(!ResourceGlobal.isServer()){
				// On a non-server node the name assigned by the resource server replaces the local
				// id. A failed delete of the local copy is ignored and does not change the reply.
				filename = up2ResourceServer(fileBean, request);
				try{
					new File(fileBean.getFilePath()).delete();
				}catch(Exception e){}
				fileBean.setFileId(filename);
				upSucess(fileBean, request, response);
				// Returning here skips the final upSucess call, so only one success body is
				// written.
				return;
			}
			String isCompress = request.getParameter("isCompress"); 
			// Compression runs only when isCompress is exactly "1". Any other value, or none,
			// replies at once with the saved id.
			if(null == isCompress || !isCompress.equals("1")){ 
				upSucess(fileBean, request, response);
				return;
			}
			String suffixes = fileBean.getSuffix();
			String path = ResourceGlobal.getResBaseDir();
			if(!path.endsWith(File.separator))
				path+=File.separator;
			if(".jpg".equals(suffixes) || ".png".equals(suffixes) || ".img".equals(suffixes) || ".bmp".equals(suffixes) || ".jpeg".equals(suffixes)){
		        // The thumbnail name inserts "_SMALL" before the suffix, so "abc123.png" becomes
		        // "abc123_SMALL.png" in the same base directory. The suffix match is
		        // case-sensitive, so ".JPG" files are not compressed.
		        String smallFileName = filename.substring(0,filename.indexOf(suffixes))+"_SMALL"+suffixes;
		        ImgCompress ic = new ImgCompress();
		        ic.imgCompress(new File(path, filename), new File(path, smallFileName));
			}
		} catch (ResourceException e) {
			exception = e;
			msg = e.getMessage();
		} catch (Exception e) {
			exception = e;
			msg = "上传失败";
			e.printStackTrace();
		}
		// Reached after the compression branch or after a caught exception. upFailure is used
		// whenever an exception was recorded, with the ResourceException's own message or the
		// generic "上传失败".
		if(exception == null)
			upSucess(fileBean, request, response);
		else
			upFailure(msg, response);
	}
}
