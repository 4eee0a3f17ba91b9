/*
 * Answers every request, whatever its HTTP method, with the rule JSON string returned by
 * RuleCacheUtil. The string is encoded as UTF-8 and written in one piece, and the response output
 * stream is then closed so nothing more can be appended.
 */
package cn.com.valvozo.resource;

import cn.com.valvozo.resource.rule.RuleCacheUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * @Description: 获取配置规则
 *    
  */
public class GainRuleServlet extends HttpServlet {
	
	/* 
	 * @Title: service
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException 
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		byte[] ruleBytes = RuleCacheUtil.getRuleJson().getBytes("UTF-8");
		resp.getOutputStream().write(ruleBytes);
		resp.setContentType("text/json; charset=UTF-8");
		resp.getOutputStream().close();
	}

}
