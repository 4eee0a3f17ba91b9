/*
 * Runs one resource server and one client app in Jetty, plus a JDK HTTP server that records rule
 * pushes. The tests drive upload, download, delete and rule handling over HTTP. All three are
 * started once per class and share the files under target/jobs-test, so tests see each other's
 * uploads and rule changes. The receiver must listen before the server's conf is written, and the
 * server before the client's, because each conf embeds the other side's port.
 */
package cn.com.valvozo.resource;

import static cn.com.valvozo.resource.WebAppRunner.url;
import static cn.com.valvozo.resource.WebAppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.valvozo.resource.utils.HttpFileUtils;
import cn.com.valvozo.resource.utils.HttpUtils;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 
 * @Description: 一台资源服务器和一台客户端，各按web.xml在Jetty中启动，经HTTP完成各项功能
 *    
  */
public class JobsTest {
	/**
	 * Two rules, the second with two children. Both the startup push and the client's fetch are
	 * expected to return exactly this text.
	 */
	private static final String RULES = "[\"2011-2012\",{\"2015-2016\":[\"2015\",\"2016\"]}]";
	private static final File DIR = new File("target/jobs-test").getAbsoluteFile();
	private static final File RULE_FILE = new File(DIR, "rules.json");
	private static final File SERVER_BASE = new File(DIR, "server-data");
	private static final File CLIENT_BASE = new File(DIR, "client-data");
	/**
	 * The receiver's handler thread writes to this list while test threads read it, hence
	 * copy-on-write; it keeps every pushed body.
	 */
	private static final List<String> PUSHED = new CopyOnWriteArrayList<String>();
	private static HttpServer receiver;
	private static Server server;
	private static Server client;

	@BeforeClass
	public static void start() throws Exception {
		FileUtils.deleteDirectory(DIR);
		FileUtils.write(RULE_FILE, RULES, StandardCharsets.UTF_8);
		// A file already sitting under the 2011-2012 rule folder, used by the download test.
		FileUtils.write(new File(SERVER_BASE, "2011-2012/201105010000000001.txt"), "2011年的文件", StandardCharsets.UTF_8);
		// Lies one level above SERVER_BASE, so a download that escapes the base dir would expose
		// it.
		FileUtils.write(new File(DIR, "secret.txt"), "机密内容", StandardCharsets.UTF_8);
		// 接收规则推送的另一台服务器
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/setRule", exchange -> {
			PUSHED.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		File serverConf = new File(DIR, "server-conf");
		// Role 1 makes this app the resource server, which pushes its rules to the receiver
		// through rel.res.server.setrule.url.1.
		WebAppRunner.writeConf(serverConf, "res.server", "1", "res.rule.filepath", RULE_FILE.getPath(),
				"res.base.dir", SERVER_BASE.getPath() + File.separator, "res.rule.scheduler.time", "2",
				"rel.res.server.setrule.url.1", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/setRule");
		server = WebAppRunner.start(serverConf);
		File clientConf = new File(DIR, "client-conf");
		// Role 0 makes this app a client that forwards uploads to the server and takes its rules
		// from the server's /getRule.
		WebAppRunner.writeConf(clientConf, "res.server", "0", "res.base.dir", CLIENT_BASE.getPath() + File.separator,
				"res.server.upload.url", url(server, "/upload"), "res.server.getrule.url", url(server, "/getRule"));
		client = WebAppRunner.start(clientConf);
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		server.stop();
		receiver.stop(0);
	}

	/**
	 * Posts the file to /upload on the given app, with query appended to the path and no form
	 * fields, and parses the JSON reply.
	 */
	private static JSONObject upload(Server to, String query, File file) throws Exception {
		return JSONObject.parseObject(HttpFileUtils.uploadFile(url(to, "/upload" + query), null, file.getPath()));
	}

	/**
	 * Writes content as UTF-8 to a file directly under DIR and returns it for uploading.
	 */
	private static File scratch(String name, String content) throws Exception {
		File file = new File(DIR, name);
		FileUtils.write(file, content, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void serverStartParsesRulesAndPushesThem() throws Exception {
		// The server pushes at startup, and the list keeps this body even after a later reload
		// pushes other rules.
		waitFor("规则推送", 10, () -> PUSHED.contains(RULES));
	}

	@Test
	public void serverWithBrokenRuleFileDoesNotStart() throws Exception {
		File conf = new File(DIR, "broken-conf");
		WebAppRunner.writeConf(conf, "res.server", "1", "res.rule.filepath", scratch("broken.json", "[\"2011-2012\",").getPath());
		Server broken = WebAppRunner.start(conf);
		try {
			// Jetty's start does not throw for the truncated rule JSON; the failure shows only as
			// an unavailable context.
			assertFalse(((WebAppContext) broken.getHandler()).isAvailable());
		} finally {
			broken.stop();
		}
	}

	@Test
	public void getRuleAnswersCachedRules() throws Exception {
		// Compared with the file's current text rather than RULES, because
		// changedRuleFileIsReloadedAndPushed rewrites the file on this same server.
		assertEquals(FileUtils.readFileToString(RULE_FILE, StandardCharsets.UTF_8), HttpUtils.doGet(url(server, "/getRule")));
	}

	@Test
	public void clientStartFetchesRulesFromServer() throws Exception {
		assertEquals(RULES, HttpUtils.doGet(url(client, "/getRule")));
	}

	@Test
	public void uploadSavesOneFileUnderGeneratedName() throws Exception {
		JSONObject rst = upload(server, "", scratch("a.txt", "hello"));
		assertEquals("0", rst.getString("status"));
		String name = rst.getString("filename");
		// The generated name is 17 to 20 digits plus the original suffix. With no rule covering
		// the current month, the file is saved directly in the base dir.
		assertTrue(name, name.matches("\\d{17,20}\\.txt"));
		assertEquals("hello", FileUtils.readFileToString(new File(SERVER_BASE, name), StandardCharsets.UTF_8));
		// 超过1m的上传先写到磁盘临时文件，保存后不留下
		upload(server, "", scratch("big.txt", new String(new char[2 * 1024 * 1024]).replace('\0', 'x')));
		assertEquals(0, SERVER_BASE.list((d, n) -> n.endsWith(".tmp")).length);

		// A non-multipart body carries no file and must be refused with status 1.
		HttpPost notMultipart = new HttpPost(url(server, "/upload"));
		notMultipart.setEntity(new StringEntity("x"));
		JSONObject none = JSONObject.parseObject(HttpUtils.execute(notMultipart));
		assertEquals("1", none.getString("status"));
		assertEquals("没有要保存的文件", none.getString("msg"));

		// Two file parts in one request are refused as well.
		HttpPost twoFiles = new HttpPost(url(server, "/upload"));
		twoFiles.setEntity(MultipartEntityBuilder.create().addBinaryBody("f1", "1".getBytes(), ContentType.DEFAULT_BINARY, "1.txt")
				.addBinaryBody("f2", "2".getBytes(), ContentType.DEFAULT_BINARY, "2.txt").build());
		JSONObject two = JSONObject.parseObject(HttpUtils.execute(twoFiles));
		assertEquals("1", two.getString("status"));
		assertEquals("只能上传一个文件", two.getString("msg"));
	}

	@Test
	public void uploadWithIsCompressWritesSmallerCopy() throws Exception {
		File png = new File(DIR, "big.png");
		BufferedImage img = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		// A diagonal line gives the image some content; 1600x1200 scales by 0.25 to 400x300.
		for (int x = 0; x < 1600; x++)
			img.setRGB(x, x * 3 / 4, 0xFF8800);
		ImageIO.write(img, "png", png);
		String name = upload(server, "?isCompress=1", png).getString("filename");
		// The compressed copy sits beside the original, with _SMALL inserted before the suffix.
		File small = new File(SERVER_BASE, name.replace(".png", "_SMALL.png"));
		assertTrue(small.exists());
		assertTrue(small.length() < new File(SERVER_BASE, name).length());
		assertEquals(400, ImageIO.read(small).getWidth());
		assertEquals(300, ImageIO.read(small).getHeight());
	}

	@Test
	public void clientUploadIsForwardedToServer() throws Exception {
		JSONObject rst = upload(client, "?a=1", scratch("b.txt", "via client"));
		assertEquals("0", rst.getString("status"));
		// The forwarded file ends up in the server's base dir under the name the server returned,
		// and nothing is kept on the client.
		assertEquals("via client", FileUtils.readFileToString(new File(SERVER_BASE, rst.getString("filename")), StandardCharsets.UTF_8));
		assertFalse(new File(CLIENT_BASE, rst.getString("filename")).exists());
		assertEquals(0, CLIENT_BASE.list((d, n) -> n.endsWith(".txt")).length);

		// 资源服务器压缩失败时返回的status 1和msg原样转给调用者
		JSONObject failed = upload(client, "?isCompress=1", scratch("fake.png", "not a picture"));
		assertEquals("1", failed.getString("status"));
		assertEquals("上传失败", failed.getString("msg"));
	}

	@Test
	public void downloadFindsFileThroughRules() throws Exception {
		String name = upload(server, "", scratch("c.txt", "download me")).getString("filename");
		try (CloseableHttpClient http = HttpClients.createDefault();
				CloseableHttpResponse response = http.execute(new HttpGet(url(server, "/userfiles/" + name + "?fileName=report")))) {
			// fileName sets the download name and the stored suffix is appended: report becomes
			// report.txt.
			assertEquals("attachment;fileName=report.txt", response.getFirstHeader("Content-Disposition").getValue());
			assertEquals("download me", EntityUtils.toString(response.getEntity()));
		}
		// Found only through the 2011-2012 rule, because the file sits in that subfolder.
		assertEquals("2011年的文件", HttpUtils.doGet(url(server, "/userfiles/201105010000000001.txt")));
		// A missing file under a known rule and a name without a date prefix both get the same
		// not-found text.
		assertEquals("请求文件不存在", HttpUtils.doGet(url(server, "/userfiles/201106010000000001.txt")));
		assertEquals("请求文件不存在", HttpUtils.doGet(url(server, "/userfiles/abc.txt")));
		// %2F decodes to a slash, so this asks for ../secret.txt relative to the base dir, and its
		// content must not come back.
		assertFalse(HttpUtils.doGet(url(server, "/userfiles/..%2Fsecret.txt")).contains("机密内容"));
	}

	@Test
	public void deleteRemovesEachNamedFile() throws Exception {
		String a = upload(server, "", scratch("d1.txt", "1")).getString("filename");
		String b = upload(server, "", scratch("d2.txt", "2")).getString("filename");
		// The names go comma-separated in a single files parameter of a GET request.
		JSONObject rst = JSONObject.parseObject(HttpUtils.doGet(url(server, "/delete?files=" + a + "," + b)));
		assertEquals("0", rst.getString("status"));
		assertFalse(new File(SERVER_BASE, a).exists());
		assertFalse(new File(SERVER_BASE, b).exists());
	}

	@Test
	public void changedRuleFileIsReloadedAndPushed() throws Exception {
		String newRules = "[\"2011-2012\",\"2013-2014\"]";
		// Overwrites the file in place; within 10 seconds the server must serve the new text and
		// push it to the receiver.
		FileUtils.write(RULE_FILE, newRules, StandardCharsets.UTF_8);
		waitFor("规则重新加载", 10, () -> newRules.equals(HttpUtils.doGet(url(server, "/getRule"))));
		waitFor("新规则推送", 10, () -> PUSHED.contains(newRules));
	}
}
