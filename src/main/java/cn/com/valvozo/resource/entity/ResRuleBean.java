/*
 * Holds one node of the resource directory rules: a directory name, a yyyymm range whose start is
 * included and end excluded, and child rules. For example, a rule "201212" ends at 201301.
 */
package cn.com.valvozo.resource.entity;

import java.util.ArrayList;
import java.util.List;

/** 
 * @Description: 资源目录规则：目录名、起止日期（yyyymm，含起不含止）和子规则
 *    
  */
public class ResRuleBean {
	private String dir;
	private int startDate;
	private int endDate;
	/**
	 * The list has no setter, so child rules are added through getChildren.
	 */
	private List<ResRuleBean> children = new ArrayList<ResRuleBean>();

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public int getStartDate() {
		return startDate;
	}

	public void setStartDate(int startDate) {
		this.startDate = startDate;
	}

	public int getEndDate() {
		return endDate;
	}

	public void setEndDate(int endDate) {
		this.endDate = endDate;
	}

	public List<ResRuleBean> getChildren() {
		return children;
	}
}
