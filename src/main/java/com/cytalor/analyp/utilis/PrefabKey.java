/*
 * Gathers global strings: base URLs for the HTTP services, short key names for stored settings and
 * profile figures, and three suffixes. Every field is public static but not final, so any code can
 * reassign one at run time and all later readers see the new value. The key fields hold only
 * names. The data itself lives wherever those names are used for storage.
 */
package com.cytalor.analyp.utilis;

public class PrefabKey {

    public static String keyHttpApiUrl  = "https://service.example/api/";
    /**
     * The account service: its API base, and its web base that serves the login page and sets
     * the session cookies. Both end with a slash, like keyHttpApiUrl.
     */
    public static String keyHttpServiceUrl  = "https://i.instagram.com/api/v1/";
    public static String keyHttpWebUrl  = "https://www.instagram.com/";
    public static String keyAllToken  = "usertoken";
    public static String keyIsSaved  = "saved_datas";
    public static String keyShouldReload  = "should_reload";
    public static String keyIfPre  = "pre_active";
    public static String keyIsReloading  = "is_reloading";
    public static String keyFirstReloadTime  = "first_reloadtime";
    public static String keyLastReloadTime  = "last_reloadtime";
    public static String keyFirstLoadTime  = "if_firstload";
    public static String keyUserId  = "user_id";
    public static String keyUserName  = "username";
    public static String keyFullName  = "fullname";
    public static String keyProfilePic  = "profile_pic_url";
    public static String keyLikesCount  = "user_medias_like_count";
    public static String keyCommentsCount  = "user_medias_comment_count";
    public static String keyMediaCount  = "mediacount";
    public static String keyFollowerCount  = "followercount";
    public static String keyIfGettedPosts  = "if_getspost";
    public static String keyFollowingCount  = "followingcount";

    /**
     * Each of these three suffixes begins with a dot.
     */
    public static String preWeekly  = ".pre_week";
    public static String preMouthly  = ".pre_mouth";
    public static String preYearly  = ".pre_year";


}
