/*
 * Part of the stand-in backend (see StubServer): the in-memory store, seeded from seed.json,
 * and every endpoint the app calls, each answer computed from the store and the request.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Backend {
    /** A user; authstatus is what /zishu_checkauth answers: -1 reviewing, 0 none, -2 refused, else the level. */
    static class User {
        long id;
        String phonenumber, email, password, pwd, username, userimg, signature, descinfo;
        int gender, authtype, authstatus;
        List<Binding> bindings = new ArrayList<>();
    }

    static class Binding {
        int platformId;
        String mbuid, accesstoken, screenname, expiresin, tokentime;
    }

    /** An article or an activity: both live in one id space, as comments, likes and collections take a bare fid. */
    static class Item {
        long id, authorid;
        boolean activity, ishot;
        String title, imgurl, createtime, fromsource, txtdetail, url, tags, industry, keyword, remark;
        int type, classid, point, readcount, dingcount, verifystatus = 2;
        String begintime, endtime, address, price, organizer, sponsors;
        int peoplecount;
    }

    static class Comment {
        long cid, fid, uid;
        String cinfo, publishtime;
        Set<Long> likes = new HashSet<>();
    }

    static class Message {
        long msgid, uid;
        String msg, createtime;
    }

    static class Seed {
        List<User> users;
        List<Item> articles, activities;
        List<Comment> comments;
        List<long[]> follows, subscriptions;
        Map<String, List<Map<String, Object>>> banners;
        List<String> guide;
        Map<String, Integer> hotKeywords;
        Map<String, Object> version;
        long push;
        Map<String, String> authDocs, levels;
    }

    final String base;
    final Map<Long, User> users = new TreeMap<>();
    final Map<Long, Item> items = new TreeMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Set<String> likes = new HashSet<>();
    final List<long[]> collections = new ArrayList<>();
    final Set<String> follows = new HashSet<>();
    final Set<String> subscriptions = new HashSet<>();
    final List<Message> messages = new ArrayList<>();
    final List<Map<String, String>> approvals = new ArrayList<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    public final List<Map<String, String>> actionLog = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> codes = new HashMap<>();
    final Set<String> verifiedPhones = new HashSet<>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final Map<String, Integer> hotKeywords = new HashMap<>();
    final Seed seed;
    /** The article of the day's push notice. */
    public long push;
    final byte[] placeholder;
    long nextId = 1000;
    final Random random = new Random();

    Backend(String base) {
        this.base = base;
        try (InputStream in = Backend.class.getResourceAsStream("seed.json");
             InputStream png = Backend.class.getResourceAsStream("placeholder.png")) {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            placeholder = png.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException("stub server seed", e);
        }
        for (User u : seed.users) {
            u.pwd = u.password == null ? null : md5(u.password);
            u.userimg = u.userimg == null ? null : base + u.userimg;
            users.put(u.id, u);
        }
        for (Item a : seed.articles) {
            a.imgurl = base + "/img/article" + a.id + ".png";
            a.fromsource = a.fromsource != null ? a.fromsource : users.get(a.authorid).username;
            items.put(a.id, a);
        }
        for (Item a : seed.activities) {
            a.activity = true;
            a.imgurl = base + "/img/activity" + a.id + ".png";
            items.put(a.id, a);
        }
        for (Comment c : seed.comments) {
            c.cid = nextId++;
            comments.add(c);
        }
        for (long[] f : seed.follows) follows.add(f[0] + ":" + f[1]);
        for (long[] s : seed.subscriptions) subscriptions.add(s[0] + ":" + s[1]);
        hotKeywords.putAll(seed.hotKeywords);
        push = seed.push;
    }

    // ---------- plumbing ----------

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return map("status", 2, "message", "成功", "data", data, "total", 0);
    }

    static Map<String, Object> fail(String message) {
        return map("status", 0, "message", message, "data", null, "total", 0);
    }

    static <T> Map<String, Object> page(List<T> all, StubServer.Req r, Function<T, Object> row) {
        int from = Math.min(all.size(), (r.page() - 1) * r.size());
        List<Object> rows = all.subList(from, Math.min(all.size(), from + r.size())).stream().map(row).collect(Collectors.toList());
        Map<String, Object> answer = ok(rows);
        answer.put("total", all.size());
        return answer;
    }

    byte[] image(String path) {
        if (path.startsWith("/img/")) {
            return placeholder;
        }
        return uploads.get(path);
    }

    String store(String path, byte[] data) {
        uploads.put(path, data);
        return base + path;
    }

    User user(StubServer.Req r, String key) {
        return users.get(r.num(key));
    }

    boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    void message(long uid, String text) {
        Message m = new Message();
        m.msgid = nextId++;
        m.uid = uid;
        m.msg = text;
        m.createtime = now();
        messages.add(0, m);
    }

    String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[SMS] " + phone + " 验证码 " + code);
        return code;
    }

    boolean checkCode(String phone, String code) {
        return code != null && code.equals(codes.get(phone)) && codes.remove(phone) != null;
    }

    // ---------- rows ----------

    Map<String, Object> userJson(User u) {
        return map("id", u.id, "userimg", u.userimg, "username", u.username, "gender", u.gender,
                "phonenumber", u.phonenumber, "email", u.email, "signature", u.signature, "descinfo", u.descinfo,
                "authtype", u.authtype, "enable", true);
    }

    int commentCount(long fid) {
        return (int) comments.stream().filter(c -> c.fid == fid).count();
    }

    List<Item> articles(Predicate<Item> filter) {
        return items.values().stream().filter(i -> !i.activity && filter.test(i))
                .sorted(Comparator.comparing((Item i) -> i.createtime).reversed()).collect(Collectors.toList());
    }

    Map<String, Object> infoJson(Item i) {
        return map("id", i.id, "title", i.title, "imgurl", i.imgurl, "createtime", i.createtime,
                "fromsource", i.fromsource, "point", i.point);
    }

    Map<String, Object> activityJson(Item i) {
        return map("aid", i.id, "activityname", i.title, "imgurl", i.imgurl, "begintime", i.begintime,
                "endtime", i.endtime, "address", i.address, "ishot", i.ishot, "remark", i.remark);
    }

    Map<String, Object> fansJson(User u, long viewer) {
        return map("id", u.id, "uid", u.id, "userimg", u.userimg, "username", u.username, "gender", u.gender,
                "authtype", u.authtype, "signature", u.signature, "isfans", follows.contains(viewer + ":" + u.id) ? 1 : 0);
    }

    Map<String, Object> subscriptionJson(User u, long viewer) {
        return map("id", u.id, "mediaid", u.id, "username", u.username, "userimg", u.userimg, "descinfo", u.descinfo,
                "authtype", u.authtype, "flag", subscriptions.contains(viewer + ":" + u.id));
    }

    Map<String, Object> mine(User u, long viewer) {
        long id = u.id;
        return map("id", id, "authtype", u.authtype, "userimg", u.userimg, "signature", u.signature, "gender", u.gender,
                "username", u.username,
                "carecount", follows.stream().filter(f -> f.startsWith(id + ":")).count(),
                "dycount", subscriptions.stream().filter(f -> f.startsWith(id + ":")).count(),
                "fanscount", follows.stream().filter(f -> f.endsWith(":" + id)).count(),
                "msgcount", messages.stream().filter(m -> m.uid == id).count(),
                "favourcount", collections.stream().filter(c -> c[0] == id).count(),
                "pointcount", comments.stream().filter(c -> c.uid == id).count(),
                "articlecount", articles(i -> i.authorid == id && (viewer == id ? i.verifystatus != -2 : i.verifystatus == 2)).size(),
                "isfans", follows.contains(viewer + ":" + id) ? 1 : 0,
                "istake", subscriptions.contains(viewer + ":" + id) ? 1 : 0);
    }

    List<User> matching(String keyword, Predicate<User> filter) {
        return users.values().stream().filter(u -> filter.test(u) && (empty(keyword) || u.username.contains(keyword.trim())))
                .collect(Collectors.toList());
    }

    // ---------- endpoints ----------

    synchronized Object call(String path, StubServer.Req r) {
        if (path.equals("/sns/userinfo")) {
            String openid = r.get("openid");
            // WeChat's own /sns/userinfo also answers with nickname, sex, headimgurl and other
            // profile fields and rejects an invalid access_token; this stub accepts any non-empty
            // token and gives back only the openid and a unionid made from the openid's MD5.
            return empty(openid) || empty(r.get("access_token")) ? map("errcode", 40003, "errmsg", "invalid openid")
                    : map("openid", openid, "unionid", "union-" + md5(openid).substring(0, 16));
        }
        if (!path.startsWith("/zishu_")) {
            return null;
        }
        if (empty(r.get("verifysignature"))) {
            return fail("签名错误");
        }
        User me = user(r, "uid");
        long uid = r.num("uid");
        switch (path) {
            // ----- start, account -----
            case "/zishu_guidepage":
                return ok(seed.guide.stream().map(g -> base + g).collect(Collectors.toList()));
            case "/zishu_getsecuritycode": {
                String phone = r.get("phonenumber");
                if (phone == null || !phone.matches("1[3-9]\\d{9}")) return fail("手机号格式不正确");
                if (users.values().stream().anyMatch(u -> phone.equals(u.phonenumber))) {
                    return map("status", 6, "message", "手机号已存在", "data", null, "total", 0);
                }
                sendCode(phone);
                return ok(null);
            }
            case "/zishu_userregister": {
                String phone = r.get("phonenumber");
                if (users.values().stream().anyMatch(u -> phone.equals(u.phonenumber))) return fail("手机号已存在");
                if (!checkCode(phone, r.get("securitycode"))) return fail("验证码错误");
                if (empty(r.get("pwd"))) return fail("请输入密码");
                User u = new User();
                u.id = nextId++;
                u.phonenumber = phone;
                u.pwd = r.get("pwd");
                u.username = "用户" + phone.substring(7);
                u.gender = -1; // not chosen yet
                users.put(u.id, u);
                return ok(userJson(u));
            }
            case "/zishu_login": {
                String name = r.get("loginname");
                User u = users.values().stream().filter(x -> name != null && (name.equals(x.phonenumber) || name.equals(x.email)))
                        .findFirst().orElse(null);
                if (u == null) return fail("账号不存在");
                if (u.pwd == null || !u.pwd.equals(r.get("pwd"))) return fail("密码错误");
                return ok(userJson(u));
            }
            case "/zishu_thirdpartylogin": {
                int platform = (int) r.num("thirdtype");
                String mbuid = r.get("mbuid");
                if (empty(mbuid)) return fail("授权信息不完整");
                User u = users.values().stream().filter(x -> x.bindings.stream().anyMatch(b -> b.platformId == platform && mbuid.equals(b.mbuid)))
                        .findFirst().orElse(null);
                if (u == null) {
                    u = new User();
                    u.id = nextId++;
                    u.username = empty(r.get("screenname")) ? "用户" + u.id : r.get("screenname");
                    u.userimg = empty(r.get("imageurl")) ? null : r.get("imageurl");
                    u.gender = empty(r.get("gender")) ? -1 : (int) r.num("gender");
                    users.put(u.id, u);
                    bind(u, platform, r);
                }
                return ok(userJson(u));
            }
            case "/zishu_completeinfo":
            case "/zishu_updatebaseinfo": {
                if (me == null) return fail("用户不存在");
                String action = path.equals("/zishu_completeinfo") ? "12" : r.get("action");
                String name = r.get("username");
                if (action.contains("1")) {
                    if (empty(name)) return fail("请输入昵称");
                    if (users.values().stream().anyMatch(u -> u != me && name.equals(u.username))) return fail("昵称已被使用");
                    me.username = name;
                }
                if (action.contains("2")) me.gender = (int) r.num("gender");
                if (action.equals("3")) me.signature = r.get("signature");
                return ok(null);
            }
            case "/zishu_uploadheadimg": {
                if (me == null || !r.files.containsKey("midlimg")) return fail("上传失败");
                String name = "/u" + uid + "_" + (nextId++) + ".jpg";
                store("/avatar/180" + name, r.files.getOrDefault("bigimg", r.files.get("midlimg")));
                store("/avatar/30" + name, r.files.getOrDefault("smallimg", r.files.get("midlimg")));
                me.userimg = store("/avatar/50" + name, r.files.get("midlimg"));
                return ok(me.userimg);
            }
            case "/zishu_findpwdgetsecuritycode": {
                String phone = r.get("phonenumber");
                if (users.values().stream().noneMatch(u -> phone != null && phone.equals(u.phonenumber))) return fail("该手机号未注册");
                sendCode(phone);
                return ok(null);
            }
            case "/zishu_verifypac":
                if (!checkCode(r.get("phonenumber"), r.get("securitycode"))) return fail("验证码错误");
                verifiedPhones.add(r.get("phonenumber"));
                return ok(null);
            case "/zishu_resetpwd": {
                String phone = r.get("phonenumber");
                if (!verifiedPhones.remove(phone)) return fail("请先验证手机号");
                users.values().stream().filter(u -> phone.equals(u.phonenumber)).forEach(u -> u.pwd = r.get("newpwd"));
                return ok(null);
            }
            case "/zishu_bdphcheck": {
                String phone = r.get("phonenumber");
                if (me == null) return fail("用户不存在");
                if (phone == null || !phone.matches("1[3-9]\\d{9}")) return fail("手机号格式不正确");
                if (users.values().stream().anyMatch(u -> u != me && phone.equals(u.phonenumber))) return fail("该手机号已被绑定");
                sendCode(phone);
                return ok(me.pwd == null ? 1 : 0);
            }
            case "/zishu_bindingphone": {
                if (me == null) return fail("用户不存在");
                if (!checkCode(r.get("phonenumber"), r.get("securitycode"))) return fail("验证码错误");
                me.phonenumber = r.get("phonenumber");
                if (me.pwd == null) me.pwd = r.get("pwd");
                return ok(null);
            }
            case "/zishu_getbdphonedetail":
                if (me == null) return fail("用户不存在");
                return ok(map("phonenumber", me.phonenumber, "flag", me.bindings.isEmpty() ? 0 : 1, "ispwd", me.pwd == null ? 0 : 1));
            case "/zishu_cancelbdphone":
                if (me == null || me.phonenumber == null || !me.phonenumber.equals(r.get("phonenumber"))) return fail("手机号不匹配");
                if (me.bindings.isEmpty()) return fail("请先绑定其他登录方式");
                me.phonenumber = null;
                return ok(null);
            case "/zishu_getbindingaccount":
                if (me == null) return fail("用户不存在");
                return ok(me.bindings.stream().map(b -> map("mbuid", b.mbuid, "accesstoken", b.accesstoken, "tokentime", b.tokentime,
                        "expiresIn", b.expiresin == null ? 0 : Integer.parseInt(b.expiresin), "screenname", b.screenname,
                        "platformId", b.platformId)).collect(Collectors.toList()));
            case "/zishu_bindingaccount": {
                int platform = (int) r.num("thirdtype");
                String mbuid = r.get("mbuid");
                if (me == null || empty(mbuid)) return fail("授权信息不完整");
                if (me.bindings.stream().anyMatch(b -> b.platformId == platform)) return fail("已绑定该平台");
                if (users.values().stream().anyMatch(u -> u.bindings.stream().anyMatch(b -> b.platformId == platform && mbuid.equals(b.mbuid)))) {
                    return fail("该账号已绑定其他用户");
                }
                bind(me, platform, r);
                return ok(null);
            }
            case "/zishu_unwrapaccount":
                if (me == null || !me.bindings.removeIf(b -> b.mbuid.equals(r.get("mbuid")))) return fail("未绑定该账号");
                return ok(null);
            case "/zishu_checkversion": {
                Map<String, Object> version = new HashMap<>(seed.version);
                version.put("url", base + version.get("url"));
                return ok(version);
            }
            case "/zishu_viewfeedback":
                if (empty(r.get("content"))) return fail("请输入反馈内容");
                feedback.add(new HashMap<>(r.params));
                return ok(null);
            case "/zishu_actionlog":
                actionLog.add(new HashMap<>(r.params));
                System.out.println("[actionlog] " + r.params.get("actiontype") + " uid=" + r.params.get("uid"));
                return ok(null);
            case "/zishu_push":
                return ok(items.containsKey(push) ? List.of(infoJson(items.get(push))) : List.of());

            // ----- reading -----
            case "/zishu_getallinformation":
                return page(articles(i -> i.verifystatus == 2), r, this::infoJson);
            case "/zishu_getreportorexample":
                return page(articles(i -> i.verifystatus == 2 && i.type == r.num("type")), r, this::infoJson);
            case "/zishu_getindustry":
                return page(articles(i -> i.verifystatus == 2 && !empty(i.industry)), r, this::infoJson);
            case "/zishu_getactivity":
                return page(items.values().stream().filter(i -> i.activity)
                        .sorted(Comparator.comparing((Item i) -> i.begintime).reversed()).collect(Collectors.toList()), r, this::activityJson);
            case "/zishu_getbanner":
                return ok(seed.banners.getOrDefault(r.get("number"), List.of()).stream().filter(b -> items.containsKey(((Number) b.get("fid")).longValue()))
                        .map(b -> {
                            Item i = items.get(((Number) b.get("fid")).longValue());
                            return map("imgurl", i.imgurl, "fid", i.id, "title", i.title, "type", i.activity ? 1 : 0, "number", b.get("number"));
                        }).collect(Collectors.toList()));
            case "/zishu_getnewsdetail": {
                Item i = items.get(r.num("fid"));
                if (i == null || i.activity || i.verifystatus != 2) return fail("文章不存在");
                return ok(map("id", i.id, "title", i.title, "classname", i.type == 10 ? "报告" : i.type == 11 ? "案例" : "大众资讯",
                        "txtdetail", i.txtdetail, "fromsource", i.fromsource, "url", i.url, "createtime", i.createtime,
                        "readcount", i.readcount, "tags", i.tags, "dingcount", i.dingcount, "point", i.point, "ishot", i.ishot ? "1" : "0"));
            }
            case "/zishu_getrecomment":
                return ok(articles(i -> i.verifystatus == 2).stream().sorted(Comparator.comparingInt((Item i) -> -i.dingcount))
                        .limit(5).map(this::infoJson).collect(Collectors.toList()));
            case "/zishu_getactivitydetail": {
                Item i = items.get(r.num("aid"));
                if (i == null || !i.activity) return fail("活动不存在");
                return ok(map("aid", i.id, "activityname", i.title, "activityprice", i.price, "begintime", i.begintime,
                        "endtime", i.endtime, "ishot", i.ishot, "address", i.address, "peoplecount", i.peoplecount,
                        "activitydetail", i.txtdetail, "fromsource", i.fromsource, "organizer", i.organizer,
                        "sponsors", i.sponsors, "url", i.url, "imgurl", i.imgurl, "dingcount", i.dingcount));
            }
            case "/zishu_getrecommendactivity":
                return ok(items.values().stream().filter(i -> i.activity).sorted(Comparator.comparing((Item i) -> !i.ishot))
                        .limit(5).map(this::activityJson).collect(Collectors.toList()));
            case "/zishu_checksupport":
                return ok(likes.contains(uid + ":" + r.num("fid")) ? 1 : 0);
            case "/zishu_supportnews": {
                Item i = items.get(r.num("fid"));
                if (i == null || me == null) return fail("内容不存在");
                boolean like = "1".equals(r.get("action"));
                if (like ? likes.add(uid + ":" + i.id) : likes.remove(uid + ":" + i.id)) i.dingcount += like ? 1 : -1;
                return ok(null);
            }
            case "/zishu_checkcollect":
                return ok(collections.stream().anyMatch(c -> c[0] == uid && c[1] == r.num("fid")) ? 1 : 0);
            case "/zishu_collectorcancel": {
                if (me == null) return fail("用户不存在");
                for (String f : r.get("fid").split(",")) {
                    long fid = Long.parseLong(f.trim());
                    if (!items.containsKey(fid)) return fail("内容不存在");
                    collections.removeIf(c -> c[0] == uid && c[1] == fid);
                    if ("1".equals(r.get("action"))) collections.add(0, new long[]{uid, fid, nextId++});
                }
                return ok(null);
            }
            case "/zishu_getmycollectlist":
                return page(collections.stream().filter(c -> c[0] == uid).collect(Collectors.toList()), r, c -> {
                    Item i = items.get(c[1]);
                    return map("cid", c[2], "title", i.title, "createtimestr", i.activity ? i.begintime : i.createtime,
                            "fromsource", i.activity ? i.organizer : i.fromsource, "imgurl", i.imgurl,
                            "type", i.activity ? 12 : i.type, "ftid", i.id, "pointcount", commentCount(i.id));
                });

            // ----- comments -----
            case "/zishu_getcommentlist":
                return page(comments.stream().filter(c -> c.fid == r.num("fid")).collect(Collectors.toList()), r, c -> {
                    User u = users.get(c.uid);
                    return map("cid", c.cid, "ftid", c.fid, "uid", c.uid, "userimg", u.userimg, "username", u.username,
                            "cinfo", c.cinfo, "publishtime", c.publishtime, "issupport", c.likes.contains(uid) ? 1 : 0,
                            "goodnum", c.likes.size(), "badnum", 0, "attitude", "1");
                });
            case "/zishu_publishcomment": {
                Item i = items.get(r.num("fid"));
                if (me == null || i == null) return fail("内容不存在");
                if (empty(r.get("content"))) return fail("请输入评论内容");
                Comment c = new Comment();
                c.cid = nextId++;
                c.fid = i.id;
                c.uid = uid;
                c.cinfo = r.get("content");
                c.publishtime = now();
                comments.add(0, c);
                if (i.authorid != 0 && i.authorid != uid) message(i.authorid, me.username + " 评论了您的文章《" + i.title + "》");
                return ok(null);
            }
            case "/zishu_cmpraorcancel": {
                Comment c = comments.stream().filter(x -> x.cid == r.num("pointid")).findFirst().orElse(null);
                if (c == null || me == null) return fail("评论不存在");
                if ("1".equals(r.get("action"))) c.likes.add(uid);
                else c.likes.remove(uid);
                return ok(null);
            }
            case "/zishu_getviewpoint":
                return page(comments.stream().filter(c -> c.uid == r.num("targetuid")).collect(Collectors.toList()), r, c -> {
                    Item i = items.get(c.fid);
                    return map("id", c.cid, "articleid", i.id, "title", i.title, "imgurl", i.imgurl,
                            "action", c.likes.contains(uid) ? 1 : 0, "cinfo", c.cinfo, "publishtime", c.publishtime,
                            "type", i.activity ? 12 : i.type, "fromsource", i.fromsource, "isavailable", true,
                            "upcount", c.likes.size(), "point", i.point, "createtime", i.createtime);
                });
            case "/zishu_deletepoint": {
                Set<Long> ids = Arrays.stream(r.get("pointids").split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
                if (!comments.removeIf(c -> c.uid == uid && ids.contains(c.cid))) return fail("评论不存在");
                return ok(null);
            }

            // ----- search, ranking -----
            case "/zishu_gethotkeywords":
                return ok(hotKeywords.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .limit(Math.max(1, r.num("keywordsize"))).map(Map.Entry::getKey).toArray(String[]::new));
            case "/zishu_getindustrykeywords":
                return ok(articles(i -> i.verifystatus == 2 && !empty(i.industry)).stream()
                        .collect(Collectors.groupingBy(i -> i.industry, Collectors.counting())).entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).map(Map.Entry::getKey).toArray(String[]::new));
            case "/zishu_keywordsearch": {
                String key = r.get("keyword") == null ? "" : r.get("keyword").trim();
                boolean industry = "1".equals(r.get("isindustry"));
                if (!industry && !key.isEmpty() && r.page() == 1) hotKeywords.merge(key, 1, Integer::sum);
                return page(articles(i -> i.verifystatus == 2 && (industry ? key.equals(i.industry)
                        : i.title.contains(key) || (i.tags != null && i.tags.contains(key)))), r, this::infoJson);
            }
            case "/zishu_getrankinglist": {
                String action = r.get("actiontype");
                Function<User, Integer> heat = u -> (int) ("110".equals(action) ? articles(i -> i.authorid == u.id && i.verifystatus == 2).size()
                        : "120".equals(action) ? comments.stream().filter(c -> c.uid == u.id).count()
                        : follows.stream().filter(f -> f.endsWith(":" + u.id)).count());
                List<User> ranked = users.values().stream().sorted(Comparator.comparing(heat).reversed()).collect(Collectors.toList());
                int mine = ranked.indexOf(me) + 1;
                return ok(ranked.stream().map(u -> map("id", u.id, "authtype", u.authtype, "userimg", u.userimg,
                        "username", u.username, "flag", mine, "heat", heat.apply(u))).collect(Collectors.toList()));
            }

            // ----- people -----
            case "/zishu_getmycenterinfo":
                return me == null ? fail("用户不存在") : ok(mine(me, uid));
            case "/zishu_gethimcenterinfo": {
                User target = user(r, "targetuid");
                return target == null ? fail("用户不存在") : ok(mine(target, uid));
            }
            case "/zishu_careorcancel": {
                User target = user(r, "targetuid");
                if (me == null || target == null) return fail("用户不存在");
                if (target == me) return fail("不能关注自己");
                if ("1".equals(r.get("action"))) {
                    if (follows.add(uid + ":" + target.id)) message(target.id, me.username + " 关注了您");
                } else {
                    follows.remove(uid + ":" + target.id);
                }
                return ok(null);
            }
            case "/zishu_getmyfanslist":
                return page(matching(r.get("keyword"), u -> follows.contains(u.id + ":" + uid)), r, u -> fansJson(u, uid));
            case "/zishu_getattention":
                return page(matching(r.get("keyword"), u -> follows.contains(uid + ":" + u.id)), r, u -> fansJson(u, uid));
            case "/zishu_getalluserlist":
                return page(matching(r.get("keyword"), u -> u.id != uid).stream()
                        .sorted(Comparator.comparing((User u) -> follows.contains(uid + ":" + u.id))).collect(Collectors.toList()), r, u -> fansJson(u, uid));
            case "/zishu_getnocareuserlist":
                return page(matching(r.get("keyword"), u -> u.id != uid && !follows.contains(uid + ":" + u.id)), r, u -> fansJson(u, uid));
            case "/zishu_getmymsglist":
                return page(messages.stream().filter(m -> m.uid == uid).collect(Collectors.toList()), r,
                        m -> map("msgid", m.msgid, "createtime", m.createtime, "msg", m.msg));
            case "/zishu_deletemsg": {
                Set<String> ids = new HashSet<>(Arrays.asList(r.get("msgids").split(",")));
                boolean all = "1".equals(r.get("action"));
                messages.removeIf(m -> m.uid == uid && (all || ids.contains(m.msgid + "")));
                return ok(null);
            }

            // ----- media and subscriptions -----
            case "/zishu_getsubscription":
                return page(matching(null, u -> subscriptions.contains(uid + ":" + u.id)), r, u -> subscriptionJson(u, uid));
            case "/zishu_getsubscriptionlist":
                return page(matching(null, u -> u.authtype >= 2), r, u -> subscriptionJson(u, uid));
            case "/zishu_searchmediabyname":
                return page(matching(r.get("medianame"), u -> u.authtype >= 2), r, u -> subscriptionJson(u, uid));
            case "/zishu_subscriptionone":
            case "/zishu_cancelsubscription": {
                User media = user(r, "mediaid");
                if (me == null || media == null || media.authtype < 2) return fail("该用户不是媒体号");
                if (path.equals("/zishu_subscriptionone")) subscriptions.add(uid + ":" + media.id);
                else subscriptions.remove(uid + ":" + media.id);
                return ok(null);
            }
            case "/zishu_getsubfocuslist": {
                String key = r.get("keyword");
                return page(articles(i -> i.verifystatus == 2 && subscriptions.contains(uid + ":" + i.authorid)
                        && (empty(key) || i.title.contains(key.trim()))), r, i -> map("id", i.id, "imgurl", i.imgurl, "title", i.title,
                        "fromsource", i.fromsource, "publishtime", i.createtime, "authtype", users.get(i.authorid).authtype,
                        "authorid", i.authorid, "dingcount", i.dingcount, "pointcount", commentCount(i.id),
                        "issupport", likes.contains(uid + ":" + i.id) ? 1 : 0, "point", i.point));
            }

            // ----- own articles -----
            case "/zishu_getarticlebyuid":
                return page(articles(i -> i.authorid == uid && ("1".equals(r.get("action")) ? i.verifystatus != -2 : i.verifystatus == 2)), r,
                        i -> map("id", i.id, "title", i.title, "imgurl", i.imgurl, "createtime", i.createtime,
                                "pointcount", commentCount(i.id), "verifystatus", i.verifystatus));
            case "/zishu_articlehandle": {
                Item i = items.get(r.num("fid"));
                if (i == null || i.activity || i.authorid != uid) return fail("文章不存在");
                Map<String, Integer> next = Map.of("1", 1, "2", 0, "-1", -1, "-2", -2);
                if (!next.containsKey(r.get("action"))) return fail("操作无效");
                i.verifystatus = next.get(r.get("action"));
                return ok(null);
            }
            case "/zishu_articleuploadimg":
                if (me == null || !r.files.containsKey("coverimg")) return fail("请选择图片");
                return ok(store("/upload/cover" + (nextId++) + ".jpg", r.files.get("coverimg")));
            case "/zishu_fasterediting": {
                if (me == null) return fail("用户不存在");
                if (me.authstatus < 2) return fail("请先通过自媒体认证或者机构媒体认证");
                if (empty(r.get("title")) || empty(r.get("content"))) return fail("请填写标题和正文");
                Item i = r.num("fid") != 0 ? items.get(r.num("fid")) : new Item();
                if (i == null || (i.id != 0 && i.authorid != uid)) return fail("文章不存在");
                if (i.id == 0) {
                    i.id = nextId++;
                    i.authorid = uid;
                    items.put(i.id, i);
                }
                i.title = r.get("title");
                i.txtdetail = r.get("content");
                i.keyword = r.get("keyword");
                i.tags = r.get("keyword");
                i.remark = r.get("remark");
                i.type = (int) r.num("type");
                i.classid = (int) r.num("classid");
                i.fromsource = me.username;
                i.createtime = now();
                if (!empty(r.get("imgurl"))) i.imgurl = r.get("imgurl");
                i.verifystatus = "1".equals(r.get("action")) ? 1 : 0;
                return ok(null);
            }
            case "/zishu_articledetailbyuid": {
                Item i = items.get(r.num("fid"));
                if (i == null || i.activity || i.authorid != uid) return fail("文章不存在");
                return ok(map("fid", i.id, "title", i.title, "createtime", i.createtime, "remark", i.remark, "keyword", i.keyword,
                        "content", i.txtdetail, "imburl", i.imgurl, "type", i.type, "classid", i.classid, "verifystatus", i.verifystatus));
            }

            // ----- verification -----
            case "/zishu_checkauth":
                return me == null ? fail("用户不存在") : ok(map("authtype", me.authtype, "authstatus", me.authstatus, "content", ""));
            case "/zishu_authdocument":
                return ok(seed.authDocs);
            case "/zishu_pgdocument": {
                if (me == null || me.authtype == 0) return fail("尚未认证");
                int level = 91 + 10 * me.authtype;
                return ok(map("authtype", level, "authstatus", me.authstatus, "content", seed.levels.get(level + "")));
            }
            case "/zishu_personapprove":
            case "/zishu_mediaapprove":
            case "/zishu_orgapprove": {
                if (me == null) return fail("用户不存在");
                if (me.authstatus == -1) return fail("您的认证信息正在审核中");
                String name = path.equals("/zishu_orgapprove") ? r.get("orgname") : r.get("name");
                if (empty(name) || empty(r.get("papernum")) || empty(r.get("desc"))) return fail("请填写完整信息");
                if (r.get("phonenum") == null || !r.get("phonenum").matches("1[3-9]\\d{9}")) return fail("手机号格式不正确");
                if (!path.equals("/zishu_personapprove") && empty(r.get("medianame"))) return fail("请填写媒体名称");
                if (!r.files.containsKey("paperimg")) return fail("请上传证件照片");
                Map<String, String> application = new HashMap<>(r.params);
                application.put("kind", path);
                application.put("paperimg", store("/upload/paper" + (nextId++) + ".jpg", r.files.get("paperimg")));
                approvals.add(application);
                me.authstatus = -1;
                return ok(null);
            }
        }
        return null;
    }

    void bind(User u, int platform, StubServer.Req r) {
        Binding b = new Binding();
        b.platformId = platform;
        b.mbuid = r.get("mbuid");
        b.accesstoken = r.get("accesstoken");
        b.screenname = empty(r.get("screenname")) ? u.username : r.get("screenname");
        b.expiresin = r.get("expiresin");
        b.tokentime = now();
        u.bindings.add(b);
    }
}
