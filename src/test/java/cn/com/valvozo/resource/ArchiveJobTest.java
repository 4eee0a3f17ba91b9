/*
 * Checks the monthly archive run end to end. With the JVM clock on the first of a month, the
 * server should move last month's files into a yyyymm folder and append that month to the rules.
 * It should then keep serving those files by their bare names.
 */
package cn.com.valvozo.resource;

import static cn.com.valvozo.resource.WebAppRunner.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.valvozo.resource.utils.HttpUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** 
 * @Description: 每月1号归档上月文件；此测试的JVM由pom.xml在faketime下以2026-11-01启动
 *    
  */
public class ArchiveJobTest {

	@Test
	public void firstOfMonthArchivesLastMonthsFiles() throws Exception {
		// Stops at once unless the clock reads day 1, since archiving is only expected on that
		// day.
		assertEquals("须在faketime下运行（见pom.xml）", 1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		File dir = new File("target/archive-test").getAbsoluteFile();
		FileUtils.deleteDirectory(dir);
		File base = new File(dir, "data");
		// One file from the previous month, 202610, and one from the current month, 202611; the
		// names carry a yyyymmdd prefix.
		FileUtils.write(new File(base, "202610150000000001.txt"), "十月的文件", StandardCharsets.UTF_8);
		FileUtils.write(new File(base, "202611010000000001.txt"), "本月的文件", StandardCharsets.UTF_8);
		File ruleFile = new File(dir, "rules.json");
		FileUtils.write(ruleFile, "[\"2011-2012\"]", StandardCharsets.UTF_8);
		// faketime不改文件时间：让规则文件早于（模拟的）当前时间，定时器才会视为没有修改而去归档
		ruleFile.setLastModified(System.currentTimeMillis() - 86400000L);
		File conf = new File(dir, "conf");
		WebAppRunner.writeConf(conf, "res.server", "1", "res.rule.filepath", ruleFile.getPath(),
				"res.base.dir", base.getPath() + File.separator, "res.rule.scheduler.time", "2");
		Server server = WebAppRunner.start(conf);
		try {
			String ruleUrl = url(server, "/getRule");
			// Polls /getRule for up to 30 seconds until the added 202610 rule appears.
			WebAppRunner.waitFor("规则加入202610", 30, () -> HttpUtils.doGet(ruleUrl).contains("\"202610\""));
			// The new rule is written back to the rule file after the existing one.
			assertEquals("[\"2011-2012\",\"202610\"]", FileUtils.readFileToString(ruleFile, StandardCharsets.UTF_8));
			assertTrue(new File(base, "202610/202610150000000001.txt").exists());
			assertFalse(new File(base, "202610150000000001.txt").exists());
			assertTrue(new File(base, "202611010000000001.txt").exists());
			// A download by bare name now resolves to the moved file through the added rule.
			assertEquals("十月的文件", HttpUtils.doGet(url(server, "/userfiles/202610150000000001.txt")));
		} finally {
			server.stop();
		}
	}
}
