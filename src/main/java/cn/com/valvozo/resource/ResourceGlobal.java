/*
 * Holds the startup settings read from resource-conf.properties on the classpath in a static
 * Properties cache, filled once by the static initializer. That first load throws if the file is
 * missing or unreadable. After it, a single-thread scheduler rereads the file every 60 seconds and
 * merges its keys into the cache, except res.server. Static getters read the cache by key, and
 * destroy stops the reload thread.
 */
package cn.com.valvozo.resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.Assert;

/**
 * @Description: 启动配置文件读取
 * 
 */
public class ResourceGlobal {
	private static Logger logger = LoggerFactory.getLogger(ResourceGlobal.class);
	/*================================== 属性 =================================*/
	// 是否为资源服务器
	private static final String resServer = "res.server";
	// 资源规则文件路径
	private static final String ruleFilepath = "res.rule.filepath";
	// 基目录
	private static final String baseDir = "res.base.dir";
	// 资源配置规则定时计划重新加载的时间
	private static final String resRuleSchedulerTime = "res.rule.scheduler.time";
	// 资源服务器上传文件的URL
	private static final String serverUploadUrl = "res.server.upload.url";
	// 资源服务器前缀
	private static final String serverBaseUrl = "res.server.base.url";
	// 获取配置文件的URL
	private static final String serverGetRuleUrl = "res.server.getrule.url";
	// 通知配置文件的URL
	private static final String serverSetRuleUrl = "rel.res.server.setrule.url";
	
	private static final String CONF = "classpath:resource-conf.properties";
	private static final Properties CONFIG_CACHE = new Properties();
	/**
	 * Set only after the file has loaded, and before the reload task is scheduled.
	 */
	private static boolean hasInit = false;
	private static ScheduledExecutorService scheduler = null;

	static{
		// Runs on first use of the class. An exception thrown by init surfaces as
		// ExceptionInInitializerError and leaves the class unusable.
		init();
	}
	/**
	 * 加载启动配置文件：resource-conf.properties
	 */
	private synchronized static void init() {
		if(hasInit) return;
		DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
		// 加载配置文件
		Resource resource = resourceLoader.getResource(CONF);
		if (null != resource && resource.exists()) {
			// 解析配置文件
			try {
				Properties properties = PropertiesLoaderUtils.loadProperties(new EncodedResource(resource, "UTF-8"));
				// With isEdit false, every key is copied into the cache, res.server included.
				loadProperties(properties, false);
			} catch (IOException e) {
				logger.error("加载启动配置文件失败：" + CONF, e);
				throw new RuntimeException("加载启动配置文件失败：" + CONF, e);
			}
		} else {
			// 配置文件不存在
			throw new IllegalArgumentException("启动配置文件没有找到：" + CONF);
		}
		logger.info("成功加载系统启动配置文件：" + CONF);
		hasInit = true;
		// The reload first runs 60 seconds after startup and then 60 seconds after each run
		// finishes, because scheduleWithFixedDelay measures the delay from completion.
		scheduler = Executors.newSingleThreadScheduledExecutor(); 
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
				// 加载配置文件
				Resource resource = resourceLoader.getResource(CONF);
				if (null == resource || !resource.exists()) {
					logger.error("启动配置文件没有找到：" + CONF);
				}
				// Unlike init, an IOException while reading is only logged here, and the cache
				// keeps its earlier values.
				try {
					Properties properties = PropertiesLoaderUtils.loadProperties(new EncodedResource(resource, "UTF-8"));
					loadProperties(properties, true);
				} catch (IOException e) {
					logger.error("加载启动配置文件失败：" + CONF, e);
				}
				logger.info("成功加载系统启动配置文件：" + CONF);
			}
		}, 60L, 60L, TimeUnit.SECONDS);
		
	}

	/**
	 * 加载启动配置文件
	 * 
	 * @param properties
	 * @param isEdit
	 *            是否更新
	 */
	private synchronized static void loadProperties(Properties properties, boolean isEdit) {
		Assert.notNull(properties, "properties不能为空！");
		// Keys are only added or replaced, never removed, so a key deleted from the file keeps its
		// last loaded value.
		for (String key : properties.stringPropertyNames()) {
			String newVal = properties.getProperty(key);
			if (isEdit) {
				// On reload res.server is skipped, so isServer keeps the value read at startup.
				if (!key.equals(resServer))
					CONFIG_CACHE.put(key, newVal);
			} else {
				CONFIG_CACHE.put(key, newVal);
			}
		}
	}
	
	/**
	 * 停止定时重新加载配置文件，应用卸载时调用
	 */
	public static void destroy() {
		// Interrupts the reload thread; the cached values stay readable afterwards.
		if (null != scheduler)
			scheduler.shutdownNow();
	}

	/*================================== 加载器 =================================*/
	

	/**
	 * @Title: getResBaseDir
	 * @Description: 获取资源基目录
	 * @param @return
	 * @return String
	 */
	public static String getResBaseDir() {
		return CONFIG_CACHE.getProperty(baseDir);
	}
	
	/**
	 * @Title: isServer
	 * @Description: 是否为资源服务器
	 * @param @return
	 * @return boolean
	 */
	public static boolean isServer() {
		// Only the exact value "1" marks this node as the resource server; a missing key gives
		// false.
		return "1".equals(CONFIG_CACHE.getProperty(resServer));
	}
	
	/**
	 * @Title: getRuleFilepath
	 * @Description: 获取资源规则存在路径
	 * @param @return
	 * @return String
	 */
	public static String getRuleFilepath() {
		return CONFIG_CACHE.getProperty(ruleFilepath);
	}
	
	/**
	 * @Title: getServerUploadUrl
	 * @Description: 获取资源服务器上传资源的路径
	 * @param @return
	 * @return String
	 */
	public static String getServerUploadUrl() {
		return CONFIG_CACHE.getProperty(serverUploadUrl);
	}
	
	/**
	 * @Title: getServerBaseUrl
	 * @Description: 获取资源服务器的URL前缀
	 * @param @return
	 * @return String
	 */
	public static String getServerBaseUrl() {
		return CONFIG_CACHE.getProperty(serverBaseUrl);
	}
	
	/**
	 * @Title: getServerGetRuleUrl
	 * @Description: 获取资源服务器获取资源规则的路径
	 * @param @return
	 * @return String
	 */
	public static String getServerGetRuleUrl() {
		return CONFIG_CACHE.getProperty(serverGetRuleUrl);
	}
	
	/**
	 * @Title: getServerSetRuleUrl
	 * @Description: 获取资源服务器通知配置规则的路径
	 * @param @return
	 * @return List<String>
	 */
	public static List<String> getServerSetRuleUrl() {
		List<String> listUrl = new ArrayList<String>() ;
		Set<String> set = CONFIG_CACHE.stringPropertyNames();
		Iterator<String> it = set.iterator();
		while(it.hasNext()){
			String key = it.next();
			if(key == null)continue;
			// Matches any key that contains "rel.res.server.setrule.url." followed by more text.
			// Keys ending ".1" and ".2" yield two URLs, while the bare key with no suffix is not
			// matched. Empty values are dropped, and the list follows the set's iteration order.
			if(key.indexOf(serverSetRuleUrl+".") > -1)
			{
				String val = CONFIG_CACHE.getProperty(key) ;
				if(val != null && val.length()!=0)listUrl.add(val);
			}
		}
		return listUrl;
	}
	
	/**
	 * @Title: getResRuleSchedulerTime
	 * @Description: 获取定时计划重新加载的时间
	 * @param @return
	 * @return long
	 */
	public static long getResRuleSchedulerTime() {
		// Defaults to 300 when the key is missing or is not a whole number, so "120" gives 120 and
		// "2m" gives 300.
		long t = 300L;
		String schedulerTime = CONFIG_CACHE.getProperty(resRuleSchedulerTime);
		try{
			t = Long.parseLong(schedulerTime);
		}catch(Exception e){}
		return t;
	}
}
