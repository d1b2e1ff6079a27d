package com.renvanex.firemarket.comm;

/**
 * Column lists for the DAO queries. Each holds every column the matching resolve code reads
 * (Dao.resolveCursor and the other DAOs' cursor readers).
 */
public class CommParams {
	/** app_info columns read for every homepage_type. */
	public static final String[] APPINFO_PROJECTION = { "_id", "apkid", "pkgname", "file_size",
			"iconurl", "down_count", "app_vote", "app_name", "app_rec_intro", "down_url",
			"app_cate", "app_category", "marking", "wififlag", "patch", "patch_size",
			"download_tag", "download_key", "homepage_type" };
	/** Updatable (7) and ignored (12) apps also carry the new version. */
	public static final String[] APPINFO_PROJECTION_UPDATE = { "_id", "apkid", "pkgname",
			"file_size", "iconurl", "down_count", "app_vote", "app_name", "app_rec_intro",
			"down_url", "app_cate", "app_category", "marking", "wififlag", "patch", "patch_size",
			"download_tag", "download_key", "homepage_type", "version_name", "version_code",
			"update_time" };
	/** Downloads (8) also carry progress and status. */
	public static final String[] APPINFO_PROJECTION_DOWNLOAD = { "_id", "apkid", "pkgname",
			"file_size", "iconurl", "down_count", "app_vote", "app_name", "app_rec_intro",
			"down_url", "app_cate", "app_category", "marking", "wififlag", "patch", "patch_size",
			"download_tag", "download_key", "homepage_type", "downSize", "status" };
	public static final String[] EVALUATION_PROJECTION = { "_id", "etitle", "appid", "appinfo",
			"content", "review_url", "cover_url" };
	public static final String[] SEMINARINFO_PROJECTION = { "id", "image", "intro", "title",
			"homepage_type", "app", "type", "extra" };
	public static final String[] PICTURENFO_PROJECTION = { "url", "link", "intro", "type",
			"homepage_type", "cate" };
}
