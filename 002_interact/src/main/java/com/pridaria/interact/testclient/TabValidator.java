/*
 * Builds one HTML report page from a list of tabs; setTabList must be called before getStatus. For
 * each tab, getStatus runs it, then setTabStatus writes the tab's name, a two-column configuration
 * table and a three-column table of executed tests with coloured pass or fail labels. A tab whose
 * execute throws has its stack trace printed and is still reported with the results it holds.
 */
package com.pridaria.interact.testclient;

import java.util.List;

public class TabValidator implements Validator {

	
	private static final String newLine = "<br>";
	
	
	private static final String startTable = "<table style='text-align: left;width: 741px;' border='1'>";
	private static final String endTable = "</table><br>";
	
	private static final String success = "<span style='color: rgb(0, 0, 255);'><b>Successful</b></span>";
	private static final String failure = "<span style='color: rgb(255, 0, 0);'><b>Failed</b></span>";

	private static final String startHtml = "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"><html><head></head><body>";  
	private static final String endHtml = "</body></html>";
	
	private static final String tabSeperator = "<hr style='width: 100%; height: 2px;'><br>";
	private static final String colStyle = "<td style='width: 360px;'>";
	private static final String colHeader = "<td style='width: 360px; background-color: rgb(25, 99, 153);'><b>";
	
	private List<BaseTab> tabList;
	
	public List<BaseTab> getTabList() {
		return tabList;
	}

	public void setTabList(List<BaseTab> tabList) {
		this.tabList = tabList;
	}

	@Override
	public StringBuilder getStatus() {
		StringBuilder status = new StringBuilder();
		status.append(startHtml);
		// Tabs are run and reported in list order, each followed by a horizontal rule.
		for(BaseTab tab : tabList){
			try {
				tab.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setTabStatus(status, tab);
			status.append(tabSeperator);
		}
		status.append(endHtml);
		return status;
	}
	
	
	
	public void setTabStatus(StringBuilder sb , BaseTab tab){
	
		append(sb, "<br><br><b>" + tab.getName() + "</b>");
		sb.append(startTable);
		appendConfigHeader(sb, "Configuration", "Value");
		for(ValidationConfig cfg : tab.getConfigList()){
			append(sb, cfg.getName(), cfg.getValue());
		}
		sb.append(endTable);
		sb.append(newLine);
		sb.append(newLine);
		sb.append(startTable);
		// Cell values, including test names and comments, are inserted as given, so they may carry
		// their own markup.
		append(sb, "<b>Test</b>", "<b>Result</b>","<b>Comments</b>");
		for(BaseValidationTest test : tab.getExecutedTests()){
			append(sb, test.getName(),getResult(test.isSuccessfull()), test.getComments());
		}
		sb.append(endTable);
		sb.append(newLine);
		sb.append(newLine);
	}
	
	/**
	 * Maps the test outcome to the blue Successful or red Failed label.
	 */
	private String getResult(boolean b) {
		if(b == false){
			return failure;
		}else{
			return success;
		}
	}

	/**
	 * Three-column row with fixed widths for the result and comments cells; the first cell has no
	 * width set.
	 */
	private void append(StringBuilder sb,String col1, String col2, String col3){
		sb.append("<tr>" + "<td>" + col1 + "</td>"  + "<td style='width: 113px;'>" + col2 + "</td>"
				+ "<td  style='width: 347px;'>" + col3 + "</td>" + "</tr>");
	}
	private void append(StringBuilder sb,String col1, String col2){
		sb.append("<tr>" + colStyle + col1 + "</td>"  + colStyle + col2 + "</td>" + "</tr>");
	}
	
	private void appendConfigHeader(StringBuilder sb, String col1, String col2){
		sb.append("<tr>" + colHeader + col1 + "</b></td>"  + colHeader + col2 + "</b></td>" + "</tr>");
	}
	
	private void append(StringBuilder sb, String s){
		sb.append(s);
		sb.append(newLine);
	}
}
