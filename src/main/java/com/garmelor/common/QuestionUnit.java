/*
 * Lazily built singleton holding the fixed help questions and answers, which the constructor adds
 * in display order.
 */
package com.garmelor.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题列表(单例)
 */
public class QuestionUnit {

	private static QuestionUnit instance;
	/**
	 * Filled only in the private constructor, so the content is the same for every caller.
	 */
	private List<QuestionInfo> questionList = new ArrayList<QuestionInfo>();

	private QuestionUnit() {
		questionList.add(new QuestionInfo("如何登录？",
				"可使用注册的手机号码和密码登录，也可点击QQ或新浪微博图标授权登录；"
				+ "点击扫描图标扫描安盒上的二维码，或输入安盒账号和安盒编码，可直接以安盒方式登录。"));
		questionList.add(new QuestionInfo("如何添加安盒？",
				"在WIFI环境下进入安盒配置，使安盒处于配置状态，输入当前WIFI的密码(未设密码请输入0)，"
				+ "配置成功后填写安盒名称、紧急联系人、所在地区和详细地址即可完成添加。"));
		questionList.add(new QuestionInfo("布防模式有哪些？",
				"外出模式在一分钟后启动，便于您离开家门；在家模式和夜晚模式立即启动；"
				+ "撤防后安盒不再发出报警。各模式下哪些终端参与布防可在情景设置中选择。"));
		questionList.add(new QuestionInfo("如何添加终端？",
				"在设备管理中进入安盒详情，点击添加终端，输入或扫描终端序列号并填写名称(长度小于10)。"
				+ "终端包括门磁、红外和烟雾探测器。"));
		questionList.add(new QuestionInfo("收到报警后如何查看？",
				"程序在前台时标题栏会出现闪动的报警图标并播放提示音，点击图标即可查看报警信息；"
				+ "程序在后台时会在通知栏提示新的警报信息。"));
		questionList.add(new QuestionInfo("如何设置报警提示音和震动？",
				"在个人中心的消息提醒中可开启或关闭警报音和震动，并在铃声选择中更换提示音。"));
	}

	/**
	 * Synchronized so that two threads asking first cannot build two instances.
	 */
	public static synchronized QuestionUnit getInstance() {
		if (instance == null) {
			instance = new QuestionUnit();
		}
		return instance;
	}

	public List<QuestionInfo> getQuestionList() {
		// Returns the live list, so a caller that changes it changes what every later caller sees.
		return questionList;
	}
}
