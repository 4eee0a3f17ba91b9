/*
 * Turns a JSON rule array into a tree of ResRuleBean objects. parse reads the array and parseArray
 * walks each element: a plain string becomes a leaf rule, and a single-key object becomes a rule
 * whose key is the date range and whose array value is parsed recursively into that rule's
 * children. parseRuleDate turns a range such as 2011-2012 into a half-open interval of yyyyMM
 * integers with the help of parseDate. A malformed element raises ResourceException.
 */
package cn.com.valvozo.resource.rule;

import cn.com.valvozo.resource.entity.ResRuleBean;
import cn.com.valvozo.resource.exception.ResourceException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析规则实现类
 * <pre>
 * 1. 解析规则内容，获取规则列表</br>
 * 规则形如：</br>
 * [
 * "2011-2012","2013-2014",{"2015-2016":["2015","2016"]},{"2017":[{"2017-2018":["2017","2018"]}]},"2019-2020",{"2021":["2021"]}
 * ]
 * </pre>
 *
 */
public class ParseRule {
	private static Logger logger = LoggerFactory.getLogger(ParseRule.class);

	public synchronized static List<ResRuleBean> parse(String ruleJson){
		JSONArray ruleArray = JSONObject.parseArray(ruleJson);
		List<ResRuleBean> list = new ArrayList<ResRuleBean>();
		parseArray(ruleArray, list);
		return list;
	}

	/**
	 * Maps a year to its January (2011 -> 201101) and leaves a yyyyMM value as it is, except month
	 * 13, which rolls to January of the next year (201213 -> 201301); a month above 13 throws.
	 */
	private static int parseDate(int date){
		if(date <10000){
			//2011
			date = date*100+1;
		}else{
			int d = date %100;
			if(d>13){
				throw new RuntimeException();
			}else if (d >=13){
				//月份溢出，进到下一年的1月
				date = (date/100+1)*100+1;
			}
		}
		return date;
	}
	
	private static void parseRuleDate(String ssDate,ResRuleBean rule){
		String[] parts = ssDate.split("-");
		String ssStart = parts[0];
		String ssEnd = null;
		int start = 0;
		int end = 0;
		try{
			start = Integer.parseInt(ssStart);
			if(parts.length>1){
				ssEnd = parts[1];
				// The end is exclusive. 2011-2012 gives end 2013, which parseDate makes 201301, so
				// the rule covers 201101 up to but not including 201301; 201105-201106 gives end
				// 201107.
				end = Integer.parseInt(ssEnd)+1;
			}else{
				ssEnd = ssStart;
				end = start+1;
			}
			// Both parts must be 4 or 6 digits and not below 2000; any failure here, including a
			// non-numeric part, is rethrown below as a ResourceException naming the input.
			if((ssStart.length() != 4 && ssStart.length()!=6 )|| (ssEnd.length()!=4 && ssEnd.length() != 6)|| start<2000 || end <2000){
				throw new RuntimeException();
			}
			start = parseDate(start);
			end = parseDate(end);
			
			rule.setDir(ssDate);
			rule.setStartDate(start);
			rule.setEndDate(end);
		}catch(Exception e){
			throw new ResourceException("解析日期出错："+ssDate);
		}
	}
	
	private static void parseObject(JSONObject obj,ResRuleBean rule){
		Iterator<Map.Entry<String, Object>> it = obj.entrySet().iterator();
		// Only the first entry the iterator yields is read; any further keys in the object are
		// ignored.
		if(it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			
			//检查日期
			parseRuleDate(entry.getKey(),rule);
			
			Object val = entry.getValue();
			if(val instanceof JSONArray){
				// Children go into the list returned by rule.getChildren(), so ResRuleBean must
				// supply a non-null list.
				parseArray((JSONArray)val, rule.getChildren());
			}else{
				throw new ResourceException("规则访问1："+obj.toJSONString());
			}
		}
	}
	private static void parseArray(JSONArray arr,List<ResRuleBean> ruleList){
		for(int i = 0 ;i <arr.size();i++){
			ResRuleBean rule = new ResRuleBean();
			Object o = arr.get(i);
			if(o instanceof JSONObject){
				JSONObject obj = (JSONObject)o;
				parseObject(obj,rule);
			}else if(o instanceof String){
				//检查日期
				parseRuleDate(o.toString(),rule);
			}else{
				throw new ResourceException("规则有问题："+arr.toJSONString());
			}
			ruleList.add(rule);
		}
	}

    public static void main(String[] args) {
        String ss = "[\"2011\",{\"2012-2013\":[\"2012\",\"2013\"]}]";
       
        parse(ss);

    }
}
