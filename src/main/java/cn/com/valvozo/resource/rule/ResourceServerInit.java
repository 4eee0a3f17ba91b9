/*
 * Servlet listener that loads rules when the web app starts and stops the poller when it ends. A
 * server reads its local rule file and starts the polling scheduler; any other node fetches the
 * rule JSON over HTTP and parses it into the cache once.
 */
package cn.com.valvozo.resource.rule;

import cn.com.valvozo.resource.ResourceGlobal;
import cn.com.valvozo.resource.exception.ResourceException;
import cn.com.valvozo.resource.utils.HttpUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ResourceServerInit implements ServletContextListener {
	private static ParseRuleFileScheduler scheduler = null;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		init();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// scheduler stays null on non-server nodes, hence the check.
		if (null != scheduler)
			scheduler.disable();
		ResourceGlobal.destroy();
	}

	public static void init(){
		try{
			//读取规则文件 
			if(ResourceGlobal.isServer()){
				//直接读取本地的规则文件
				//将规则文件解析到缓存中
				new ParseRuleFile().parse();
				scheduler = new ParseRuleFileScheduler();
				scheduler.enable();
			}else{
				//从远端service获取规则文件流，然后解析到缓存中
				String ruleJson = HttpUtils.doGet(ResourceGlobal.getServerGetRuleUrl());
				System.out.println(ruleJson);
				RuleCacheUtil.parseRuleJson(ruleJson);
				System.out.println("获取规则文件成功");
			}
		}catch(Exception e){
			// 没有规则时不启动，由容器报告部署失败
			throw new ResourceException("读取规则失败", e);
		}
	}
}
