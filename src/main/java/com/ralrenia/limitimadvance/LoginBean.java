/*
 * Serializable record of the logged-in account. It travels between screens as the "login" extra.
 * IMService fills it from login_info columns 0–14. success, msg and areaImg are not set there and
 * keep their defaults when the bean is filled that way.
 */
package com.ralrenia.limitimadvance;

import java.io.Serializable;

public class LoginBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Not part of the login_info row read by IMService.queryLogin.
	 */
	private boolean success;
	private String msg;
	private long uid;
	private String loginName;
	/**
	 * Stored as kept in login_info. IMService passes it unchanged to both connections, while
	 * MainActivity sends the MD5.getMD5 value of its bytes to the HTTP endpoints.
	 */
	private String password;
	private String userName;
	private String sign;
	private String menu;
	private String avatarCode;
	private String bgImgCode;
	private long areaId;
	private String areaName;
	private long areaImg;
	private String areaImgCode;
	/**
	 * MainActivity.logout writes 0 to login_info, and a returned bean with state 0 triggers that
	 * logout.
	 */
	private int state;
	/**
	 * Sent as the "key" field when IMService requests a profile.
	 */
	private String key;
	private String city;
	/**
	 * Matched against R.array.gzdqid to pick the area spinner position.
	 */
	private String cityValue;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public String getAvatarCode() {
		return avatarCode;
	}

	public void setAvatarCode(String avatarCode) {
		this.avatarCode = avatarCode;
	}

	public String getBgImgCode() {
		return bgImgCode;
	}

	public void setBgImgCode(String bgImgCode) {
		this.bgImgCode = bgImgCode;
	}

	public long getAreaId() {
		return areaId;
	}

	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public long getAreaImg() {
		return areaImg;
	}

	public void setAreaImg(long areaImg) {
		this.areaImg = areaImg;
	}

	public String getAreaImgCode() {
		return areaImgCode;
	}

	public void setAreaImgCode(String areaImgCode) {
		this.areaImgCode = areaImgCode;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityValue() {
		return cityValue;
	}

	public void setCityValue(String cityValue) {
		this.cityValue = cityValue;
	}
}
