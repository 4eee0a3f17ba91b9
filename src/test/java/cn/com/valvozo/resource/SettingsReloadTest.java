/*
 * Checks that a running app rereads resource-conf.properties. The conf is rewritten with a new
 * base dir and role 0, and after the reload period an upload must be saved locally in the new dir.
 * That shows the base dir changed while the server role did not.
 */
package cn.com.valvozo.resource;

import static cn.com.valvozo.resource.WebAppRunner.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.valvozo.resource.utils.HttpFileUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** 
 * @Description: 运行中每60秒重新读取resource-conf.properties，res.server保持不变
 *    
  */
public class SettingsReloadTest {

	@Test
	public void settingsAreReloadedKeepingServerRole() throws Exception {
		File dir = new File("target/settings-test").getAbsoluteFile();
		FileUtils.deleteDirectory(dir);
		File ruleFile = new File(dir, "rules.json");
		FileUtils.write(ruleFile, "[\"2011-2012\"]", StandardCharsets.UTF_8);
		File conf = new File(dir, "conf");
		WebAppRunner.writeConf(conf, "res.server", "1", "res.rule.filepath", ruleFile.getPath(),
				"res.base.dir", new File(dir, "before").getPath() + File.separator);
		Server server = WebAppRunner.start(conf);
		try {
			File after = new File(dir, "after");
			WebAppRunner.writeConf(conf, "res.server", "0", "res.rule.filepath", ruleFile.getPath(),
					"res.base.dir", after.getPath() + File.separator);
			// 65 seconds covers the 60-second reload period with 5 seconds to spare.
			Thread.sleep(65000);
			File file = new File(dir, "a.txt");
			FileUtils.write(file, "after reload", StandardCharsets.UTF_8);
			// 仍是资源服务器：文件保存在新的基目录，而不是转发出去
			JSONObject rst = JSONObject.parseObject(HttpFileUtils.uploadFile(url(server, "/upload"), null, file.getPath()));
			assertEquals("0", rst.getString("status"));
			// The file must land in "after", the base dir from the rewritten conf.
			assertTrue(new File(after, rst.getString("filename")).exists());
		} finally {
			server.stop();
		}
	}
}
