/*
 * Mutable static settings shared across the app: the server host, ports, service URLs, timeouts
 * and sleep intervals, local database and update file names, and switches for location, buttons,
 * scanning, welcome and test features. Several values are built from IP when the class
 * initializes. Assigning IP later therefore leaves SERVER_IP, IMAGE_IP, WEB_IP, FF_URL and
 * LOCATION_SEND_URL holding the old host.
 */
package com.ralrenia.util;

import com.ralrenia.limitimadvance.R;

public class SakConfig {
	public static String IP = "www.sample-host.example";
	public static String SERVER_IP = IP;
	public static String IMAGE_IP = IP;
	public static String WEB_IP = IP + ":8901";
	public static int SERVER_PORT = 443;
	public static int IMAGE_PORT = 8081;
	public static int IMAGE_VIEW_PORT = 9998;
	public static int API_PORT = 80;
	public static int IMU_PORT = 8901;
	/**
	 * Ends with "did=", so callers append the id value to form the full query.
	 */
	public static String FF_URL = IP + ":80/LimitNotice/QueryImage?did=";
	public static String WYD_URL = "http://www.sample-host.example/student/";
	public static String WYD_LOGIN_URL = "http://www.sample-host.example/student/";
	/**
	 * Built from WYD_LOGIN_URL at class initialization and ends with "areaId=", so an area value
	 * must be appended.
	 */
	public static String WYD_SDZ_URL = WYD_LOGIN_URL + "IndexMServlet?status=findQZList&areaId=";
	public static int CONNECT_TIMEOUT = 5000;
	public static int SOCKET_ALIVETIME = 12000;
	public static int SOCKET_READTIMEOUT = 21000;
	public static int STATEVIEW_SLEEP = 500;
	public static int POOL_SLEEP = 200;
	public static int DATABASE_VERSION = 17;
	public static String DATABASE_NAME = "LimitIMAdv.db";
	public static String UPDATE_SAVENAME = "LimitIMAdv.apk";
	public static String REG_URL = "http://www.sample-host.example/LimitJMX/moduleReg/reg_qz.jsp?w=ios";
	public static String FORGET_URL = "http://www.sample-host.example/LimitJMX/moduleReg/forget.jsp";
	public static boolean LOCATION_START = false;
	public static boolean LOCATION_GPS = false;
	public static boolean LOCATION_SEND_START = false;
	/**
	 * Uses IP as it stands at class initialization, with the scheme and port 80 written in.
	 */
	public static String LOCATION_SEND_URL = "http://" + IP + ":80/IMAPI/gpsGOGO.jsp";
	public static int LOCATION_SEND_TIME = 3600000;
	
	public static boolean BUTTON_ENABLE = false;
	public static String BUTTON_TEXT = "招聘";
	public static String BUTTON_URL = "http://www.sample-host.example/LimitJMX/moduleReg/forget.jsp";
	
	public static boolean SCAN_ENABLE = true;
	public static boolean SCAN_PRO_ENABLE = false;
	/**
	 * Ends with "code=", so a scanned code is appended to build the request.
	 */
	public static String SCAN_URL = "http://203.0.113.10:3314/CoffeeTea/wap2/searchinfo1.jsp?code=";
	public static String SELF_URL = "http://www.sample-host.example/QRWeb/GetQR";
	public static boolean BUTTON_PLUS_ENABLE = true;
	public static boolean BUTTON_PLUS_MENU_ENABLE = true;
	public static String BUTTON_PLUS_URL = "";
	public static boolean BUTTON_REG_ENABLE = true;
	public static boolean BUTTON_EXIT_ENABLE = true;
	/**
	 * Holds the generated resource id of the drawable, read once when this class initializes.
	 */
	public static int NOTICE_ICON = R.drawable.jmx;
	public static boolean QZ_ENABLE = true;
	public static String QZ_URL = "http://www.sample-host.example/LimitJMX/session.jsp";
	public static String XS_URL = "http://www.sample-host.example/student/messenger/session.jsp";
	public static boolean WELCOME_ENABLE = true;
	public static boolean TEST_ENABLE = true;
	public static String WEIXIN_APPID = "YOUR_WEIXIN_APPID";
}
