/*
 * Loads a rule JSON into RuleCache and resolves a file name to a relative directory, a local path
 * under the resource base directory, or a URL under the server base URL. Every lookup goes through
 * getDir, which reads the first six characters as yyyyMM and follows matching rules down the tree.
 */
package cn.com.valvozo.resource.rule;

import cn.com.valvozo.resource.ResourceGlobal;
import cn.com.valvozo.resource.entity.ResRuleBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RuleCacheUtil {
    public static String getRuleJson() {
    	return RuleCache.getRuleJson();
	}
    /**
     * The list is replaced first; if parsing throws, the read time and JSON keep their old values.
     */
    public static void parseRuleJson(String ruleJson) {
    	RuleCache.setRuleList(ParseRule.parse(ruleJson));
		RuleCache.setReadtime(Calendar.getInstance().getTimeInMillis());
		RuleCache.setRuleJson(ruleJson);
	}
    
	public static String getDir(String fileName){
		if(fileName==null || fileName.length()<7){
			return null;
		}
		int fileDate = 0;
		try {
			fileDate = Integer.parseInt(fileName.substring(0,6));
			//检查日期是否为当前月份
			Calendar cal = Calendar.getInstance();
			int curDate = cal.get(Calendar.YEAR)*100+cal.get(Calendar.MONTH)+1;
			// Current-month files sit at the root and are never looked up in the rules.
			if(fileDate == curDate){
				return "/";
			}
		}  catch (Exception e) {
			return null;
		}

		//遍历规则匹配
		List<ResRuleBean> ruleList = RuleCache.getRuleList();
		List<ResRuleBean> dirList = new ArrayList<ResRuleBean>();
		findList(ruleList, fileDate, dirList);
		if(dirList.size()==0){
			return "/";
		}
		StringBuffer sb = new StringBuffer();
		for(ResRuleBean rule : dirList){
			sb.append(rule.getDir()).append("/");
		}
		// The result starts with a slash, e.g. /2011-2012/ for 201105a.txt with rule 2011-2012;
		// with no matching rule it is just /.
		return "/"+sb.toString();
	}
	
	public static String getFilePath(String fileName){
		String relDir = getDir(fileName);
		if(null==relDir){
			return null;
		}
		// getDir checked only the first six characters, so the rest of the name may still hold
		// separators or .. segments.
		String fileDir = ResourceGlobal.getResBaseDir()+relDir;
		if(!isInDir(fileDir, fileName)){
			return null;
		}
		return fileDir+fileName;
	}

	/**
	 * Both paths are made canonical, so .. and links are resolved. The target must lie under dir
	 * plus a separator, which also rejects a sibling folder whose name merely starts with dir;
	 * e.g. 201105/../../x fails.
	 */
	private static boolean isInDir(String dir, String fileName){
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir + fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	public static String getFileUrl(String fileName){
		String relDir = getDir(fileName);
		if(null==relDir){
			return null;
		}
		// relDir starts with a slash, e.g. base URL + /2011-2012/201105a.txt.
		return ResourceGlobal.getServerBaseUrl()+relDir+fileName;
	}
	
	private static void findList(List<ResRuleBean> list,int fileDate,List<ResRuleBean> dirList){
		for(ResRuleBean rule: list){
			if(fileDate >= rule.getStartDate() && fileDate <rule.getEndDate()){
				dirList.add(rule);
				findList(rule.getChildren(), fileDate, dirList);
				break;
			}
		}  
	}
}
