/*
 * Exercises the rule cache and parser directly. parseRuleJson loads a nested rule set into
 * RuleCacheUtil's shared state, and the directory, path and URL lookups are checked against it.
 * ParseRule.parse must reject malformed date rules with ResourceException.
 */
package cn.com.valvozo.resource.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.com.valvozo.resource.ResourceGlobal;
import cn.com.valvozo.resource.exception.ResourceException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** 
 * @Description: 按规则查找文件目录、路径和URL，以及规则的日期校验
 *    
  */
public class RuleLookupTest {

	@Test
	public void lookupsFollowFirstMatchingRuleAtEachLevel() {
		RuleCacheUtil.parseRuleJson("[\"2011-2012\",{\"2015-2016\":[\"2015\",\"2016\"]},{\"2017\":[{\"2017-2018\":[\"2017\",\"2018\"]}]},\"201212\"]");
		// 201212 matches both the first rule and the last rule, "201212"; the earlier rule wins.
		assertEquals("/2011-2012/", RuleCacheUtil.getDir("201212310000000001.txt"));
		assertEquals("/2015-2016/2016/", RuleCacheUtil.getDir("201603010000000001.txt"));
		// Nesting gives one folder per level: 2017, then 2017-2018, then 2017.
		assertEquals("/2017/2017-2018/2017/", RuleCacheUtil.getDir("201702010000000001.txt"));
		// 规则只到2017年12月，201801不落入任何规则
		assertEquals("/", RuleCacheUtil.getDir("201801010000000001.txt"));
		assertEquals("/", RuleCacheUtil.getDir(new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt"));
		// Names without a numeric yyyymm prefix get null rather than the root.
		assertNull(RuleCacheUtil.getDir("a.txt"));
		assertNull(RuleCacheUtil.getDir("abcdefgh.txt"));

		String name = "201105010000000001.txt";
		assertEquals(ResourceGlobal.getResBaseDir() + "/2011-2012/" + name, RuleCacheUtil.getFilePath(name));
		// A name containing .. gets null instead of a path.
		assertNull(RuleCacheUtil.getFilePath("201105/../../x.txt"));
		assertEquals(ResourceGlobal.getServerBaseUrl() + "/2011-2012/" + name, RuleCacheUtil.getFileUrl(name));
	}

	@Test
	public void rulesBreakingTheDateRulesAreRejected() {
		String[] bad = { "[\"1999\"]", "[\"201114\"]", "[\"2011-1\"]", "[\"20110\"]", "[\"abcd\"]", "[12]", "[{\"2015\":\"2015\"}]" };
		// Each rule must throw ResourceException; fail flags any that parses.
		for (String rule : bad) {
			try {
				ParseRule.parse(rule);
				fail("应拒绝：" + rule);
			} catch (ResourceException e) {
			}
		}
		// 201212的结束月份溢出到下一年1月
		assertEquals(201301, ParseRule.parse("[\"201212\"]").get(0).getEndDate());
		// Only checks that main runs with no arguments without throwing.
		ParseRule.main(new String[0]);
	}
}
