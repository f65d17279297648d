/*
 * Builds and sends the app's HTTP requests to its server, and builds the web page URLs it opens,
 * all through one shared instance obtained with getInstant. The request methods fill a HashMap of
 * form fields, usually with an "act" code and a passport, and hand it to do_req, or to
 * do_encrypt_req for sign-in, registration and password changes. Those two add the common fields
 * from appendCommParams, run the post inside a ConnectTask and give the raw response string to an
 * OnDataLoadEndListener. The instance also keeps the current User, a small string map and the
 * state of one progress notification. do_req, do_encrypt_req and the helpers that build hosts or
 * device fields read mContext, so getInstant must have been called with a Context first.
 */
package com.dk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.dk.bean.GiftInfo;
import com.dk.bean.LocationChild;
import com.dk.bean.User;
import com.dk.kiddie.R;
import com.torsavio.util.MBitmapUtil;
import com.torsavio.util.MNetWorkUtil;
import com.torsavio.util.MThreadManager;
import com.torsavio.util.MUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Calls the posting helpers submitPostData, submitPostDataWithRsa and upLoadFile unqualified from
 * MNetWorkUtil. The private constructor and the static conn field limit it to the one instance
 * handed out by getInstant.
 */
public class ConnectionUtil extends MNetWorkUtil {
    /**
     * Free-form string store on the shared instance. It lives only in memory, so values last as
     * long as the singleton does.
     */
    private HashMap<String,String> datas = new HashMap<String, String>();

    /**
     * Returns an empty string both for an unknown key and for a key stored with a null value, so
     * callers never get null from here.
     */
    public String get(String key){
        String value = datas.get(key);
        return (value==null)?"":value;
    }
    /**
     * Overwrites any earlier value for the key. A null value is stored as given and later read
     * back by get as an empty string.
     */
    public void set(String key,String value){
        datas.put(key,value);
    }
    /**
     * Key string passed unchanged to submitPostDataWithRsa by both do_encrypt_sync_req and
     * rsapost.
     */
    static final String key = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAuU11b/kDqkgHy5kUhqTTMtrQEsq5u4xFIcfo0tJUOVlOKJFaXoYHw3bLBIQPy+uvaDCi7uiV1jrE59MOR/Qr86QSftYDSMk8N29UOiCDy8jPrz4gtklpJxUKVl3kqzbnrKBPlRIgojE5Guo/fpI0VveiwcBL0XGsJX9g2zHgmGwMOZoGc7Vm21E22EHQH3M0bnPYZFZ8sCGPADxx9HBFeoWoKGPVbWFOB+UVMIbuULGvIa1EXVmVD7jiQ09i24jf8/EJbsL/szmxogBxxxusIOw+aH8Aty01Ow5cME3GY4vJ6BgwWUcMWw+oZGmvdseeoQauIfnKk2WpGtyjtLQ6Lk58yfN6WIddQ94jfJbqfY06tBHc3UTfYzz2hadisdIaYeUe/8tQEyDQcDqCJqG1wJu7U6qavEQ194DdOOMgkDkIfZHGuM0GGAC27keRUEW8i4G3LnEMCrgZhqTyUiritTU2SixWpTXWfi0tFbrvMVPhpU6/5JzVHnR9MX3l1H2MY20IPL4+fD8SnH2E/EnecTnIQRktTRSsPMX5CMmgWJl5yMtueiz6Umh6ucz/ME/KtBSN5df0D0Pyi++Fdv9zaasJ+Hla4otRt/KPqSY45eO+xmd+YbrwHjrz+zIvWL4uaMWZvzo736c3TZWMeDZIvLPl+slvaUWqnVAITrtnl2ECAwEAAQ==";
    /**
     * The /phone/ paths are joined to the R.string.domain host by the post helpers. The /sell/ and
     * /shop/ paths are joined to the R.string.mobile host by htmlUrl.
     */
    public static final String PATH_LOGIN = "/phone/flogin.php";// 登录
    public static final String PATH_LOG = "/phone/elog.php";// log
    public static final String PATH_REGISTER = "/phone/freg.php";// 注册
    public static final String PATH_REGISTER_QUICKLY = "/phone/fquick.php";// 快速登录
    public static final String PATH_SHOP = "/phone/sell.php";// 要币商城
    public static final String PATH_SENDMSG = "/phone/sms.php";// 发送短信
    public static final String PATH_PUSH = "/phone/push.php";// push
    public static final String PATH_UPDATE = "/phone/update.php";// 更新
    public static final String PATH_UPLOAD = "/phone/upload.php";// 上传
    public static final String PATH_FORGET = "/phone/reset.php";// 忘记密码
    public static final String PATH_HtmlRMBList = "/sell/coingift.php";// 要币商城h5
    public static final String PATH_HtmlGiftList = "/sell/themelist.php";// 要币礼包h5
    public static final String PATH_TYPE = "/sell/goodstype.php";// 分类商城h5
    public static final String PATH_GAME = "/sell/getcoin.php";// 我要赚币h5
    public static final String PATH_HtmlDetailList = "/shop/rmbdetail.php";// 要币商城h5详情页
    public static final String PATH_BuyCart = "/sell/cart.php";// 购物车h5
    public static final String PATH_MyPage = "/sell/myyb.php";// 我的宝币h5;
    public static final String PATH_Fruit = "/sell/fruitlist.php";// 钱说;
    public static final String PATH_Local = "/sell/locallist.php";// 本地生活;
    public static final String PATH_AliPay = "/pay/alipay.php";// 支付;
    public static final String PATH_Search = "/sell/goodssearch.php";// 搜索页;
    /**
     * Page sizes are sent as text in the size field: 30 for gameList, and 20 for giftList and
     * userorder. Other list calls take their size from the caller.
     */
    public static final String GameListLoadSize = "30";// 游戏页游戏下载分页每页大小
    public static final String ListLoadSize = "20";// 列表分页每页大小;
    public static final String PATH_LocalPick = "/sell/localarea.php";// 本地生活本地和全国;
    /**
     * Creates the single instance on the first call. Every call replaces its mContext with the
     * given context, so later requests use whichever context was passed last.
     */
    public static ConnectionUtil getInstant(Context context){
        if (conn==null){
            conn = new ConnectionUtil();
        }
        conn.mContext = context;
        return conn;
    }

    public static final String htmlUrl(Context context, String passport, String path){
        // passport 不为空设置passport
        String url = "http://" + context.getString(R.string.mobile) + path + "?" + "corpid="+ context.getString(R.string.corpid);

        if (!TextUtils.isEmpty(passport)) {
            url+="&passport="+passport;
        }
        // Width and height come from the default display at call time, so they follow the current
        // orientation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int sw = wm.getDefaultDisplay().getWidth();
        int sh = wm.getDefaultDisplay().getHeight();

        url += "&"+"sh="+sh;
        url += "&"+"sw="+sw;
        return url;
    }
    /**
     * The wrappers from here on each pick a path and append any extra query fields after the
     * common ones from htmlUrl, with the extra values concatenated as given.
     */
    public static final String  htmlGiftListUrl(Context context, String passport) {
        return htmlUrl(context, passport, PATH_HtmlGiftList);
    }
    public static final String  htmlRmbListUrl(Context context, String passport) {
        return htmlUrl(context, passport, PATH_HtmlRMBList);
    }
    public static final String  htmlTypeUrl(Context context, String passport) {
        return htmlUrl(context, passport, PATH_TYPE);
    }
    /**
     * skey goes last, after sh and sw.
     */
    public static final String  htmlSearch(Context context, String passport, String skey) {
        return htmlUrl(context, passport, PATH_Search)+"&skey="+skey;
    }
    /**
     * Appends giftid to the common query built by htmlUrl.
     */
    public static final String  htmlRmbDetailUrl(Context context, String passport, String ptype, String giftid, int rtype) {
        return htmlUrl(context, passport, PATH_HtmlDetailList)+"&giftid="+giftid;
    }
    public static final String  htmlGameUrl(Context context, String passport) {
        return htmlUrl(context, passport, PATH_GAME);
    }
    public static final String  htmlBuyCartUrl(Context context, String passport) {
        return htmlUrl(context, passport, PATH_BuyCart);
    }
    public static final String  htmlMyPageUrl(Context context, String passport) {
        // Adds the app version name from Util.getVersionName after the common query. The fruit,
        // local and local-pick builders below do the same.
        return htmlUrl(context, passport, PATH_MyPage)+"&version="+Util.getVersionName(context);
    }
    /**
     * areaid is appended last, after version.
     */
    public static final String  htmlLocalPageUrl(Context context, String passport,String id) {
        return htmlUrl(context, passport, PATH_Local)+"&version="+Util.getVersionName(context)+"&areaid="+id;
    }
    public static final String  htmlFruitPageUrl(Context context, String passport) {
        return htmlUrl(context, passport, PATH_Fruit)+"&version="+Util.getVersionName(context);
    }
    public static final String  htmlLocalPickUrl(Context context, String passport) {
        return htmlUrl(context, passport, PATH_LocalPick)+"&version="+Util.getVersionName(context);
    }

    /**
     * Writes version, corpid, rfid and androidid into the given map and returns that same map, not
     * a copy, so any caller value under those keys is replaced. It reads resources and the device
     * id through mContext, so getInstant must have run.
     */
    public HashMap<String,String> appendCommParams(HashMap<String,String> map){
        map.put("version", ""+Util.getVersionName(mContext));
        map.put("corpid", mContext.getString(R.string.corpid));
        map.put("rfid", mContext.getString(R.string.rfid));

        map.put("androidid",Util.getAndroidId(mContext));
        return map;
    }
    public String do_sync_req(String path, HashMap<String,String> map){
        String HOST = "http://" + mContext.getString(R.string.domain);
        return submitPostData(HOST+path, map);
    }
    /**
     * Builds the host the same way as do_sync_req, but the fields go through submitPostDataWithRsa
     * with key and the fixed "input" argument.
     */
    public String do_encrypt_sync_req(String path, HashMap<String,String> map){
        String HOST = "http://" + mContext.getString(R.string.domain);
        return submitPostDataWithRsa(HOST+path, map,key,"input");
    }

    /**
     * Sends mData through upLoadFile along with the fields. Both trailing "logo" arguments are
     * fixed, so every upload from here passes the same names.
     */
    public String do_encrypt_sync_upLoad(String path, HashMap<String,String> map, byte[] mData){
        String HOST = "http://" + mContext.getString(R.string.domain);
        return upLoadFile(HOST+path,map,mData,"logo","logo");
    }

    /**
     * Adds the common fields to map right away on the calling thread, before the task starts, so
     * the caller's map changes at once. The task runs do_sync_req in doInBackground and passes the
     * result to the listener in onPostExecute. A null listener is allowed and simply drops the
     * response.
     */
    public void do_req(final String path, final HashMap<String,String> map, final OnDataLoadEndListener listener){
        final HashMap<String,String> wholeParams = appendCommParams(map);
        ConnectTask task = new ConnectTask() {
            @Override
            protected String doInBackground(String... strings) {
                return do_sync_req(path,wholeParams);
            }
            @Override
            protected void onPostExecute(String s) {
                if (listener!=null){
                    listener.OnLoadEnd(s);
                }
            }
        };
        // doInBackground never reads the string passed to execute. The request depends only on the
        // captured path and fields.
        task.execute("");
    }
    /**
     * Encrypted twin of do_req: it adds the same common fields and handles the listener the same
     * way, but the task calls do_encrypt_sync_req.
     */
    public void do_encrypt_req(final String path, final HashMap<String,String> map, final OnDataLoadEndListener listener){
        final HashMap<String,String> wholeParams = appendCommParams(map);
        ConnectTask task = new ConnectTask() {
            @Override
            protected String doInBackground(String... strings) {
                return do_encrypt_sync_req(path,wholeParams);
            }
            @Override
            protected void onPostExecute(String s) {
                if (listener!=null){
                    listener.OnLoadEnd(s);
                }
            }
        };
        task.execute("");
    }

    /**
     * Private counterpart of do_req for file posts. Here, only upLoadIcon calls it.
     */
    private void upLoad(final String path, final HashMap<String,String> map, final byte[] mBytes, final OnDataLoadEndListener listener){
        final HashMap<String,String> wholeParams = appendCommParams(map);
        ConnectTask task = new ConnectTask() {
            @Override
            protected String doInBackground(String... strings) {
                return do_encrypt_sync_upLoad(path,wholeParams,mBytes);
            }
            @Override
            protected void onPostExecute(String s) {
                if (listener!=null){
                    listener.OnLoadEnd(s);
                }
            }
        };
        task.execute("");
    }

    /**
     * Private, so getInstant is the only way to obtain an instance.
     */
    private ConnectionUtil() {
    }


    /**
     * Set by each getInstant call. Methods that read resources, settings or device ids through it
     * need getInstant to have run first.
     */
    private Context mContext;
    /**
     * Current user held in memory. setUser writes it and getUser returns the same object, with no
     * copy made.
     */
    private User mUser;

    /**
     * Stores the user. When isSave is true and both the user and mContext are non-null, it also
     * writes the user to the file named CacheUserBean through saveToFile. If the user has a
     * non-empty start_img, the image fetch is scheduled on MThreadManager; otherwise the call ends
     * once the field is set.
     */
    public void  setUser(final User mUser,boolean isSave) {
        this.mUser = mUser;
        if (isSave&&mUser!=null&&mContext!=null){
            mUser.saveToFile(mContext, "CacheUserBean");
        }
        // This check comes after the save, so a user without a start image is still stored. Here
        // this.mUser is the same object as the parameter.
        if (mUser==null||this.mUser.start_img==null||this.mUser.start_img.equals("")){
            return;
        }
        // Any exception thrown while scheduling the job is swallowed, so this step never makes
        // setUser fail.
        try{
            MThreadManager.getInstant().run(new Runnable() {
                @Override
                public void run() {
                    String log_img = mUser.start_img;
                    String img_name = log_img.substring(log_img.lastIndexOf("/")+1);
                    String newImageUrl = MUtil.getCacheFolder(mContext)+img_name;
                    // The previous path is read before the new one is saved, so the two can be
                    // compared after the download. The new path is stored under LOGO_IMG before
                    // the download starts.
                    String oldIMgPath = SPUtil.getInstant(mContext).get("LOGO_IMG","").toString();
                    SPUtil.getInstant(mContext).save("LOGO_IMG",newImageUrl);
                    MNetWorkUtil.getInstant().downLoadImg(mUser.start_img,newImageUrl);
                    // The old cached file is deleted only when the path changed. When the same
                    // path comes back, the file is kept.
                    if (!newImageUrl.equals(oldIMgPath)){
                        new File(oldIMgPath).delete();
                    }
                }
            });

        }catch (Exception e){

        }
    }
    public User getUser(){
        return mUser;
    }


    /**
     * The one shared instance, created lazily by getInstant.
     */
    private static ConnectionUtil conn;
    public static int buycart_num = 0;

    /**
     * Posts a ready-made parameter string to a full URL, instead of a map and path. It appends
     * &version=<version name> and skips appendCommParams, so no corpid, rfid or androidid is
     * added. pars should already be key=value pairs joined by &: "passport=p1" becomes
     * "passport=p1&version=2.0" when the version name is 2.0.
     */
    public final void postAgent(final Context context, final String url, String pars ,final OnDataLoadEndListener listener){
        pars += "&version=" + Util.getVersionName(context);
        // A final copy is needed because the anonymous task can only capture final or effectively
        // final locals, and pars was reassigned above.
        final String newPars = pars;
        ConnectTask task = new ConnectTask() {
            @Override
            protected String doInBackground(String... strings) {
                return submitPostData(url, newPars);
            }
            @Override
            protected void onPostExecute(String s) {
                if (listener!=null){
                    listener.OnLoadEnd(s);
                }
            }
        };
        task.execute("");
    }
    /**
     * Same as postAgent, but posts through submitPostDataWithRsa with key and "input".
     */
    public final void rsapost(final Context context, final String url, String pars ,final OnDataLoadEndListener listener){

        pars += "&version=" + Util.getVersionName(context);
        final String newPars = pars;
        ConnectTask task = new ConnectTask() {
            @Override
            protected String doInBackground(String... strings) {
                return submitPostDataWithRsa(url, newPars, key,"input");
            }
            @Override
            protected void onPostExecute(String s) {
                if (listener!=null){
                    listener.OnLoadEnd(s);
                }
            }
        };
        task.execute("");
    }

    /**登录*/
    public void login(String account,String passwd,String needcode,String code, final OnDataLoadEndListener listener){
        // Sign-in by account and password uses the encrypted path. Along with the credentials it
        // sends the device id as imei, act=coin, needcode and code as given, the device model, the
        // OS release, and the screen width and height as w and h.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("account", account);
        map.put("passwd", passwd);
        map.put("imei", Util.getDeviceId(mContext));
        map.put("act", "coin");
        map.put("needcode", needcode);
        map.put("code", code);
        map.put("model", Build.MODEL);
        map.put("os", android.os.Build.VERSION.RELEASE);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int sw = wm.getDefaultDisplay().getWidth();
        int sh = wm.getDefaultDisplay().getHeight();
        map.put("w",sw+"");
        map.put("h",sh+"");
        do_encrypt_req(PATH_LOGIN,map,listener);
    }

    /**
     * Sends deviceID under passport to the login path, unencrypted and without a password. It also
     * sends the device id as imei, act=coin, model and OS release, but unlike the other passport
     * login it sends no screen size.
     */
    public void exchangePass(String deviceID,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", deviceID);
        map.put("imei", Util.getDeviceId(mContext));
        map.put("act", "coin");
        map.put("model", Build.MODEL);
        map.put("os", android.os.Build.VERSION.RELEASE);
        do_req(PATH_LOGIN,map,listener);
    }
    /**
     * Passport-only sign-in over the plain path. Like the password login it sends screen w and h,
     * but it sends no imei.
     */
    public void login(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", passport);
        map.put("act", "coin");
        map.put("model", Build.MODEL);
        map.put("os",android.os.Build.VERSION.RELEASE);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int sw = wm.getDefaultDisplay().getWidth();
        int sh = wm.getDefaultDisplay().getHeight();
        map.put("w",sw+"");
        map.put("h",sh+"");
        do_req(PATH_LOGIN,map,listener);
    }

    /**
     * Daily sign-in action (act=daysign) on the shop path. getSingleData sends checksign to the
     * same endpoint.
     */
    public void getSingle(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", passport);
        map.put("act", "daysign");
        do_req(PATH_SHOP,map,listener);
    }

    public void submitGameInstall(String passport,String packageName,String versionName) {
        //检测安装
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", passport);
        map.put("act", "gameinstall");
        map.put("package", packageName);
        map.put("ver", versionName);
        do_req(PATH_SHOP,map,null);
    }

    public void getSingleData(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", passport);
        map.put("act", "checksign");
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * start is sent unchanged, so the caller decides whether it is an offset or an index. size is
     * fixed at GameListLoadSize.
     */
    public void gameList(String passport,int start,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", passport);
        map.put("act", "gamelist");
        map.put("start", start+"");
        map.put("size", GameListLoadSize);
        do_req(PATH_SHOP,map,listener);
    }

    // 兑换礼品接口
    public void exchangeGift(String passport,String goods,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", passport);
        map.put("act", "exchange");
        map.put("goods", goods);

        do_req(PATH_SHOP,map,listener);
    }

    /**
     * 获取礼品列表
     * @param passport
     * @param start
     * @param listener
     */
    public void giftList(String passport,int start,final OnDataLoadEndListener listener){
        // start is sent unchanged with size ListLoadSize. gameList uses the same pattern with its
        // own size.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("passport", passport);
        map.put("act", "usergift");
        map.put("start", start+"");
        map.put("size", ListLoadSize);
        do_req(PATH_SHOP,map,listener);
    }

    /**获取验证码*/
    public void sendCode(String act,String mobile,boolean getImg, final OnDataLoadEndListener listener){
        // act is passed through from the caller. getImg true sends retry=1 and false sends
        // retry=0, and from is a fixed value.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("act", act);
        map.put("phone",mobile);
        map.put("retry",getImg?"1":"0");
        map.put("from","fengchao");
        do_req(PATH_SENDMSG,map,listener);
    }

    /**注册*/
    public void reg(String mobile,String passwd,String code,String invite, final OnDataLoadEndListener listener){
        // Full registration uses the encrypted path. ugid reuses the value stored under UGID by
        // the quick reg, or a fresh random UUID when none is stored. That fresh UUID is not saved,
        // so a later call with nothing stored sends a different one.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("act", "coin");
        map.put("phone", mobile);
        map.put("passwd", passwd);
        map.put("code", code);
        map.put("invite", invite);

        String str = SPUtil.getInstant(mContext).get("UGID","").toString();
        String ugid = (str.equals(""))? UUID.randomUUID().toString():str;

        map.put("ugid", ugid);
        map.put("imei", Util.getDeviceId(mContext));
        do_encrypt_req(PATH_REGISTER,map,listener);
    }

    /**快速注册*/
    public void reg(final OnDataLoadEndListener listener){
        // Always makes a new random UUID and saves it under UGID before the request, replacing any
        // earlier one. A following full reg therefore sends the same ugid.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("act", "coin");
        String str  = UUID.randomUUID().toString();
        SPUtil.getInstant(mContext).save("UGID",str);

        map.put("ugid", str);
        map.put("imei", Util.getDeviceId(mContext));
        do_req(PATH_REGISTER_QUICKLY,map,listener);
    }

    // nick昵称
    public void saveNickName(String passport,String nick,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("act", "setnick");
        map.put("passport", passport);
        map.put("nick", nick);
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * Password change uses the encrypted path, so the passport travels inside the same encrypted
     * fields as both passwords.
     */
    public void savePass(final String passport,String oldpwd,String newpwd,final OnDataLoadEndListener listener){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("act", "changepwd");
        map.put("oldpwd", oldpwd);
        map.put("newpwd", newpwd);
        map.put("passport", passport);
        do_encrypt_req(PATH_SHOP,map,listener);
    }

    // area区域 1=中国2=海外
    public void getLocation(String passport,String area,final OnDataLoadEndListener listener){
        // area is sent under the type field.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("act", "getaddr");
        map.put("passport", passport);
        map.put("type", area);
        do_req(PATH_SHOP,map,listener);
    }
    /**
     * Copies the address fields of locationChild into the form. dflt is sent as the text form of
     * its dlft value.
     */
    public void addLocation(String passport, LocationChild locationChild, final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("act","saveaddr");
        map.put("passport",passport);
        map.put("dflt",locationChild.dlft+"");
        map.put("name",locationChild.name);
        map.put("phone",locationChild.phone);
        map.put("zcode",locationChild.zcode);
        map.put("province",locationChild.province);
        map.put("city",locationChild.city);
        map.put("county",locationChild.county);
        map.put("addr",locationChild.addr);
        // addrid is added only when non-null and non-empty. Otherwise the request carries no
        // addrid field at all.
        if (locationChild.addrid!=null&&!locationChild.addrid.equals("")){
            map.put("addrid",locationChild.addrid);
        }
        do_req(PATH_SHOP,map,listener);
    }
    public void delLocation(String passport,String addrid, final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("act","deladdr");
        map.put("passport",passport);
        map.put("addrid",addrid);
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * Password reset sends phone, the new password and the code over the encrypted path, with no
     * passport.
     */
    public void forgetPass(String phone,String password,String code,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("phone",phone);
        map.put("passwd",password);
        map.put("code",code);
        do_encrypt_req(PATH_FORGET,map,listener);
    }
    /**
     * Converts the bitmap to bytes with MBitmapUtil and posts them with act=setlogo through
     * upLoad, which adds the common fields.
     */
    public void upLoadIcon(String passport,Bitmap bm,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("act","setlogo");
        map.put("passport",passport);
        byte[] logo = MBitmapUtil.getIntant().Bitmap2Bytes(bm);
        upLoad(PATH_UPLOAD,map,logo,listener);
    }

    //查询钱包信息
    public void myYaobao(String passport,final  OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","myyaobao");
        do_req(PATH_SHOP,map,listener);
    }
    //查询宝币记录
    public void getCoinLog(String passport,int start,int pageSize,int type, final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","coinlog");
        // start is an offset, page times pageSize, with pages counted from 0. Page 2 with pageSize
        // 20 sends start=40 and size=20.
        map.put("start",start*pageSize+"");
        map.put("size",pageSize+"");
        map.put("type",type+"");
        do_req(PATH_SHOP,map,listener);
    }



    /**
     * Deletes one push message by pushid on the push path.
     */
    public void delMsg(String passport,String pushid, final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","delete");
        map.put("pushid",pushid+"");
        do_req(PATH_PUSH,map,listener);
    }
    /**
     * Asks for one entry (size 1) with status 0 at the given start, which is sent unchanged.
     * getMsg below is the paged version.
     */
    public void getMsgList(String passport,int start, final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","list");
        map.put("status","0");
        map.put("start",start+"");
        map.put("size","1");
        do_req(PATH_PUSH,map,listener);
    }

    /**
     *
     * push列表
     *
     * @param passport
     * @param start
     * @param pageSize
     * @param listener
     */
    public void getMsg(String passport,int start,int pageSize, final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","list");
        map.put("status","0");
        // Offset as in getCoinLog: with pageSize 10, page 0 sends start=0 and page 3 sends
        // start=30.
        map.put("start",start*pageSize+"");
        map.put("size",pageSize+"");
        do_req(PATH_PUSH,map,listener);
    }

    /**
     * 下订单
     * @param passport  用户编号
     * @param ptype 商品服务类别（0=实物1=虚拟
     * @param rtype 收货类型，ptype=0时使用，值为：0=卖家自取，1=选择地址邮寄,2=卖家快递）
     * @param addrid rtype=0时为卖家ID，否则为收货地址id
     * @param giftid 商品id
     * @param listener
     */
    public void newOrder(String passport,int ptype,int rtype,String addrid,String giftid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","neworder");
        map.put("ptype",ptype+"");
        map.put("rtype",rtype+"");
        // With rtype 0 the id goes out as sid; any other rtype sends it as addrid. For addrid 88,
        // rtype 1 sends addrid=88 and rtype 0 sends sid=88. giftid is sent under gifts.
        if (rtype==0){
            map.put("sid",addrid);
        }else {
            map.put("addrid",addrid);
        }
        map.put("gifts",giftid);
        do_req(PATH_SHOP,map,listener);
    }

    /**
     *
     * 商品订单列表
     *
     * @param passport 用户编号
     * @param status 查询订单状态（0=不传全部列表1=未付款2=已付款,待发货3=已发货,待签收4=已完成5=已删除9=过期未付，取消6=无理由退货过程）
     * @param index 页码从0开始
     * @param listener
     */
    public void userorder(String passport,int status,int index,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","userorder");
        map.put("status",status+"");
        // index is sent unchanged as start with size ListLoadSize. It is not multiplied by the
        // page size, unlike getCoinLog.
        map.put("start",index+"");
        map.put("size",ListLoadSize);
        do_req(PATH_SHOP,map,listener);
    }

    //订单详情
    public void orderdetail(String passport,String orderid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","orderdetail");
        map.put("orderid",orderid);
        do_req(PATH_SHOP,map,listener);
    }
    //取消订单
    public void cancelorder(String passport,String orderid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","cancelorder");
        map.put("orderid",orderid);
        do_req(PATH_SHOP,map,listener);
    }
    //删除订单
    public void delorder(String passport,String orderid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","delorder");
        map.put("orderid",orderid);
        do_req(PATH_SHOP,map,listener);
    }
    //未付款订单点击确认
    public void noticepay(String passport,String orderid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","noticepay");
        map.put("orderid",orderid);
        do_req(PATH_SHOP,map,listener);
    }

    //对商品点评（订单的点评）
    public void addGoodsComment(String passport,String orderid,String giftid,String content,String count,final OnDataLoadEndListener listener){
        // The comment text goes under title and the star count under star, with orderid and giftid
        // identifying the item. addGiftsComment uses the same act but sends lid instead.
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","addcomment");
        map.put("orderid",orderid);
        map.put("giftid",giftid);
        map.put("title",content);
        map.put("star",count);
        do_req(PATH_SHOP,map,listener);
    }

    //对礼品点评（礼品列表点评）
    public void addGiftsComment(String passport,String lid,String content,String count,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","addcomment");
        map.put("lid",lid);
        map.put("title",content);
        map.put("star",count);
        do_req(PATH_SHOP,map,listener);
    }
    // 点评列表
    // type点评查询类型：0=所有 1=一星， 2=二星，3=三星，4=四星，5=五星
    // listener
    public void getcomment(String passport,String giftid,String type,int index,int mPageSize,final OnDataLoadEndListener listener){
        // type is the star filter from the comment above, sent as given. start is index unchanged
        // and size is mPageSize.
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","getcomment");
        map.put("giftid",giftid);
        map.put("size",mPageSize+"");
        map.put("type",type);
        map.put("start",index+"");
        do_req(PATH_SHOP,map,listener);
    }

    //宝树界面信息获取
    // passport	用户编号
    // listener
    public void getMoneyTreeInfo(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","treeinfo");
        do_req(PATH_SHOP,map,listener);
    }
    //宝树浇水
    public void waterMoneyTree(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","water");
        do_req(PATH_SHOP,map,listener);
    }
    //宝树施肥
    public void feiliaoMoneyTree(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","fertilize");
        do_req(PATH_SHOP,map,listener);
    }
    //摇一摇奖励宝币
    public void shakePrize(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","shakecoin");
        do_req(PATH_SHOP,map,listener);
    }
    //宝树放弃
    public void giveUp(String passport,String code,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","giveup");
        map.put("code",code);
        do_req(PATH_SHOP,map,listener);
    }
    //设置渠道
    public void setShop(String passport,String sid,String code,final OnDataLoadEndListener listener){
        // Sends sid together with code under act=setstore.
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","setstore");
        map.put("sid",sid);
        map.put("code",code);
        do_req(PATH_SHOP,map,listener);
    }
    //获得渠道列表
    public void getStore(String passport,String giftid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","giftstore");
        map.put("giftid",giftid+"");
        do_req(PATH_SHOP,map,listener);
    }

    //刮奖
    public void scratch(String passport,String pid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","scratchcoin");
        // pid must not be null, because equals is called on it. An empty pid leaves the field out
        // of the request.
        if (!pid.equals("")){
            map.put("pid",pid);
        }
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * Fetches the whole cart. getCartNum below asks only for the count.
     */
    public void  getcart(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","getcart");
        do_req(PATH_SHOP,map,listener);
    }

    public void  delCart(String passport,String giftids,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","delcart");
        map.put("giftids",giftids);
        do_req(PATH_SHOP,map,listener);
    }

    public void addCart(String passport,String goods,String ogiftid,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","addcart");
        map.put("goods",goods);
        // ogiftid is sent only when non-null. An empty string is still sent.
        if (ogiftid!=null){
            map.put("ogiftid",ogiftid);
        }
        do_req(PATH_SHOP,map,listener);
    }


    //购物车选择商品
    public void addCartTwo(String passport,String goods,String giftid,final OnDataLoadEndListener listener){
        // Same passport and goods as addCart, but with act=cartselect and giftid always sent.
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","cartselect");
        map.put("giftid",giftid);
        map.put("goods",goods);
        do_req(PATH_SHOP,map,listener);
    }

    //获取渠道列表
    public void storelist(String passport,final OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","storelist");
        do_req(PATH_SHOP,map,listener);
    }

    /**更新*/
    public void updateApp(final OnDataLoadEndListener listener,int isSelf){
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("apptype", "4");// 应用更新接口 安卓
        map.put("isself",isSelf+"");// 默认为0自主更新 1第三方更新
        // Posts to the update path with no passport. The device id goes under imei.
        map.put("imei", Util.getDeviceId(mContext));
        do_req(PATH_UPDATE,map,listener);
    }

    /**反馈*/
    public void submitDevice(String content,String contact,String title,String passport){
        // Sends feedback without a listener, so the caller gets no result back.
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","feedback");
        map.put("title",title);
        map.put("content",content);
        map.put("contact",contact);
        do_req(PATH_SHOP,map,null);
    }


    /**记录用户信息到系统设置*/
    public void saveData(String data){
        // Writes four entries into the system-wide settings table: the given data under kiddle_p,
        // and the domain, version name and corpid under domen, version and corpid. These writes
        // need the platform permission to modify system settings. No exception is caught here, so
        // a refused write reaches the caller.
        Settings.System.putString(mContext.getContentResolver(), "kiddle_p", data);
        Settings.System.putString(mContext.getContentResolver(), "domen", mContext.getString(R.string.domain));
        Settings.System.putString(mContext.getContentResolver(), "version", Util.getVersionName(mContext));
        Settings.System.putString(mContext.getContentResolver(), "corpid", mContext.getString(R.string.corpid));
    }

    /**设备反馈列表*/
    public void getDevices(String passport,int page,int size,int type,final OnDataLoadEndListener listener){
        // start is page times size, so page 1 with size 15 sends start=15. type is sent under the
        // total field.
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","getfeedback");
        map.put("start",page*size+"");
        map.put("size",size+"");
        map.put("total",type+"");
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * Registers userId and channelId on the push path as user_id and channel_id, with act=bind.
     */
    public void bindUser(String passport,String userId,String channelId,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","bind");
        map.put("user_id",userId);
        map.put("channel_id",channelId);
        do_req(PATH_PUSH,map,listener);
    }

    /**
     * Reports a share with act=usershare and a fixed type of 2.
     */
    public void shareToWeChat(String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","usershare");
        map.put("type","2");
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * Gift share sends the gift id as giftid with act=giftshare.
     */
    public void shareToGift(String passport,String gift,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","giftshare");
        map.put("giftid",gift);
        do_req(PATH_SHOP,map,listener);
    }


    /**
     * Builds carts as giftid:num pairs, each followed by a comma, for items whose isStatusNormal
     * is true. For items 11 (num 2) and 15 (num 1) where only 11 is normal, carts is "11:2,".
     * Returns false and sends nothing when no item qualifies, including an empty list. Otherwise
     * it posts with act=savecart and returns true before the response arrives.
     */
    public boolean submitBuyCartUpdate(String passport, ArrayList<GiftInfo> data,final OnDataLoadEndListener listener){
        boolean isSubmit = true;
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","savecart");
        String carts = "";
        for (GiftInfo info :data){
            if (info.isStatusNormal()){
                carts += info.giftid+":"+info.num+",";
            }
        }
        if (carts.equals("")){
            isSubmit = false;
        }else {
            map.put("carts",carts);
            do_req(PATH_SHOP,map,listener);
        }
        return isSubmit;
    }
    public void postEditBuyCart(String hashPassport, String carts, OnDataLoadEndListener listener) {

        HashMap<String,String> map = new HashMap<String,String>();
        // version and corpid are put here, then appendCommParams inside do_req writes the same
        // keys again and adds rfid and androidid. The final values therefore come from
        // appendCommParams.
        map.put("version", ""+Util.getVersionName(mContext));
        map.put("corpid", mContext.getString(R.string.corpid));

        map .put("passport", hashPassport);
        map.put("act", "editcart");
        map.put("carts", carts);
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * This call and the next two each send only passport and one act code.
     */
    public void getPayCount(String passport,OnDataLoadEndListener listener) {
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","queryunpay");
        do_req(PATH_SHOP,map,listener);
    }
    public void getCartNum(String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","cartnum");
        do_req(PATH_SHOP,map,listener);
    }
    public void getMsgNum(String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","msgnum");
        do_req(PATH_SHOP,map,listener);
    }
    /**
     * Adds gameid to passport with act=gameinfo.
     */
    public void getGameInfo(String passport,String gameid,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","gameinfo");
        map.put("gameid",gameid+"");
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * Sends orderid as text, together with type, under act=querypay.
     */
    public void querypay(String passport,String type,String orderid,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","querypay");
        map.put("orderid",orderid+"");
        map.put("type",type);
        do_req(PATH_SHOP,map,listener);
    }
    //确认收货
    public void submitConfirmOrder(String passport,String orderid,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","confirmorder");
        map.put("orderid",orderid);
        do_req(PATH_SHOP,map,listener);
    }


    public void getToken(String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","talktoken");
        do_req(PATH_SHOP,map,listener);
    }
    public void getDeviceNum(String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","getfeednum");
        do_req(PATH_SHOP,map,listener);
    }
    /**
     * price goes under money, while ptype and ticket are sent as given, under act=phonepay.
     */
    public void getDeltaString(String phone,int price,int ptype,String ticket,String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("ptype",ptype+"");
        map.put("act","phonepay");
        map.put("phone",phone);
        map.put("money",price+"");
        map.put("ticket",ticket);
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * carriertype is sent as type, and start is page times pageSize, as in getCoinLog.
     */
    public void getVoucher(int page,int pageSize,int carriertype,String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","userticket");
        map.put("type",carriertype+"");
        map.put("start",page*pageSize+"");
        map.put("size",pageSize+"");
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * flag is sent under status, and start is page times pageSize.
     */
    public void getVoucherOrder(int page, int pageSize, String passport, int flag, OnDataLoadEndListener listener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("passport", passport);
        map.put("act", "phonelist");
        map.put("status",flag+"");
        map.put("start", page * pageSize + "");
        map.put("size", pageSize + "");
        do_req(PATH_SHOP, map, listener);
    }

    public void delVoucherOrder(String lid,String passport, OnDataLoadEndListener listener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("passport", passport);
        map.put("act", "phonecancel");
        map.put("lid", lid);
        do_req(PATH_SHOP, map, listener);
    }

    public void getVoucherList(String passport, OnDataLoadEndListener listener) {
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","phoneprice");
        do_req(PATH_SHOP,map,listener);
    }

    public void getCoverLocation(String passport,OnDataLoadEndListener listener){
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","coverarea");
        do_req(PATH_SHOP,map,listener);
    }

    /**
     * Sends pushId under pushid with act=giftpush on the shop path, not the push path.
     */
    public void pushNearTime(String passport,String pushId,OnDataLoadEndListener listener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("passport", passport);
        map.put("act", "giftpush");
        map.put("pushid", pushId);
        do_req(PATH_SHOP, map, listener);
    }

    /**
     * Sends a crash report without do_req. It calls submitPostData on the calling thread, adds
     * corpid but none of the other common fields, sets type to 4 and ignores the response. A
     * caller on the main thread waits until the post finishes.
     */
    public void updateLog(String crashReport, String passport) {

        HashMap<String,String>params = new HashMap<String,String>();
        params .put("passport", passport);
        params.put("type", ""+4);
        params.put("model", Build.MODEL);
        params.put("corpid", mContext.getString(R.string.corpid));
        params.put("os", android.os.Build.VERSION.RELEASE);
        params.put("log", crashReport);

        String HOST = "http://" + mContext.getString(R.string.domain);
        submitPostData(HOST+PATH_LOG, params);
    }

    public void getShare(String passport, OnDataLoadEndListener listener) {
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","getshare");
        do_req(PATH_SHOP,map,listener);
    }

    public void getCoin(String passport,OnDataLoadEndListener listener) {
        HashMap<String,String>map = new HashMap<String,String>();
        map.put("passport",passport);
        map.put("act","querycoin");
        do_req(PATH_SHOP,map,listener);
    }



    /**
     * Notification state shared by both notification methods and clearNotify. All three use id 0,
     * so each post replaces the previous one.
     */
    private NotificationManager mNotificationManager;
    private Notification notification;
    private RemoteViews remoteViews;
    /**
     * Posts an ongoing download notification using the lay_notification layout, with the app name
     * plus a fixed downloading label as both ticker and text. FLAG_NO_CLEAR stops the user from
     * dismissing it, so clearNotify has to be called when the download ends. Exceptions are
     * swallowed, leaving the fields as far as they were set.
     */
    public void notification(Context context){
        try {
            notification = new Notification(
                    R.drawable.ic_launcher, context.getString(R.string.app_name)+"下载中",
                    System.currentTimeMillis());
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_NO_CLEAR -- 通知不能被清除
            notification.flags |= Notification.FLAG_NO_CLEAR;

            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.lay_notification);
            remoteViews.setTextViewText(R.id.lay_notification_tv_content, context.getString(R.string.app_name)+"下载中");
            notification.contentView = remoteViews;
            mNotificationManager.notify(0, notification);
        }catch (Exception e) {
        }


    }
    /**
     * Sets the progress bar to ratio out of 100 (ratio 45 shows 45 percent) and re-posts id 0 so
     * the view refreshes. It does nothing until notification(Context) has set remoteViews, and
     * errors are swallowed.
     */
    public void notification(int ratio) {
        try {
            if (remoteViews != null) {
                remoteViews.setProgressBar(R.id.lay_notification_progress, 100,
                        ratio, false);
                mNotificationManager.notify(0, notification);
            }
        }catch (Exception e) {
        }
    }

    /**
     * Cancels id 0. Before notification(Context) has set the manager, it does nothing.
     */
    public void clearNotify(){
        if(mNotificationManager != null){
            mNotificationManager.cancel(0); // 清除
        }

    }
    boolean downLoading = false;

    /**
     * Callback used by do_req, do_encrypt_req, upLoad, postAgent and rsapost. OnLoadEnd receives
     * the raw response string from the post helper, and callers may pass null to skip it.
     */
    public static interface OnDataLoadEndListener{
        void OnLoadEnd(String data);
    }


}
