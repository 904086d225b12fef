/*
 * Gathers the server addresses and request paths used by the request layer. RequestHelper builds
 * each request address as URL followed by one of the path constants, so every path here starts
 * with a slash and URL ends without one; login, for example, becomes the base address plus
 * /zishu_login. RequestHelper also compares the path it was built with against login and
 * thirdLogin to decide when to start its action log, and OfflineDownload posts to getAllInfo and
 * getNewsDetail. All fields are public static and not final, so reassigning one at run time
 * changes every request built after that point.
 */
package com.veltetro.zishubroadcast.entity;

public class Conf {

    /**
     * Base address without a trailing slash; RequestHelper reads it inside its constructor, so
     * each request keeps the value that was current when it was built, even if this field is
     * reassigned later.
     */
    public static String URL = "https://api.newsapp.example";

    // 微信获取用户信息(unionid)
    public static String WEIXIN_USERINFO = "https://api.weixin.qq.com/sns/userinfo";
    /**
     * Ends in the cid query key, so appending an id completes the link; with id 42 the result ends
     * in cid=42.
     */
    public static String SHARE_URL = "http://m.newsapp.example/mnewdetail?cid=";

    /**
     * Preference file name kept as a constant; OfflineDownload does not use it and opens its own
     * file named InfoCache, so the two stores stay separate.
     */
    public static String spName = "setting";

    /**
     * Unlike the full addresses above, this and the following path constants are relative and only
     * form a usable address once prefixed with URL, as RequestHelper does.
     */
    public static String guidePage = "/zishu_guidepage";

    // 验证码
    public static String zhuceCode = "/zishu_getsecuritycode";

    //注册
    public static String register = "/zishu_userregister";

    // 完善基础信息
    public static String completeInfo = "/zishu_completeinfo";

    // 上传头像
    public static String uploadImg = "/zishu_uploadheadimg";

    //登录
    public static String login = "/zishu_login";

    //第三方登录
    public static String thirdLogin = "/zishu_thirdpartylogin";

    //找回-获取验证码
    public static String findPwdCode = "/zishu_findpwdgetsecuritycode";

    //找回-验证验证码
    public static String verifyCode = "/zishu_verifypac";

    // 重置密码
    public static String resetPwd = "/zishu_resetpwd";

    // 获取分享列表
    public static String getAllInfo = "/zishu_getallinformation";

    // 获取报告或案例
    public static String getReportOrCase = "/zishu_getreportorexample";

    // 获取行业快讯
    public static String getIndustry = "/zishu_getindustry";

    // 获取活动列表
    public static String getActivity = "/zishu_getactivity";

    // 获取评论/观点列表
    public static String getComment = "/zishu_getcommentlist";

    // 发表评论/观点
    public static String publishComment = "/zishu_publishcomment";

    // 获取文章详情
    public static String getNewsDetail = "/zishu_getnewsdetail";

    // 推荐分享
    public static String getRecommend = "/zishu_getrecomment";

    // 获取活动详情
    public static String getActivityDetail = "/zishu_getactivitydetail";

    // 推荐活动
    public static String getRecommendActivity = "/zishu_getrecommendactivity";

    // 我的-我
    public static String getMine = "/zishu_getmycenterinfo";

    // 搜索
    public static String getSearch = "/zishu_keywordsearch";

    // 判断是否已经赞
    public static String checkZan = "/zishu_checksupport";

    // 赞
    public static String zan = "/zishu_supportnews";

    // 他人个人主页
    public static String getTargetUser = "/zishu_gethimcenterinfo";

    // 关注/取消关注
    public static String doCare = "/zishu_careorcancel";

    // 粉丝
    public static String getMyFans = "/zishu_getmyfanslist";

    // 我的关注
    public static String getMyCare = "/zishu_getattention";

    // 我的- 评论
    public static String getPoint = "/zishu_getviewpoint";

    // 我的- 文章
    public static String getArticle = "/zishu_getarticlebyuid";

    // 收藏/取消收藏
    public static String collection = "/zishu_collectorcancel";

    // 我的收藏列表
    public static String getMyCollection = "/zishu_getmycollectlist";

    // 我的消息列表
    public static String getMyMessage = "/zishu_getmymsglist";

    // 我的订阅列表
    public static String getMySubscription = "/zishu_getsubscription";

    // 我的订阅号对应文章列表
    public static String getMySubscriptionArticle = "/zishu_getsubfocuslist";

    // 所有订阅号列表
    public static String getAllSubscription = "/zishu_getsubscriptionlist";

    // 搜索订阅号
    public static String searchSubscription = "/zishu_searchmediabyname";

    // 订阅单个
    public static String doSubscription = "/zishu_subscriptionone";

    // 取消订阅或更多推荐中退订
    public static String cancelSubscription = "/zishu_cancelsubscription";

    // 意见反馈
    public static String feedback = "/zishu_viewfeedback";

    // 完善个人基础信息
    public static String updateInfo = "/zishu_updatebaseinfo";

    // 删除一条信息
    public static String deleteMessage = "/zishu_deletemsg";

    // 评论点赞或取消点赞
    public static String zanComment = "/zishu_cmpraorcancel";

    // 删除我的评论或观点
    public static String deletePoint = "/zishu_deletepoint";

    // 查看文章是否收藏
    public static String checkCollection = "/zishu_checkcollect";

    // 热门搜索词
    public static String getHotSearch = "/zishu_gethotkeywords";

    // 热门行业
    public static String getHotIndustry = "/zishu_getindustrykeywords";

    // 添加第三方绑定
    public static String bindingConnect = "/zishu_bindingaccount";

    // 解绑绑定
    public static String unbindingConnect = "/zishu_unwrapaccount";

    // 获取已绑定第三方账户列表
    public static String getBindingList = "/zishu_getbindingaccount";

    // 检查更新
    public static String checkUpdate = "/zishu_checkversion";

    // 个人认证
    public static String personApprove = "/zishu_personapprove";

    // 自媒体认证
    public static String mediaApprove = "/zishu_mediaapprove";

    // 机构认证
    public static String orgApprove = "/zishu_orgapprove";

    // 一键投稿
    public static String fastEditing = "/zishu_fasterediting";

    // 新增文章中图片上传
    public static String getUploadArticleImg = "/zishu_articleuploadimg";

    // 检查是否绑定手机号
    public static String checkPhone = "/zishu_getbdphonedetail";

    // 解绑手机号
    public static String unbindPhone = "/zishu_cancelbdphone";

    // 短信验证码
    public static String getBindCode = "/zishu_bdphcheck";

    // 绑定手机
    public static String bindPhone = "/zishu_bindingphone";

    // 更改文章打回，删除状态
    public static String editArticleState = "/zishu_articlehandle";

    // 获取文章详情
    public static String getArticleMini = "/zishu_articledetailbyuid";

    // 获取认证提交资料
    public static String getApproveHint = "/zishu_authdocument";

    // 获取认证中心的文档和等级
    public static String getApproveAuth = "/zishu_pgdocument";

    // 获得排行榜列表
    public static String getTopList = "/zishu_getrankinglist";

    //PUSH
    public static String getPush = "/zishu_push";

    //获取广告
    public static String getBanner = "/zishu_getbanner";

    // 关注我的
    public static String getCare = "/zishu_getalluserlist";

    // 查看我是否认证
    public static String checkAuth = "/zishu_checkauth";

    //发现
    public static String getNoCare = "/zishu_getnocareuserlist";
    //日志上报
    public static String logAction = "/zishu_actionlog";
}
