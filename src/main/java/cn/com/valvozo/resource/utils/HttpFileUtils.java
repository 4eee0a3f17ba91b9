/*
 * Sends one local file as a multipart POST and returns the response body as text, leaving the
 * sending itself to HttpUtils.execute.
 */
package cn.com.valvozo.resource.utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** 
 * @Description: HTTP文件上传工具类
 *    
  */
public class HttpFileUtils {

	/**
	 * @Title: uploadFile
	 * @Description: 以multipart上传一个文件，返回响应内容
	 * @param url
	 * @param params 随文件提交的表单字段，可为null
	 * @param filePath
	 * @return String
	 * @throws IOException
	 */
	public static String uploadFile(String url, Map<String, String> params, String filePath) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Each extra field goes as a UTF-8 plain-text part, so non-ASCII values arrive
				// intact; a null map adds none.
				builder.addTextBody(param.getKey(), param.getValue(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
			}
		}
		// The file part is always named "file" and comes after any form fields.
		builder.addBinaryBody("file", new File(filePath));
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return HttpUtils.execute(post);
	}
}
