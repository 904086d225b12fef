/*
 * Gson mapping targets for the server's JSON replies. Each BaseX subclass fixes Base's type
 * parameter to one payload, for example BaseInfo carries a List of Info, and a subclass such as
 * BaseInfo is passed as a Class to RequestHelper, which hands it to Gson.fromJson. Because each
 * subclass names its parameterized superclass, Gson can recover the element type of data from that
 * plain Class, which Base.class alone could not supply. The other nested classes mirror reply
 * objects field by field; Gson matches keys to field names exactly and skips unknown keys, so a
 * renamed field quietly keeps its default value.
 */
package com.veltetro.zishubroadcast.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Response map
 */
public class Data {


    public static class BaseBanner extends Base<List<Banner>> {
    }

    /**
     * Gson fills data with TopList entries in reply order; ordering by heat needs an explicit sort
     * that uses TopList's compareTo.
     */
    public static class BaseTopList extends Base<List<TopList>> {
    }

    public static class BaseAuth extends Base<Auth> {
    }

    public static class BaseArticleMini extends Base<ArticleMini> {
    }

    public static class BaseSubArticle extends Base<List<MySubArticle>> {
    }

    public static class BasePhoneInfo extends Base<PhoneInfo> {
    }

    public static class BaseVersion extends Base<Version> {
    }

    public static class BaseThirdAccountInfo extends Base<List<ThirdAccountInfo>> {
    }

    /**
     * Here data is a bare JSON array of strings, read straight into String[].
     */
    public static class BaseHotSearch extends Base<String[]> {
    }

    public static class BaseSubscription extends Base<List<Subscription>> {
    }

    public static class BaseMyMessage extends Base<List<MyMessage>> {
    }

    public static class BaseCollection extends Base<List<MyCollection>> {
    }

    public static class BaseArticle extends Base<List<Article>> {
    }

    public static class BaseMyPoint extends Base<List<MyPoint>> {
    }

    public static class BaseFans extends Base<List<Fans>> {
    }

    /**
     * Here data is a single number boxed as Integer; a JSON null leaves data null, and unboxing it
     * then throws.
     */
    public static class BaseIsDing extends Base<Integer> {
    }

    public static class BaseMine extends Base<Mine> {
    }

    public static class BaseActivityDetail extends Base<ActivityDetail> {
    }

    public static class BaseUserLogo extends Base<String> {
    }

    public static class BaseInfoDetail extends Base<InfoDetail> {
    }

    public static class BaseComment extends Base<List<Comment>> {
    }

    public static class BaseActivities extends Base<List<Activities>> {
    }

    public static class BaseInfo extends Base<List<Info>> {
    }

    /**
     * Here data is a list of plain strings rather than objects.
     */
    public static class BaseWelcomeImg extends Base<List<String>> {
    }

    public static class BaseUser extends Base<User> {
    }

    public static class History {
        /**
         * Starts as an empty list, so an instance made with new, or by Gson from JSON that lacks
         * this key, never holds null here.
         */
        public List<String> keyWord = new ArrayList<>();
    }

    public static class User {
        public long id;
        public String userimg;
        public String username;
        /**
         * Gson runs the no-arg constructor before filling fields, so gender stays -2 when the
         * reply has no gender key, which separates a missing value from any value the server sends
         * other than -2.
         */
        public int gender = -2;
        public String phonenumber;
        public String email;
        public String signature;
        public String descinfo;
        public int authtype;//0普通用户 1个人认证 2自媒体 3机构
        public boolean enable;
    }

    /**
     * One entry of the getAllInfo list; OfflineDownload uses only id from it, to request and cache
     * the matching detail.
     */
    public static class Info {
        public long id;
        public String title;
        public String imgurl;
        public String createtime;
        public String fromsource;
        public int point;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    public static class Activities {
        public long aid;
        public String activityname;
        public String imgurl;
        public String begintime;
        public String endtime;
        public String address;
        public boolean ishot;
        // 活动通知时间
        public String remark;
    }

    public static class Comment {
        public long cid;
        public long ftid;
        public long uid;
        public String userimg;
        public String username;
        public String cinfo;
        public String publishtime;
        // 1 已赞
        public int issupport;
        // good总数
        public int goodnum;
        // bad总数
        public int badnum;
        //        1好 2差
        public String attitude;
    }

    /**
     * Detail reply of getNewsDetail; OfflineDownload saves it as JSON under its id written in
     * decimal, so id 1024 is stored under the key 1024.
     */
    public static class InfoDetail {
        public long id;
        public String title;
        public String classname;
        public String txtdetail;
        public String fromsource;
        public String url;
        public String createtime;
        public int readcount;

        public String tags;
        public int dingcount;
        public int point;
        /**
         * A String here, while Activities and ActivityDetail hold ishot as boolean, so code
         * sharing logic between them must convert.
         */
        public String ishot;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    public static class ActivityDetail {
        public long aid;
        public String activityname;
        public String activityprice;
        public String begintime;
        public String endtime;
        public boolean ishot;
        public String address;
        public int peoplecount;
        public String activitydetail;
        public String fromsource;
        public String organizer;
        public String sponsors;
        public String url;
        public String imgurl;
        public int dingcount;
    }

    public static class Mine {
        public long id;
        public int authtype;
        public String userimg;
        public String signature;
        public int gender;
        public String username;
        public int carecount;
        public int dycount;
        public int fanscount;
        public int msgcount;
        public int favourcount;
        public int pointcount;
        public int articlecount;
        // 1已关注
        public int isfans;
        // 1已认证
        public int istake;
    }

    public static class Fans {
        public long id;
        public String userimg;
        public String username;
        public int gender;
        public int authtype;
        public String signature;
        /**
         * Starts at 1 and keeps it when the reply omits isfans, since Gson fills fields only for
         * keys that are present.
         */
        public int isfans = 1;
        public long uid;
    }

    public static class MyPoint {
        public String title;
        public long id;
        public long articleid;
        public String imgurl;
        public int action;
        public String cinfo;
        public String publishtime;
        public int type;
        public String fromsource;
        public boolean isavailable;
        public int upcount;
        public int point;
        public String createtime;
    }

    public static class Article {
        public long id;
        public String title;
        public String imgurl;
        public String createtime;
        public int pointcount;
        /**
         * 0表示初始化状态，1表示发布状态,2表示删除状态，3被拒绝，会有拒绝原因
         */
        public int verifystatus;
    }

    public static class MyCollection {
        public long cid;
        public String title;
        public String createtimestr;
        public String fromsource;
        public String imgurl;
        public int type;// type = 1 文章，type = 2 评论
        public long ftid;
        public int pointcount;
    }

    public static class MyMessage {
        public long msgid;
        public String createtime;
        public String msg;
    }

    public static class Subscription {
        public long id;
        public long mediaid;
        public String username;
        public String userimg;
        public String descinfo;
        public int authtype;
        /**
         * Defaults to true by the same rule: an absent flag key leaves this initial value in
         * place.
         */
        public boolean flag = true;
    }

    public static class Version {
        public String version;
        public int versioncode;
        public String url;
    }

    public static class PhoneInfo {
        public String phonenumber;
        public int flag;
        public int ispwd;
    }

    public static class MySubArticle {
        public long id;
        public String imgurl;
        public String title;
        public String fromsource;
        public String publishtime;
        public int authtype;

        public long authorid;
        public int dingcount;
        public int pointcount;
        // 是否已赞
        public int issupport;
        public int point;
    }

    public static class Auth {
        public int authtype;
        // 0-未认证，1审核中，2成功，3拒绝，4需修改（onemore）
        public int authstatus;
        public String content;
    }

    public static class ArticleMini {
        public long fid;
        public String title;
        public String createtime;
        public String remark;
        public String keyword;
        public String content;
        public String imburl;
        public int type;
        public int classid;
        // 0-初始状态，1发布状态，2删除状态，3拒绝（可恢复，但需重新提交审核）
        public int verifystatus;
    }

    public static class Banner{
        public String imgurl;
        public long fid;
        public String title;
        public int type;//type 0 表示fid是articleid  1表示fid是activityid
        public int number;//轮播次序
    }

    /**
     * Every field is a String, expiresin, verified and gender included, so numbers and flags are
     * kept as text.
     */
    public static class ThirdUser{
        public String thirdtype;
        public String mbuid;
        public String verified;
        public String accesstoken;
        public String refreshtoken;
        public String expiresin;
        public String screenname;
        public String unionid;
        public String descinfo;
        public String gender;
        public String imageurl;
    }
    public static class ThirdAccountInfo{
        public String mbuid;
        public String accesstoken;
        public String tokentime;
        /**
         * Typed int and spelled in camel case, unlike the string expiresin in ThirdUser, so the
         * reply key must be exactly expiresIn.
         */
        public int expiresIn;
        public String screenname;
        public int platformId;
    }

    public static class TopList implements Comparable<TopList>{
        public long id;
        public int authtype;
        public String userimg;
        public String username;
        public int flag;//0是初始状态，1是自己是第一个，2是自己排第二。。。
        public Integer heat;//热度值
        @Override
        public int compareTo(TopList another) {
            return another.heat.compareTo(heat);
        }
    }

}
