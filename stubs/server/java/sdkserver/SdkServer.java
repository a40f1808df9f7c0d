/*
 * Stand-in for the SDK's two servers (outside this project): the channel's sign-in and billing
 * service (api.sdk.example and the other .example hosts, /v3/...) and the DrataLix aggregator's
 * (pubapi.sdk.example, /api/...). HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443; the path alone picks
 * the answer. State lives in memory; SMS codes are printed, not sent; signatures are not checked.
 * Real-name, spending-limit, update and paid answers are settings a test may change. The paths
 * posted over plain HTTP are noted, so a test can see that none was.
 */
package sdkserver;

import com.sun.net.httpserver.*;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {
    static final String APP_KEY = "xdsy-test-app-key";  // channel appKey (META-INF/package_config)
    static final String SQ_APP_ID = "10001", SQ_KEY = "dratalix-test-key";  // assets/dratalix_config
    static final String WEB = "http://api.sdk.example/web/";  // pages named in the init answer
    private static SdkServer instance;

    // Settings a test may change; reset() restores the defaults.
    public volatile int loginIdentifyAsk, payIdentifyAsk, moneyAsk, update, hideLtd;
    public volatile String identifyMsg, moneyMsg, updateVersion, updateNotice, initFailMsg;
    public volatile int recommandTime, lastNews, lastGift, lastMessage, lastServiceMessage;
    private boolean paid;
    /** The paths posted over plain HTTP, not HTTPS, since the last reset. */
    public final List<String> cleartext = Collections.synchronizedList(new ArrayList<String>());

    static class Account {
        String name, password, phone = "", role;
        int uid;
        boolean certified, payUser;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();  // phone -> last code sent
    private final Map<Integer, String> issued = new HashMap<>();   // uid -> "tstamp|sign" of its channel login
    private final List<String[]> deviceLogins = new ArrayList<>(); // {random_id, imei, username}
    private final Map<Integer, String> sqUsers = new HashMap<>();  // DrataLix signed-in uid -> role JSON
    private final Map<String, JSONObject> sqOrders = new HashMap<>();
    private final Random random = new Random();
    private int nextUid, nextOrder;

    public static synchronized SdkServer start() throws Exception {
        if (instance != null) return instance;
        final SdkServer s = new SdkServer();
        s.reset();
        final List<HttpServer> servers = new ArrayList<>();
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        String ks = System.getProperty("sdkserver.keystore");
        if (ks != null) {
            char[] pass = System.getProperty("sdkserver.storepass", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) { store.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(https);
        } else {
            System.out.println("[sdkserver] no -Dsdkserver.keystore: HTTPS not served");
        }
        for (HttpServer server : servers) {
            server.createContext("/", s::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "sdkserver");
                t.setDaemon(true);
                return t;
            }));
        }
        // A server's dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = new Thread(() -> servers.forEach(HttpServer::start));
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return instance = s;
    }

    public synchronized void reset() {
        loginIdentifyAsk = payIdentifyAsk = moneyAsk = 1;
        update = hideLtd = recommandTime = lastNews = lastGift = lastMessage = lastServiceMessage = 0;
        identifyMsg = "根据国家规定，游戏用户需进行实名认证";
        moneyMsg = "未成年人充值受限";
        updateVersion = "1";
        updateNotice = "发现新版本，请更新";
        initFailMsg = null;
        paid = false;
        accounts.clear(); tokens.clear(); smsCodes.clear(); issued.clear();
        deviceLogins.clear(); sqUsers.clear(); sqOrders.clear(); cleartext.clear();
        nextUid = 10001;
        nextOrder = 1;
    }

    public synchronized void setPaid(boolean paid) { this.paid = paid; }

    public synchronized void expireTokens() { tokens.clear(); }

    public synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    public synchronized void addAccount(String name, String password, String phone) {
        Account a = new Account();
        a.name = name; a.password = password; a.phone = phone == null ? "" : phone; a.uid = nextUid++;
        accounts.put(name, a);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), out;
        int status = 200;
        if (!(ex instanceof HttpsExchange)) cleartext.add(path);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
            JSONObject answer;
            synchronized (this) {
                answer = answer(path, new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8")));
            }
            if (answer == null) {
                status = 404;
                answer = fail(3, "未知接口 " + path);
            }
            out = answer.toString();
        } catch (Exception e) {
            status = 500;
            out = "{\"errno\":3,\"msg\":" + JSONObject.quote("服务器错误: " + e) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** The answer to a post on path, or null for a path the servers do not have. */
    private JSONObject answer(String path, JSONObject in) throws Exception {
        JSONObject d = new JSONObject();
        String phone = in.optString("phone");
        switch (path) {
            case "/v3/game/init":
                if (initFailMsg != null) return fail(3, initFailMsg);
                for (String page : ("update_url recommend_game_url gift_url activity_url bbs_url service_center_url"
                        + " agreement_url message_center_url last_message_url").split(" ")) {
                    d.put(page, WEB + page);
                }
                return ok(d.put("update", update).put("update_version", updateVersion).put("update_notice", updateNotice)
                        .put("tel", "400-000-0000").put("qq", "10000").put("platform_service_qq", "10001")
                        .put("hide_ltd", hideLtd));
            case "/v3/user/quickreg": {  // offers a free name; the account is made by the register that follows
                String name;
                do { name = "xd" + (100000 + random.nextInt(900000)); } while (accounts.containsKey(name));
                String password = Long.toString(1000000000L + random.nextInt(Integer.MAX_VALUE), 36);
                return ok(d.put("username", name).put("password", aes(password, Cipher.ENCRYPT_MODE)));
            }
            case "/v3/user/register": {
                String name = in.optString("username");
                if (accounts.containsKey(name)) return fail(3, "帐号已存在");
                addAccount(name, pw(in, "password"), "");
                return signIn(accounts.get(name), in);
            }
            case "/v3/user/login": {
                Account a = accounts.get(in.optString("username"));
                if (a == null) return fail(3, "帐号不存在");
                if (!a.password.equals(pw(in, "password"))) return fail(3, "密码错误");
                return signIn(a, in);
            }
            case "/v3/user/deviceuser": {  // the names signed in from this random_id or imei, latest first
                LinkedHashSet<String> names = new LinkedHashSet<>();
                for (int i = deviceLogins.size() - 1; i >= 0; i--) {
                    String[] l = deviceLogins.get(i);
                    if (l[0].equals(in.optString("random_id")) || !l[1].isEmpty() && l[1].equals(in.optString("imei")))
                        names.add(l[2]);
                }
                return ok(d.put("accounts_list", new JSONArray(names)));
            }
            case "/v3/user/smsnologin":
                return byPhone(phone) == null ? fail(3, "该手机号未绑定帐号") : sendSms(phone);
            case "/v3/user/resetpassnologin": {
                Account a = byPhone(phone);
                if (a == null) return fail(3, "该手机号未绑定帐号");
                if (!codeOk(phone, in)) return fail(3, "验证码错误");
                a.password = pw(in, "new_password");
                return ok(d.put("username", a.name));
            }
            case "/api/init":
                return SQ_APP_ID.equals(in.optString("app_id")) ? ok(d) : fail(3, "app_id错误");
            case "/api/login": {
                int uid = in.optInt("uid"), tstamp = (int) (System.currentTimeMillis() / 1000);
                if (!(in.optInt("tstamp") + "|" + in.optString("sign")).equals(issued.get(uid)))
                    return fail(3, "登录校验失败");
                sqUsers.put(uid, "");
                return ok(d.put("uid", uid).put("tstamp", tstamp).put("sign", md5(uid + "" + tstamp + SQ_KEY)));
            }
            case "/api/pay": {
                if (!sqUsers.containsKey(in.optInt("uid"))) return fail(3, "未登录");
                String orderId = "SQ" + nextOrder++;
                sqOrders.put(orderId, in);
                return ok(d.put("order_id", orderId));
            }
            case "/api/player/upgrade":
                if (!sqUsers.containsKey(in.optInt("uid"))) return fail(3, "未登录");
                sqUsers.put(in.optInt("uid"), in.toString());
                return ok(d);
        }
        if (!path.matches("/v3/user/(checkdatastate|resetpass|sms|setphone|setidcard|playerinfo)"
                + "|/v3/pay/(fcm/identify|fcm/money|payinit)")) return null;
        // The rest act for the account signed in with the token.
        Account a = tokens.get(in.optString("token"));
        if (a == null) return fail(2, "登录凭证已过期");
        switch (path) {
            case "/v3/user/checkdatastate":
                return ok(d.put("recommand_time", recommandTime).put("last_news", lastNews).put("last_gift", lastGift)
                        .put("last_message", lastMessage).put("last_service_message", lastServiceMessage));
            case "/v3/user/resetpass":
                if (!a.password.equals(pw(in, "old_password"))) return fail(3, "密码错误");
                a.password = pw(in, "new_password");
                return ok(d);
            case "/v3/user/sms":  // type 1: to the phone to bind; type 3: to the bound phone, for unbinding
                if (in.optInt("type") == 3) return a.phone.isEmpty() ? fail(3, "帐号未绑定手机") : sendSms(a.phone);
                if (!a.phone.isEmpty()) return fail(3, "帐号已绑定手机");
                return byPhone(phone) != null ? fail(3, "该手机号已绑定其他帐号") : sendSms(phone);
            case "/v3/user/setphone":  // type 1 bind, type 2 unbind
                if (in.optInt("type") == 2) {
                    if (a.phone.isEmpty() || !a.phone.equals(phone)) return fail(3, "手机号与绑定的不一致");
                    if (!codeOk(phone, in)) return fail(3, "验证码错误");
                    a.phone = "";
                    return ok(d);
                }
                if (!a.phone.isEmpty()) return fail(3, "帐号已绑定手机");
                if (byPhone(phone) != null) return fail(3, "该手机号已绑定其他帐号");
                if (!codeOk(phone, in)) return fail(3, "验证码错误");
                a.phone = phone;
                return ok(d);
            case "/v3/user/setidcard":
                if (in.optString("true_name").trim().isEmpty() || in.optString("id_card").length() != 18)
                    return fail(3, "姓名或身份证号码不正确");
                a.certified = true;
                return ok(d);
            case "/v3/pay/fcm/identify":
                return ok(d.put("identify_ask", a.certified ? 1 : payIdentifyAsk).put("identify_msg", identifyMsg));
            case "/v3/pay/fcm/money":
                return ok(d.put("money_ask", moneyAsk).put("money_msg", moneyMsg));
            case "/v3/pay/payinit":
                if (!paid) return fail(3, "未支付");
                a.payUser = true;
                return ok(d);
            default:  // /v3/user/playerinfo
                a.role = in.toString();
                return ok(d);
        }
    }

    /** The login / register answer: a new token and a new channel login tstamp + sign. */
    private JSONObject signIn(Account a, JSONObject in) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        int tstamp = (int) (System.currentTimeMillis() / 1000);
        String sign = md5(a.uid + "" + tstamp + APP_KEY);
        issued.put(a.uid, tstamp + "|" + sign);
        deviceLogins.add(new String[] {in.optString("random_id"), in.optString("imei"), a.name});
        return ok(new JSONObject().put("userid", a.uid).put("phone", a.phone).put("qq", "").put("token", token)
                .put("is_pay_user", a.payUser ? 1 : 0).put("tstamp", tstamp).put("sign", sign)
                .put("identify_status", a.certified ? 1 : 0).put("identify_ask", loginIdentifyAsk)
                .put("identify_msg", identifyMsg));
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) if (!phone.isEmpty() && a.phone.equals(phone)) return a;
        return null;
    }

    private JSONObject sendSms(String phone) throws Exception {
        if (!phone.matches("1\\d{10}")) return fail(3, "手机号格式错误");
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        System.out.println("[sms] to " + phone + ": " + code);
        return ok(new JSONObject());
    }

    private boolean codeOk(String phone, JSONObject in) {
        return smsCodes.containsKey(phone) && smsCodes.get(phone).equals(in.optString("sms_code"));
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("errno", 1).put("msg", "成功").put("data", data);
    }

    private static JSONObject fail(int errno, String msg) throws Exception {
        return new JSONObject().put("errno", errno).put("msg", msg).put("data", new JSONObject());
    }

    /** AESHelper's scheme: AES/ECB/PKCS5Padding, key = the MD5 bytes of the appKey, Base64 text. */
    static String aes(String text, int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(APP_KEY.getBytes(StandardCharsets.UTF_8)), "AES"));
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static String pw(JSONObject in, String field) throws Exception {
        return aes(in.optString(field), Cipher.DECRYPT_MODE);
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
