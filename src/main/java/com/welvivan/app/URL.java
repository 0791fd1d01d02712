/*
 * Collects server endpoints as string constants that are passed to HttpRequest calls. CheckClient
 * uses CLIENT_UPDATE and STATION_INFOMATION_VERSION, while Config uses LOGIN_STATION and
 * GROUP_LOGIN_FOR_APP. The remaining endpoints serve content, live, chat, like and comment
 * requests.
 */
package com.welvivan.app;

public class URL {
	public static final String STATION_INFOMATION_VERSION = "";
	/**
	 * Uses a custom scheme, unlike the HTTP and HTTPS endpoints below.
	 */
	public static final String WELVIVAN_SCHEMA = "vp://app.mediahub.example/";
	
	/**
	 * Config.loginByStation posts here and keeps the parsed JSON response in Config.station.
	 */
	public static final String LOGIN_STATION				= "http://www.mediahub.example/json/stationInfo.php";
	public static final String HOME               			= "http://www.mediahub.example/json/content.php";
	public static final String LIVE							= "http://www.mediahub.example/json/liveContent.php";
	public static final String ONAIR_CHECK					= "http://www.mediahub.example/json/check_live_on.php";
	public static final String CHANNEL						= "http://www.mediahub.example/json/channelList.php";
	public static final String FRIEND						= "http://www.mediahub.example/json/friendList.php";
	public static final String VIEW_COUNT                   = "http://www.mediahub.example/server/addActivityLog.php";
	/**
	 * Returns the item array that CheckClient scans for install and clear_cache entries.
	 */
	public static final String CLIENT_UPDATE              	= "http://www.mediahub.example/json/clientUpdateInfo.php";
	/**
	 * Endpoints on a separate API host; the names ending in API2 form their own group.
	 */
	public static final String PUSH_REGISTER              	= "http://api.mediahub.example/push_register.php";
	public static final String CHANNEL_NOTICE_REGISTER    	= "http://api.mediahub.example/ch_noti_register.php";
	public static final String UPLOAD_TO_CHAT_SERVER_INFOMATION = "http://api.mediahub.example/uploadServerInfo.php";
	public static final String UPLOAD_TO_GROUP_SERVER_INFOMATION = "http://www.mediahub.example/json/ipod_upload.php";
	public static final String CHAT_COUNT_API2					= "http://chat2.mediahub.example/chat_channel/";
	public static final String SCHEDULE_INFOMATION_API2 		= "http://api.mediahub.example/live_schedule.php";
	public static final String LIKE_ADD_API2					= "http://api.mediahub.example/like_add.php";
	public static final String UNLIKE_ADD_API2					= "http://api.mediahub.example/like_delete.php";
	public static final String COMMENT_LIST_API2				= "http://api.mediahub.example/cmt_list.php";
	public static final String CONTENTS_PROPERTY_API2			= "http://api.mediahub.example/ct_property.php";
	public static final String COMMENT_ADD_API2					= "http://api.mediahub.example/cmt_add.php";
	public static final String SCHEDULE_INFOMATION					= "http://www.mediahub.example/json/schedule.php";
	public static final String CURRENT_SCHEDULE					= "http://www.mediahub.example/json/currentSchedule.php";
	
	
	
	/**
	 * These login and logout endpoints use HTTPS, unlike the plain HTTP ones above.
	 */
	public static final String LOGIN_USER = "https://www.mediahub.example/json/login.php";
	public static final String LOGIN_DOMAIN = "https://api2.mediahub.example/login/login";
	public static final String LOGOUT_USER = "https://api2.mediahub.example/login/logout";
		
	
	/**
	 * Config.loginByGroupAPI posts the group name and key here.
	 */
	public static final String GROUP_LOGIN_FOR_APP			= "https://api.mediahub.example/gr_login.php";
	
};
