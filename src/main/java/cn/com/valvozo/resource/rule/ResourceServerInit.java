package cn.com.valvozo.resource.rule;

import cn.com.valvozo.resource.ResourceGlobal;
import cn.com.valvozo.resource.utils.HttpUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ResourceServerInit implements ServletContextListener {
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		init();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	public static void init(){
		try{
			//读取规则文件 
			if(ResourceGlobal.isServer()){
				//直接读取本地的规则文件
				//将规则文件解析到缓存中
				new ParseRuleFile().parse();
				new ParseRuleFileScheduler().enable();
			}else{
				//从远端service获取规则文件流，然后解析到缓存中
				String ruleJson = HttpUtils.doGet(ResourceGlobal.getServerGetRuleUrl());
				System.out.println(ruleJson);
				RuleCacheUtil.parseRuleJson(ruleJson);
				System.out.println("获取规则文件成功");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
