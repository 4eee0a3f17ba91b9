/*
 * Holds the parsed rules, their raw JSON and the time they were read, in static fields shared by
 * the parser, the scheduler and the lookup code. getRealDir maps a file name whose first six
 * characters are yyyyMM to the chain of rule directories containing that month. It returns / for
 * the current month or when no rule matches, and null for short or non-numeric names.
 */
package cn.com.valvozo.resource.rule;

import cn.com.valvozo.resource.entity.ResRuleBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
* 规则文件缓存
* 
*/
class RuleCache {
    private static long readtime;
    private static String ruleJson;
    private static List<ResRuleBean> ruleList = new ArrayList<ResRuleBean>();

    public static long getReadtime() {
        return readtime;
    }

    public static void setReadtime(long readtime) {
        RuleCache.readtime = readtime;
    }

    public static String getRuleJson() {
        return ruleJson;
    }

    public static void setRuleJson(String ruleJson) {
        RuleCache.ruleJson = ruleJson;
    }

    public static List<ResRuleBean> getRuleList() {
        return ruleList;
    }

    public static void setRuleList(List<ResRuleBean> ruleList) {
        RuleCache.ruleList = ruleList;
    }
    
	/**
	 * Example: with rules ["2011-2012",{"2013":["201301-201306"]}], 201303abc gives
	 * 2013/201301-201306/ and 201105x gives 2011-2012/; unlike RuleCacheUtil.getDir, the result
	 * has no leading slash.
	 */
	public static String getRealDir(String fileName){
		if(fileName==null || fileName.length()<7){
			return null;
		}
		int fileDate = 0;
		try {
			fileDate = Integer.parseInt(fileName.substring(0,6));
			//检查日期是否为当前月份
			Calendar cal = Calendar.getInstance();
			int curDate = cal.get(Calendar.YEAR)*100+cal.get(Calendar.MONTH)+1;
			if(fileDate == curDate){
				return "/";
			}
		}  catch (Exception e) {
			return null;
		}
		
		//遍历规则匹配
		List<ResRuleBean> dirList = new ArrayList<ResRuleBean>();
		findList(ruleList, fileDate, dirList);
		if(dirList.size()==0){
			return "/";
		}
		StringBuffer sb = new StringBuffer();
		for(ResRuleBean rule : dirList){
			sb.append(rule.getDir()).append("/");
		}
		return sb.toString();
	}
	
	private static void findList(List<ResRuleBean> list,int fileDate,List<ResRuleBean> dirList){
		for(ResRuleBean rule: list){
			// Intervals are half-open, and only the first matching rule at each level is followed
			// before descending into its children.
			if(fileDate >= rule.getStartDate() && fileDate <rule.getEndDate()){
				dirList.add(rule);
				findList(rule.getChildren(), fileDate, dirList);
				break;
			}
		}  
	}
}
