/*
 * Wraps each account-server endpoint in a static method. Each method builds a list of key/value
 * parameters, sends it with HttpUtils.request to a URL from buildUrl, and parses the reply into a
 * Gson JsonObject. Every method adds the fixed DYDS_VERSION value. Every method except postInstall
 * passes its list through signParams, which drops empty values and appends appid, ts and sign. Any
 * exception during the request or parsing is logged and becomes a null return, so callers must
 * treat null as failure. The base URL is re-read from two static fields on every call, so changing
 * either field or the icon flag affects the next request.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: every member is static, and the only mutable shared state is the pair
 * of base-URL fields below.
 */
class AccountServerApi {
    /**
     * Chosen by buildUrl when AppUtils.getIconFlag() returns true. It is protected and not final,
     * so code in this package can replace it, and the next buildUrl call picks up the new value.
     */
    protected static String primaryBaseUrl = "https://acc.api-host.example/AccountServer/";
    /**
     * Chosen when the icon flag is false. The same reassignment rule applies as for
     * primaryBaseUrl.
     */
    protected static String fallbackBaseUrl = "https://account.backup-host.example/AccountServer/";

    private static final Logger logger = LoggerFactory
            .getLogger(AccountServerApi.class);
    /**
     * One Gson instance parses every reply. Each method asks only for a generic JsonObject, so the
     * fields inside the reply are checked by callers, not here.
     */
    private static final Gson gson = new Gson();
    /**
     * Sent under the key version by every endpoint method. It is part of the signed value string
     * everywhere except postInstall, which does not sign.
     */
    private static final String DYDS_VERSION = "1.5.1803081756";

    /**
     * 功能描述：url拼接
     *
     * @param path 方法名称
     * @return url
     */
    private static String buildUrl(String path) {
        // The flag is read on each call rather than cached, so two consecutive requests can go to
        // different hosts if the flag changes between them. Example: with the flag true and path
        // "signin.json", the result is primaryBaseUrl followed directly by "signin.json", joined
        // by the trailing slash already in the base string.
        return (AppUtils.getIconFlag() ? primaryBaseUrl : fallbackBaseUrl) + path;
    }

    /**
     * 功能描述：显示安装的广告
     *
     * @return 对应的结果
     */
    protected static JsonObject showInstallClick(String unid) {
        try {
            // The list order here is the order in which the surviving entries are sent. The
            // signature ignores this order and follows key order inside signParams.
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // A null or empty unid is dropped by signParams, leaving a request that carries only
            // version and the signing fields.
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("version", DYDS_VERSION));

            // signParams is called inline, so the ts it adds is read from the clock at the moment
            // of sending rather than when the list was built.
            String response = HttpUtils.request(buildUrl("showinstallclick.json"),
                    signParams(list));
            // A reply that is not a JSON object makes Gson throw, and the catch below turns that
            // into null, the same result as a network failure.
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            // The stack trace is logged, but the caller only sees the null return and cannot tell
            // a transport error from a parse error.
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：安装广告达到奖励
     *
     * @param unid          唯一id
     * @param click_reward  点击奖励
     * @param install_award 安装奖励
     * @return 结果
     */
    protected static JsonObject rewardInstallClick(String unid,
                                                   int click_reward, int install_award) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("click_reward", String.valueOf(click_reward)));
            // The install_award argument goes out under the key install_reward, while the click
            // amount keeps the key click_reward. Both ints are sent as decimal strings, e.g. 5
            // becomes "5".
            list.add(new ParamEntry("install_reward", String
                    .valueOf(install_award)));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("rewardinstallclick.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：上报安装信息（参数不签名）
     *
     * @param jsonvalue json字符串
     * @return 结果
     */
    protected static JsonObject postInstall(String jsonvalue) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("jsonvalue", jsonvalue));
            list.add(new ParamEntry("version", DYDS_VERSION));
            // Unlike every other method, this list is sent unsigned: no appid, ts or sign is
            // added, and empty or null values are not filtered out, so a null jsonvalue reaches
            // HttpUtils.request as it is.
            String response = HttpUtils.request(buildUrl("install.json"), list);
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：发送确认
     *
     * @param ack 确认标识
     */
    protected static JsonObject postAck(String ack) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // The ack value is signed together with version. If ack is empty, the request still
            // goes out, carrying only version and the signing fields.
            list.add(new ParamEntry("ack", ack));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("ack.json"), signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：查询服务器时间
     */
    protected static JsonObject queryTime() {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // Only version is supplied, but signParams still appends appid, ts and sign. The
            // signed string is therefore the app key, then the version value, then the timestamp.
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("querytime.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：更多app
     *
     * @return 对应的结果
     */
    protected static JsonObject queryMoreAppList(int icon_flag) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // The icon_flag argument is sent under the key type as its decimal string, e.g. 2
            // becomes "2". Because it is an int, it is never dropped as empty.
            list.add(new ParamEntry("type", String.valueOf(icon_flag)));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("moreapplist.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：保存数据
     *
     * @return 结果
     */
    protected static JsonObject storeData(String unid, String deviceid,
                                          String jsonvalue) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("deviceid", deviceid));
            // The jsonvalue argument travels under the key store. If it is null or empty,
            // signParams drops it and the request carries only unid, deviceid and version.
            list.add(new ParamEntry("store", jsonvalue));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("storedata.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：查询app的属性
     */
    protected static JsonObject queryAppConfig(String prop_key) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // An empty prop_key is dropped, so the server receives no key name at all rather than
            // an empty one.
            list.add(new ParamEntry("prop_key", prop_key));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("queryappconfig.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：还原数据
     *
     * @param fetch 获取
     * @return 结果
     */
    protected static JsonObject restoreData(String unid, String deviceid,
                                            boolean fetch) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("deviceid", deviceid));
            // limit is always the literal string "true". Only fetch varies with the argument, as
            // "true" or "false".
            list.add(new ParamEntry("limit", String.valueOf(true)));
            list.add(new ParamEntry("fetch", String.valueOf(fetch)));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("restoredata.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：开始一个订单
     *
     * @param unid        唯一id
     * @param product     产品
     * @param payChannel  支付渠道
     * @param productdesc 支付载荷
     * @param subChannel  子渠道
     * @return 结果
     */
    protected static JsonObject startOrder(String unid, String product,
                                           int payChannel, String productdesc, String subChannel) {
        // productdesc goes out as pay_load.
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("product", product));
            // payChannel is sent as its decimal string. A null or empty subChannel or product is
            // left out by signParams instead of being sent blank.
            list.add(new ParamEntry("pay_channel", String.valueOf(payChannel)));
            list.add(new ParamEntry("pay_load", productdesc));
            list.add(new ParamEntry("sub_channel", subChannel));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("startorder.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：激活码
     *
     * @param cdKey 激活码
     * @param unid  唯一标示
     * @return 结果
     */
    protected static JsonObject useCdKey(String unid, String cdKey) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // The list puts cdkey before unid, and the signature also concatenates them in that
            // order, because "cdkey" sorts before "unid" and "version".
            list.add(new ParamEntry("cdkey", cdKey));
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("usecdkey.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：完成google支付
     *
     * @param data      数据
     * @param signature 签名
     * @param txid      订单id，为空时不上传
     * @return 返回的结果
     */
    protected static JsonObject finishGoogleOrder(String data,
                                                  String signature, String txid) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("google_data", data));
            list.add(new ParamEntry("google_signature", signature));
            // A null or empty txid is skipped here, so the order_txid key appears only when a
            // value is present. signParams would also drop it.
            if (StringHelper.isNotEmpty(txid)) {
                list.add(new ParamEntry("order_txid", txid));
            }

            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("finishgoogleorder.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：创建ipayNow支付的数据
     *
     * @param jsonvalue json字符串
     */
    public static JsonObject createIpayNowData(String jsonvalue) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // This is the only public endpoint method, so it can be called from outside this
            // package. The JSON string is sent under the key json.
            list.add(new ParamEntry("json", jsonvalue));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("createipaynowdata.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：忘记密码
     *
     * @param accountid 账号id
     * @param email     邮箱
     */
    protected static JsonObject forgetPassword(String accountid, String email) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // Both fields are optional as far as this code is concerned: either one being empty
            // simply removes it from the request and from the signed string.
            list.add(new ParamEntry("accountid", accountid));
            list.add(new ParamEntry("email", email));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("forgetpwd.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：绑定账号
     *
     * @param deviceid    当前的deviceid
     * @param pwd         密码
     * @param email       邮箱
     * @param destaccount 目标账号
     */
    protected static JsonObject bindAccount(String deviceid, String pwd,
                                            String email, String destaccount) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // The destination account, not the current one, is sent as accountid, and deviceid
            // carries the calling device. client is the fixed string "3", which is always signed
            // because it is never empty.
            list.add(new ParamEntry("accountid", destaccount));
            list.add(new ParamEntry("pwd", pwd));
            list.add(new ParamEntry("email", email));
            list.add(new ParamEntry("deviceid", deviceid));
            list.add(new ParamEntry("client", "3"));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("bindingaccount.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：修改密码
     *
     * @param accountid 账号id
     * @param oldpwd    旧密码
     * @param newpwd    新密码
     */
    protected static JsonObject editPassword(String accountid, String oldpwd,
                                             String newpwd) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("accountid", accountid));
            // The old and new passwords go under opwd and npwd. In the signed string the values
            // appear in key order: accountid, npwd, opwd, version.
            list.add(new ParamEntry("opwd", oldpwd));
            list.add(new ParamEntry("npwd", newpwd));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("editpwd.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：登录操作
     *
     * @param accountid accountid
     * @param pwd       密码
     * @return 返回结果
     */
    protected static JsonObject signIn(String accountid, String pwd) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // Credentials are sent as plain parameter values, and they are also part of the signed
            // value string in key order accountid, pwd, version.
            list.add(new ParamEntry("accountid", accountid));
            list.add(new ParamEntry("pwd", pwd));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("signin.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：查询appinfo
     *
     * @param deviceinfo 设备信息，可为null
     */
    protected static JsonObject queryAppInfo(String deviceinfo) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // A null deviceinfo is left out here, and signParams would drop an empty string too.
            // In either case only version and the signing fields are sent.
            if (null != deviceinfo) {
                list.add(new ParamEntry("deviceinfo", deviceinfo));
            }
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("appinfo.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：匿名登录
     *
     * @param deviceid deviceunid
     * @return 结果
     */
    protected static JsonObject anonymitySignIn(String deviceid) {
        // Sent with the same fixed client value as bindAccount.
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // deviceid is the only caller-supplied value, so if it is empty the request identifies
            // no device.
            list.add(new ParamEntry("deviceid", deviceid));
            list.add(new ParamEntry("client", "3"));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("anonymity.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：facebook登录
     *
     * @param fbid  facebook id
     * @param name  name
     * @param token 当前的token
     * @return 结果
     */
    protected static JsonObject facebookSignIn(String fbid, String name,
                                               String token) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("fbid", fbid));
            // The name argument is sent under the key fbname, and token is signed along with the
            // ids.
            list.add(new ParamEntry("fbname", name));
            list.add(new ParamEntry("token", token));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("fbsignin.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * Sends an account id, an alias and an image URL to the login endpoint. Any of the three that
     * is null or empty is dropped from both the request and the signature.
     */
    protected static JsonObject amazonSignIn(String accountId, String alias,
                                             String imgurl) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("accountid", accountId));
            list.add(new ParamEntry("alias", alias));
            list.add(new ParamEntry("imgurl", imgurl));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("amazonlogin.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：Google plus登录
     *
     * @param gpid     Google plus id
     * @param gpname   google plus name
     * @param email    邮箱
     * @param deviceid 设备id
     */
    protected static JsonObject googlePlusSignIn(String gpid, String gpname,
                                                 String email, String deviceid) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // The id and name go under gplusid and gplusname. email and deviceid are optional in
            // the same way as every other signed value.
            list.add(new ParamEntry("gplusid", gpid));
            list.add(new ParamEntry("gplusname", gpname));
            list.add(new ParamEntry("email", email));
            list.add(new ParamEntry("deviceid", deviceid));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("gplussignin.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：上传联系人
     *
     * @return 结果
     */
    protected static JsonObject uploadFriends(String me, String jsonvalue) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // me identifies the uploader, and the jsonvalue string is sent under friend_data.
            list.add(new ParamEntry("me", me));
            list.add(new ParamEntry("friend_data", jsonvalue));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("uploadfriends.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：注册
     *
     * @param accountid
     * @param pwd
     * @param email
     * @return JsonObject
     */
    protected static JsonObject signUp(String accountid, String pwd,
                                       String email) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // The key order for signing is accountid, email, pwd, version, so swapping two
            // arguments changes the signature as well as the stored data.
            list.add(new ParamEntry("accountid", accountid));
            list.add(new ParamEntry("pwd", pwd));
            list.add(new ParamEntry("email", email));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("signup.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * bind thirdparty
     *
     * @param unid,       alias unid
     * @param thirdtype,  type for third party
     * @param thirdpartyid,thirdparty unid
     * @param displayname,display name
     * @param force,      force bind
     */
    protected static JsonObject bindThirdParty(String unid, int thirdtype,
                                               String thirdpartyid, String displayname, boolean force) {
        // A null thirdpartyid or displayname is dropped by signParams like any empty value. force
        // is always sent as "true" or "false".
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("third_type", String.valueOf(thirdtype)));
            list.add(new ParamEntry("third_id", thirdpartyid));
            list.add(new ParamEntry("force", String.valueOf(force)));
            list.add(new ParamEntry("display_name", displayname));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("bindthirdparty.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * unbind thirdparty
     *
     * @param unid,      alias unid
     * @param thirdtype, type for third party
     */
    protected static JsonObject unbindThirdParty(String unid, int thirdtype) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // thirdtype goes out as its decimal string under third_type, the same key
            // bindThirdParty uses.
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("third_type", String.valueOf(thirdtype)));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("unbindthirdparty.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：查询排行榜信息
     *
     * @param bId,             bId
     * @param unid,            用户id
     * @param lboard_type,     排行榜类型
     * @param load_status,     加载状态
     * @param time_index,      时间指数
     * @param isShowFriendInfo 是否展示朋友的信息
     */
    protected static JsonObject queryLeaderboard(String bId, String unid,
                                                 int lboard_type, int load_status, int time_index,
                                                 String isShowFriendInfo) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // This endpoint takes the board id under b_id, whereas putLeaderboardScore and both
            // phase queries send it under bid.
            list.add(new ParamEntry("b_id", bId));
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("lboard_type", String.valueOf(lboard_type)));
            list.add(new ParamEntry("load_status", String.valueOf(load_status)));
            list.add(new ParamEntry("time_index", String.valueOf(time_index)));
            // isShowFriendInfo is passed through unchanged as a string under friend_status. A null
            // or empty value omits the key entirely.
            list.add(new ParamEntry("friend_status", isShowFriendInfo));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("querylboard.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：查询关卡排行榜信息
     *
     * @param bid 排行榜id
     */
    protected static JsonObject queryPhaseLeaderboard(String bid) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // Only the board id and version are sent. An empty bid leaves a request with no board
            // id.
            list.add(new ParamEntry("bid", bid));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("queryphaselboard.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：根据unid查询关卡排行榜信息
     *
     * @param bid  排行榜id
     * @param buid 用户id
     */

    protected static JsonObject queryPhaseLeaderboardByUnid(String bid, String buid) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("bid", bid));
            // The buid argument is sent under the key unid.
            list.add(new ParamEntry("unid", buid));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("queryphaselboardbyunid.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：上传排行榜信息
     *
     * @param unid,     用户id
     * @param b_id,     排行榜id
     * @param put_score 分数
     * @param put_time, 时间
     */
    protected static JsonObject putLeaderboardScore(String unid, String b_id,
                                                    int put_score, long put_time) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("unid", unid));
            list.add(new ParamEntry("bid", b_id));
            list.add(new ParamEntry("score", String.valueOf(put_score)));
            // put_time is a long and is sent as its full decimal string, e.g. 1700000000000 stays
            // all thirteen digits. score is the int value.
            list.add(new ParamEntry("put_time", String.valueOf(put_time)));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("putlboard.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：签名处理，丢弃空值参数，按key排序后拼接值计算签名
     */
    private static List<Entry<String, String>> signParams(
            List<Entry<String, String>> params) {

        // result keeps the caller's order for the surviving entries and is the list that gets
        // sent. sortedParams exists only to fix the order in which values are signed.
        List<Entry<String, String>> result = new ArrayList<Entry<String, String>>();

        // Keys sort in natural String order, so "cdkey" comes before "unid", which comes before
        // "version". If a key appears twice, only its last value is signed, while both entries
        // stay in result.
        TreeMap<String, String> sortedParams = new TreeMap<String, String>();

        // A null or empty params list is allowed: nothing is copied, and the request carries just
        // appid, ts and sign.
        if (null != params && params.size() > 0) {
            for (Entry<String, String> entry : params) {
                // Null and empty values are dropped from both the sent list and the signature, so
                // an optional argument left empty never appears in the request.
                if (StringHelper.isNotEmpty(entry.getValue())) {
                    sortedParams.put(entry.getKey(), entry.getValue());
                    result.add(entry);
                }
            }
        }

        // The same timestamp is used for the ts parameter and in the signed string, so the two
        // always match.
        long timeStamp = System.currentTimeMillis();
        // 添加appid
        result.add(new ParamEntry("appid", AppUtils.getAppId()));
        // 添加当前时间戳
        result.add(new ParamEntry("ts", String.valueOf(timeStamp)));
        StringBuffer waitingForMd5 = new StringBuffer();
        // The app key starts the signed string but is never added to result, so it is not sent.
        // appid is sent but is not part of the signed string.
        waitingForMd5.append(AppUtils.getAppKey());
        // Only values are concatenated, with no keys and no separators. Example: unid="u7",
        // version="V" and a timestamp of 1000 give appKey + "u7" + "V" + "1000".
        for (Entry<String, String> entry : sortedParams.entrySet()) {
            waitingForMd5.append(entry.getValue());
        }
        waitingForMd5.append(timeStamp);
        // getBytes() uses the platform default charset, so non-ASCII values are hashed in that
        // encoding. HashUtil.hash turns the bytes into the sign string.
        String sign = HashUtil.hash(waitingForMd5.toString().getBytes());
        // sign is appended last, so the final order is: the caller's surviving entries, then
        // appid, then ts, then sign.
        result.add(new ParamEntry("sign", sign));
        return result;
    }

    /**
     * 功能描述：记录事件
     *
     * @param targetid   targetid
     * @param eventkey   eventkey
     * @param eventvalue eventvalue
     */
    protected static JsonObject logEvent(String targetid, String eventkey,
                                         String eventvalue) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("targetid", targetid));
            list.add(new ParamEntry("eventkey", eventkey));
            // An empty eventvalue is dropped, so the event is recorded with only targetid and
            // eventkey.
            list.add(new ParamEntry("eventvalue", eventvalue));
            list.add(new ParamEntry("version", DYDS_VERSION));

            String response = HttpUtils.request(buildUrl("logevent.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：查询最近的事件
     *
     * @param targetid targetid
     * @param eventKey eventkey
     * @return jsonObject
     */
    protected static JsonObject queryLastEvent(String targetid, String eventKey) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            list.add(new ParamEntry("targetid", targetid));
            list.add(new ParamEntry("eventkey", eventKey));
            list.add(new ParamEntry("version", DYDS_VERSION));
            // The signed string covers eventkey, then targetid, then version, in key order rather
            // than list order.
            String response = HttpUtils.request(buildUrl("querylastevent.json"), signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：查询免费奖励对象
     *
     * @param aaid
     * @return 返回值
     */
    protected static JsonObject queryFreeRewardObjs(String aaid, String ANDROID_ID) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            // Both device identifiers are optional. When both are empty, only version and the
            // signing fields are sent.
            if (StringHelper.isNotEmpty(aaid)) {
                list.add(new ParamEntry("aaid", aaid));
            }
            if (StringHelper.isNotEmpty(ANDROID_ID)) {
                list.add(new ParamEntry("android_id", ANDROID_ID));
            }
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("queryfreerewardobjs.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：免费奖励点击
     *
     * @param aaid
     * @return 返回值
     */
    protected static JsonObject doFreeRewardClick(String appid, String aaid, String ANDROID_ID) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            if (StringHelper.isNotEmpty(aaid)) {
                list.add(new ParamEntry("aaid", aaid));
            }
            if (StringHelper.isNotEmpty(ANDROID_ID)) {
                list.add(new ParamEntry("android_id", ANDROID_ID));
            }
            // The appid argument goes out as install_appid, separate from the appid key that
            // signParams adds from AppUtils.getAppId().
            list.add(new ParamEntry("install_appid", appid));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("dofreerewardclick.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }

    /**
     * 功能描述：领取免费奖励
     *
     * @param aaid
     * @return 返回值
     */
    protected static JsonObject doFreeRewardGet(String appid, String aaid, String ANDROID_ID, String payload) {
        try {
            List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
            if (StringHelper.isNotEmpty(aaid)) {
                list.add(new ParamEntry("aaid", aaid));
            }
            if (StringHelper.isNotEmpty(ANDROID_ID)) {
                list.add(new ParamEntry("android_id", ANDROID_ID));
            }
            list.add(new ParamEntry("install_appid", appid));
            // payload is added unconditionally, but like any empty value it is dropped by
            // signParams when null or empty.
            list.add(new ParamEntry("payload", payload));
            list.add(new ParamEntry("version", DYDS_VERSION));
            String response = HttpUtils.request(buildUrl("dofreerewardget.json"),
                    signParams(list));
            return gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return null;
    }
}
