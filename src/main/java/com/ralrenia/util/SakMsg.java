/*
 * Translates result code strings into user-facing message text: getMsg compares its argument
 * against "0" and a fixed set of negative codes, and returns the matching MSG_ constant, whose
 * name carries the code without its minus sign. Any other input is passed back unchanged, so
 * callers may hand in either a code or text that is already a message.
 */
package com.ralrenia.util;

public class SakMsg {
	
	/**
	 * The fields are public, static and not final, so any code may replace a message; getMsg reads
	 * them at call time and returns whatever text they then hold.
	 */
	public static String MSG_0 = "操作成功";
	public static String MSG_100 = "系统错误,操作失败";
	public static String MSG_101 = "没有权限";
	public static String MSG_110 = "此操作只允许单线程操作，请等待返回后再操作";
	public static String MSG_200 = "参数格式错误";
	public static String MSG_1000 = "用户名或密码不符";
	public static String MSG_1001 = "用户不存在或登录信息错误";
	public static String MSG_1002 = "用户已被冻结";
	public static String MSG_1003 = "用户已在其他地方登录";
	public static String MSG_1004 = "目标用户不存在";
	public static String MSG_1005 = "昵称已被使用";
	public static String MSG_1006 = "头像和背景图只能使用jpg、png和gif";
	public static String MSG_1007 = "修改密码时旧密码错误";
	public static String MSG_1010 = "找不到符合条件的用户";
	public static String MSG_1011 = "错误的查找条件";
	public static String MSG_1012 = "目标用户已被冻结";
	public static String MSG_1013 = "群组创建者不能退出群";
	public static String MSG_1014 = "已加入过此群组";
	public static String MSG_1015 = "已经是好友了";
	public static String MSG_1016 = "已经订阅过此公共帐号";
	public static String MSG_1020 = "创建群时群名称不能为空或超过32个字符";
	public static String MSG_1021 = "不能匹配所有者的域关系";
	public static String MSG_1022 = "目标群组不存在";
	public static String MSG_1023 = "不能踢出拥有者";
	public static String MSG_1024 = "成员数量已达最大值，群组已满";
	public static String MSG_1025 = "可创建群组数数量已达最大值，创建失败";
	public static String MSG_1026 = "不符合规范的名称";
	public static String MSG_1030 = "不是好友，无权限";
	public static String MSG_1031 = "备注名称长度超过限制（16个字）";

	
	/**
	 * A null argument throws NullPointerException at the first equals call. Matching is exact
	 * string equality: "-1001" yields MSG_1001, while "1001" or "-01001" reaches the final else
	 * and comes back as given.
	 */
	public static String getMsg(String msg){
		// Every branch below overwrites this initial value.
		String nMsg = MSG_0;
		if(msg.equals("0")){
			nMsg = MSG_0;
		}else if(msg.equals("-100")){
			nMsg = MSG_100;
		}else if(msg.equals("-101")){
			nMsg = MSG_101;
		}else if(msg.equals("-110")){
			nMsg = MSG_110;
		}else if(msg.equals("-200")){
			nMsg = MSG_200;
		}else if(msg.equals("-1000")){
			nMsg = MSG_1000;
		}else if(msg.equals("-1001")){
			nMsg = MSG_1001;
		}else if(msg.equals("-1002")){
			nMsg = MSG_1002;
		}else if(msg.equals("-1003")){
			nMsg = MSG_1003;
		}else if(msg.equals("-1004")){
			nMsg = MSG_1004;
		}else if(msg.equals("-1005")){
			nMsg = MSG_1005;
		}else if(msg.equals("-1006")){
			nMsg = MSG_1006;
		}else if(msg.equals("-1007")){
			nMsg = MSG_1007;
		}else if(msg.equals("-1010")){
			nMsg = MSG_1010;
		}else if(msg.equals("-1011")){
			nMsg = MSG_1011;
		}else if(msg.equals("-1012")){
			nMsg = MSG_1012;
		}else if(msg.equals("-1013")){
			nMsg = MSG_1013;
		}else if(msg.equals("-1014")){
			nMsg = MSG_1014;
		}else if(msg.equals("-1015")){
			nMsg = MSG_1015;
		}else if(msg.equals("-1016")){
			nMsg = MSG_1016;
		}else if(msg.equals("-1020")){
			nMsg = MSG_1020;
		}else if(msg.equals("-1021")){
			nMsg = MSG_1021;
		}else if(msg.equals("-1022")){
			nMsg = MSG_1022;
		}else if(msg.equals("-1023")){
			nMsg = MSG_1023;
		}else if(msg.equals("-1024")){
			nMsg = MSG_1024;
		}else if(msg.equals("-1025")){
			nMsg = MSG_1025;
		}else if(msg.equals("-1026")){
			nMsg = MSG_1026;
		}else if(msg.equals("-1030")){
			nMsg = MSG_1030;
		}else if(msg.equals("-1031")){
			nMsg = MSG_1031;
		}else{
			nMsg = msg;
		}
		return nMsg;
		
		
		
	}
	
	
	
}
