/*
 * Test helpers that deploy the app in embedded Jetty. start serves src/main/webapp with a given
 * conf directory on the classpath, url builds addresses from the port actually bound, writeConf
 * writes that conf, and waitFor polls a condition.
 */
package cn.com.valvozo.resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** 
 * @Description: 测试用：在内嵌Jetty中按web.xml启动本应用；每个实例有自己的类加载器，
 * 从confDir读取自己的resource-conf.properties，像独立部署的一台服务器
 *    
  */
public class WebAppRunner {

	public static Server start(File confDir) throws Exception {
		// Port 0 lets the OS choose a free port; url reads it back from the first connector.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Putting confDir on this context's classpath lets the app load this server's own
		// resource-conf.properties.
		app.setExtraClasspath(confDir.getPath() + ";target/classes");
		server.setHandler(app);
		server.start();
		return server;
	}

	public static String url(Server server, String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	/**
	 * 写入confDir/resource-conf.properties，参数为 键, 值, 键, 值...
	 */
	public static void writeConf(File confDir, String... keyValues) throws IOException {
		Properties conf = new Properties();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException at the
		// last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			conf.setProperty(keyValues[i], keyValues[i + 1]);
		}
		confDir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(confDir, "resource-conf.properties"))) {
			conf.store(out, null);
		}
	}

	public static void waitFor(String what, long seconds, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		// The check always runs at least once and is retried every 200 ms until it returns true.
		// Past the deadline it throws an AssertionError naming what; exceptions thrown by the
		// check propagate.
		while (!check.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("超时未满足：" + what);
			Thread.sleep(200);
		}
	}
}
