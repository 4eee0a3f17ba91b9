/*
 * Loads the rule file named by ResourceGlobal, parses it into RuleCache, then posts the raw JSON
 * to each configured resource server URL. The rule list, read time and raw JSON are set only after
 * parsing succeeds, so a bad file leaves the previous rules in place.
 */
package cn.com.valvozo.resource.rule;

import cn.com.valvozo.resource.ResourceGlobal;
import cn.com.valvozo.resource.exception.ResourceException;
import cn.com.valvozo.resource.utils.FileUtils;
import cn.com.valvozo.resource.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ParseRuleFile {
	private static Logger logger = LoggerFactory.getLogger(ParseRuleFile.class);

	public void parse() {
		File file = new File(ResourceGlobal.getRuleFilepath());
		if (file.exists() == false) {
			throw new ResourceException("规则文件不存在");
		}
		String ruleJson = null;
		try {
			ruleJson = FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			throw new ResourceException("读取规则文件失败",e);
		}
		try {
			RuleCache.setRuleList(ParseRule.parse(ruleJson));
		} catch (Exception e) {
			throw new ResourceException("解析配置文件失败",e);
		}
		RuleCache.setReadtime(Calendar.getInstance().getTimeInMillis());
		RuleCache.setRuleJson(ruleJson);
		
		//分发给各个资源服务器
		List<String> list = ResourceGlobal.getServerSetRuleUrl();
		for(String url : list){
			//异步推送，参数为ruleJson
			try {
				// A failure for one server is printed and the loop goes on to the next.
				HttpUtils.doPostAsyn(url, ruleJson, null);
				logger.debug("推送规则文件成功："+url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
