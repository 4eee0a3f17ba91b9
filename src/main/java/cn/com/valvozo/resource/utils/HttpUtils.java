/*
 * Sends HTTP requests with Apache HttpClient and reads the reply body as a UTF-8 string. doGet and
 * the POST helpers all end in execute, which opens a new client for each call and closes it
 * together with the response. doPostAsyn runs the same path on a shared thread pool.
 */
package cn.com.valvozo.resource.utils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @Description: HTTP请求工具类
 *    
  */
public class HttpUtils {
	private static Logger logger = LoggerFactory.getLogger(HttpUtils.class);
	/**
	 * A cached pool creates a thread when none is idle and reuses idle ones; every async post
	 * shares it.
	 */
	private static final ExecutorService ASYN_EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * @Title: doGet
	 * @Description: GET请求，返回响应内容
	 * @param url
	 * @return String
	 * @throws IOException
	 */
	public static String doGet(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	/**
	 * @Title: doPostAsyn
	 * @Description: 异步POST，以JSON提交body，不阻塞调用者
	 * @param url
	 * @param body
	 * @param callback 收到响应内容后调用，可为null
	 */
	public static void doPostAsyn(final String url, final String body, final Consumer<String> callback) {
		ASYN_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpPost post = new HttpPost(url);
				post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
				try {
					String result = execute(post);
					// Only an IOException from the request is caught and logged, so the callback
					// runs on the pool thread and only gets a body on success.
					if (callback != null)
						callback.accept(result);
				} catch (IOException e) {
					logger.error("异步请求失败：" + url, e);
				}
			}
		});
	}

	/**
	 * @Title: execute
	 * @Description: 发送请求，返回UTF-8的响应内容
	 */
	public static String execute(HttpUriRequest request) throws IOException {
		// Try-with-resources closes the response and then the client, even when reading the body
		// throws.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}
	}
}
