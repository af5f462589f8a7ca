/*
 * A stand-in of the pay SDK's gateway (the "opengw" API) for this project:
 * a small working replacement, not the real server. State is seeded from seed.json beside this
 * class and kept in memory for the life of one server.
 */
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signed calls: /opengw/router?method=..&app_key=..&sign=.. (sign = upper hex digest, by sign_method,
 * of secret + sorted key/value pairs + secret), answered as {"method_with_underscores_response":{..}}
 * or {"error_response":{"code":..,"msg":..}}. Unsigned: GET /opengw/bankcard?card_no=KSN&member_id=KEY
 * &account=ENC_TRACK2 (card number from an encrypted track 2) and POST /opengw/signimg?order_id=
 * (form field signimg), answered as a flat {"code":..,"msg":..}.
 */
public class GatewayServer {

    private interface Api {
        JsonObject call(JsonObject member, Map<String, String> p, Map<String, String> body);
    }

    private static class Fail extends RuntimeException {
        final int code;
        final JsonObject extra;

        Fail(int code, String msg, JsonObject extra) {
            super(msg);
            this.code = code;
            this.extra = extra;
        }

        Fail(int code, String msg) {
            this(code, msg, null);
        }
    }

    /** Methods answered without a login token. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("member.enjoyfin.login", "cif.industrybizcode.query"));

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();      // token -> member
    private final Map<String, JsonObject> devices = new HashMap<>();     // reader serial -> device
    private final Map<String, Map<String, String>> keys = new HashMap<>(); // reader serial -> keys
    private final Map<String, JsonObject> orders = new HashMap<>();      // trade_no -> order
    private final Map<String, String> smsCodes = new HashMap<>();        // mobile -> last code sent
    private final Map<String, Integer> cardStates = new HashMap<>();     // member|card -> 0,1,2,3
    private final Map<String, Integer> triesLeft = new HashMap<>();      // member|card -> tries
    private int seq;

    private GatewayServer(int port) throws IOException {
        InputStream in = GatewayServer.class.getResourceAsStream("seed.json");
        seed = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        in.close();
        for (JsonElement m : seed.getAsJsonArray("members")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("identified_cards")) {
                cardStates.put(m.getAsJsonObject().get("member_id").getAsString() + "|" + c.getAsString(), 2);
            }
        }
        register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/opengw/", this::handle);
        server.setExecutor(executor);
    }

    public static GatewayServer start(int port) throws IOException {
        GatewayServer gateway = new GatewayServer(port);
        gateway.server.start();
        return gateway;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SMS inbox of a phone: the last verification code sent to it, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public static void main(String[] args) throws IOException {
        GatewayServer gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("gateway stand-in on http://127.0.0.1:" + gateway.getPort() + "/");
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            Map<String, String> body = form(buf.toString("UTF-8"));
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                answer = path.endsWith("/router") ? signed(q, body) : resource(path, q, body);
            }
        } catch (Exception | Error e) {
            answer = "{\"error_response\":{\"code\":-2,\"msg\":\"网关内部错误\"}}";
        }
        byte[] out = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        try {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                map.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private String signed(Map<String, String> q, Map<String, String> body) {
        String method = q.get("method");
        try {
            String secret = null;
            for (JsonElement app : seed.getAsJsonArray("apps")) {
                if (app.getAsJsonObject().get("key").getAsString().equals(q.get("app_key"))) {
                    secret = app.getAsJsonObject().get("secret").getAsString();
                }
            }
            if (secret == null) {
                throw new Fail(11, "无效的应用:" + q.get("app_key"));
            }
            if (!sign(q, secret).equals(q.get("sign"))) {
                throw new Fail(25, "签名错误");
            }
            Api api = apis.get(method);
            if (api == null) {
                throw new Fail(22, "不存在的方法:" + method);
            }
            JsonObject member = tokens.get(q.get("access_token"));
            if (member == null && !OPEN.contains(method)) {
                throw new Fail(29, "登录已失效,请重新登录");
            }
            JsonObject res = api.call(member, q, body);
            res.addProperty("code", 0);
            res.addProperty("msg", "成功");
            JsonObject root = new JsonObject();
            root.add(method.replace('.', '_') + "_response", res);
            return root.toString();
        } catch (Fail f) {
            JsonObject err = f.extra == null ? new JsonObject() : f.extra;
            err.addProperty("code", f.code);
            err.addProperty("msg", f.getMessage());
            JsonObject root = new JsonObject();
            root.add("error_response", err);
            return root.toString();
        }
    }

    /** secret + k1v1k2v2... (keys sorted, sign left out, empty values add only the key) + secret. */
    private static String sign(Map<String, String> q, String secret) {
        StringBuilder sb = new StringBuilder(secret);
        for (Map.Entry<String, String> e : new TreeMap<>(q).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(e.getKey()).append(e.getValue());
            }
        }
        sb.append(secret);
        String m = q.get("sign_method") == null ? "md5" : q.get("sign_method").toLowerCase();
        try {
            MessageDigest md = MessageDigest.getInstance(m.startsWith("sha") ? "SHA-" + m.replaceAll("\\D", "") : "MD5");
            return hex(md.digest(sb.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            throw new Fail(25, "不支持的签名方法:" + m);
        }
    }

    private String resource(String path, Map<String, String> q, Map<String, String> body) {
        JsonObject res = new JsonObject();
        try {
            if (path.endsWith("/bankcard")) {
                res.addProperty("card_no", cardNumber(q.get("card_no"), q.get("member_id"), q.get("account")));
            } else if (path.endsWith("/signimg")) {
                JsonObject order = orders.get(q.get("order_id"));
                if (order == null || !order.has("paid")) {
                    throw new Fail(71, "订单不存在或未支付");
                }
                if (empty(body.get("signimg"))) {
                    throw new Fail(72, "签名图片为空");
                }
                order.addProperty("slip", body.get("signimg"));
            } else {
                throw new Fail(404, "不存在的资源:" + path);
            }
            res.addProperty("code", 0);
            res.addProperty("msg", "成功");
        } catch (Fail f) {
            res.addProperty("code", f.code);
            res.addProperty("msg", f.getMessage());
        }
        return res.toString();
    }

    // ------------------------------------------------------------------ helpers

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] des3(String keyHex, byte[] data, int mode) throws Exception {
        byte[] k = unhex(keyHex);
        byte[] k24 = Arrays.copyOf(k, 24); // K1K2K1, or KKK for a single-DES key
        System.arraycopy(k, 0, k24, k.length == 8 ? 8 : 16, 8);
        System.arraycopy(k, 0, k24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k24, "DESede"));
        return c.doFinal(data);
    }

    /** A fresh 16-byte key as 32 hex characters followed by its 8-character check value. */
    private String newKey() {
        byte[] k = new byte[16];
        random.nextBytes(k);
        try {
            return hex(k) + hex(des3(hex(k), new byte[8], Cipher.ENCRYPT_MODE)).substring(0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Track 2 (DES/3DES-ECB, hex) under the given session key, else the track key issued to the reader. */
    private String cardNumber(String ksn, String key, String track) {
        Map<String, String> k = keys.get(ksn);
        String trackKey = !empty(key) || k == null ? key : k.get("track").substring(0, 32);
        try {
            byte[] plain = des3(trackKey, unhex(track), Cipher.DECRYPT_MODE);
            String t2 = new String(plain, "ISO-8859-1").matches("[0-9=D\\x00\\s]+") ? new String(plain, "ISO-8859-1") : hex(plain);
            String pan = t2.split("[=D]")[0].trim();
            if (!pan.matches("\\d{13,19}")) {
                throw new IllegalArgumentException(pan);
            }
            return pan;
        } catch (Exception e) {
            throw new Fail(61, "卡号解析失败");
        }
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v != null) {
                o.addProperty((String) kv[i], v.toString());
            }
        }
        return o;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static BigDecimal amount(String s) {
        try {
            BigDecimal a = new BigDecimal(s);
            if (a.signum() > 0 && a.scale() <= 2) {
                return a;
            }
        } catch (RuntimeException ignored) {
        }
        throw new Fail(40, "金额不正确");
    }

    private JsonObject business(JsonObject member, String bizCode) {
        JsonObject biz = member.getAsJsonObject("businesses").getAsJsonObject(bizCode == null ? "" : bizCode);
        if (biz == null || !"1".equals(str(biz, "status"))) {
            throw new Fail(33, "业务未开通");
        }
        return biz;
    }

    private JsonObject memberBy(String key, String value) {
        for (JsonElement m : seed.getAsJsonArray("members")) {
            if (value != null && value.equals(str(m.getAsJsonObject(), key))) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : seed.getAsJsonArray(list)) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String bankName(String cardNo) {
        for (JsonElement b : seed.getAsJsonArray("banks")) {
            if (cardNo != null && cardNo.startsWith(str(b.getAsJsonObject(), "bin"))) {
                return str(b.getAsJsonObject(), "bank_name");
            }
        }
        return null;
    }

    private JsonObject user(JsonObject m, String token) {
        return obj("token", token, "member_id", m.get("member_id"), "name", str(m, "name"), "uid", str(m, "uid"),
                "state", m.get("state"), "card", m.get("card"));
    }

    private JsonObject device(JsonObject member, String serial) {
        JsonObject d = devices.get(serial);
        if (d == null || !d.get("member_id").equals(member.get("member_id"))) {
            throw new Fail(32, "设备未激活");
        }
        return d;
    }

    private JsonObject order(JsonObject member, String tradeNo) {
        JsonObject order = orders.get(tradeNo);
        if (order == null || !order.get("member_id").equals(member.get("member_id"))) {
            throw new Fail(70, "订单不存在");
        }
        return order;
    }

    private static JsonObject card(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(50, "卡信息不完整");
        }
    }

    /** The value of a tag in BER-TLV chip data (hex); null when the tag is absent or the data unreadable. */
    private static String tlv(String data, String tag) {
        try {
            for (int i = 0; i < data.length(); ) {
                int start = i;
                i += 2;
                if ((Integer.parseInt(data.substring(start, i), 16) & 0x1F) == 0x1F) {
                    do {
                        i += 2;
                    } while ((Integer.parseInt(data.substring(i - 2, i), 16) & 0x80) != 0);
                }
                String name = data.substring(start, i);
                int len = Integer.parseInt(data.substring(i, i += 2), 16);
                if (len > 0x80) {
                    len = Integer.parseInt(data.substring(i, i += 2 * (len & 0x7F)), 16);
                }
                if (name.equalsIgnoreCase(tag)) {
                    return data.substring(i, i + 2 * len);
                }
                i += 2 * len;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private static int page(String s, int def) {
        try {
            return Math.max(1, Integer.parseInt(s));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double dist(JsonObject o, String lng, String lat) {
        double dx = o.get("lng").getAsDouble() - Double.parseDouble(lng), dy = o.get("lat").getAsDouble() - Double.parseDouble(lat);
        return dx * dx + dy * dy;
    }

    /** Province id of a city id, or the id itself when it is a province. */
    private String provinceOf(String areaId) {
        for (JsonElement p : seed.getAsJsonArray("provinces")) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("citys")) {
                if (str(c.getAsJsonObject(), "city_id").equals(areaId)) {
                    return str(p.getAsJsonObject(), "province_id");
                }
            }
        }
        return areaId;
    }

    private List<JsonObject> merchantsIn(String areaId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("merchants")) {
            String city = str(e.getAsJsonObject(), "city_id");
            if (areaId == null || city.equals(areaId) || provinceOf(city).equals(areaId)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ methods

    private void register() {
        apis.put("member.enjoyfin.login", (m, p, b) -> {
            JsonObject member = memberBy("mobile", p.get("member_id"));
            if (member == null || !str(member, "password").equals(p.get("password"))) {
                throw new Fail(10, "用户名或密码错误");
            }
            byte[] t = new byte[16];
            random.nextBytes(t);
            String token = hex(t).toLowerCase();
            tokens.put(token, member);
            return user(member, token);
        });
        apis.put("member.enjoyfin.getmemberinfo", (m, p, b) -> user(m, p.get("access_token")));
        apis.put("linkea.terminal.ipos.activation", (m, p, b) -> {
            String serial = p.get("pos_id");
            if (empty(serial)) {
                throw new Fail(30, "设备序列号为空");
            }
            if (!empty(p.get("login_user_id")) && !p.get("login_user_id").equals(str(m, "member_id"))) {
                throw new Fail(31, "会员信息不一致");
            }
            JsonObject d = devices.get(serial);
            if (d != null && !d.get("member_id").equals(m.get("member_id"))) {
                throw new Fail(31, "该设备已被其他商户绑定");
            }
            if (d == null) {
                d = obj("pos_id", serial, "term_id", String.format("T%07d", ++seq), "term_mac", newKey().substring(0, 16),
                        "device_id", p.get("device_id"), "member_id", m.get("member_id"));
                devices.put(serial, d);
            }
            return obj("pos_id", serial, "term_id", str(d, "term_id"), "term_mac", str(d, "term_mac"));
        });
        apis.put("linkea.trade.model", (m, p, b) -> {
            JsonObject functions = new JsonObject();
            for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("businesses").entrySet()) {
                functions.add(e.getKey(), obj("status", str(e.getValue().getAsJsonObject(), "status")));
            }
            return obj("functions", functions);
        });
        apis.put("com.bus.interfaces.webservice.IActivityAppCalculationFee", (m, p, b) -> {
            JsonObject biz = business(m, p.get("biz_code"));
            BigDecimal fee = amount(p.get("trade_amt")).multiply(new BigDecimal(str(biz, "rate")))
                    .add(new BigDecimal(biz.has("extra") ? str(biz, "extra") : "0")).setScale(2, RoundingMode.HALF_UP);
            return obj("fee", fee.toPlainString());
        });
        apis.put("com.trade.get.trade.time.verfiy", (m, p, b) -> {
            String time = str(seed.getAsJsonObject("service_times"), p.get("biz_code"));
            if (time == null) {
                throw new Fail(34, "该业务无服务时限");
            }
            return obj("service_time", time);
        });
        Api create = (m, p, b) -> {
            BigDecimal amt = amount(p.get("amount"));
            business(m, p.get("biz_code"));
            JsonObject dev = null;
            for (JsonObject d : devices.values()) {
                if (d.get("member_id").equals(m.get("member_id")) && str(d, "term_id").equals(p.get("term_id"))) {
                    dev = d;
                }
            }
            if (dev == null) {
                throw new Fail(32, "终端未绑定");
            }
            String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", ++seq);
            orders.put(tradeNo, obj("trade_no", tradeNo, "member_id", m.get("member_id"), "amount", amt.toPlainString(),
                    "biz_code", p.get("biz_code"), "term_id", p.get("term_id"),
                    "down_order_no", p.get("down_order_no"), "notify_url", p.get("notify_url"), "fee", p.get("fee")));
            return obj("trade_no", tradeNo);
        };
        apis.put("postaop.prsnfinance.prsncollect.create", create);
        apis.put("postaop.prsnfinance.prsncollect.create.cert", create);
        Api workKey = (m, p, b) -> {
            device(m, p.get("ksn"));
            Map<String, String> k = new HashMap<>();
            k.put("pin", newKey());
            k.put("track", k.get("pin"));
            keys.put(p.get("ksn"), k);
            return obj("tpk", k.get("pin"));
        };
        apis.put("psostaop.ipos.getworkkey", workKey);
        apis.put("termmng.ipos.doubleworkkey", (m, p, b) -> {
            device(m, p.get("ksn"));
            Map<String, String> k = new HashMap<>();
            k.put("pin", newKey());
            k.put("track", newKey());
            keys.put(p.get("ksn"), k);
            return obj("pinkey", k.get("pin"), "trackkey", k.get("track"));
        });
        apis.put("linkea.trade.ipos.getbalance", (m, p, b) -> {
            JsonObject c = card(p.get("ipos_json"));
            device(m, str(c, "ksn"));
            JsonObject bank = find("cards", "card_no", str(c, "cardNo"));
            if (bank == null) {
                throw new Fail(51, "无效卡号");
            }
            return obj("amount", new BigDecimal(str(bank, "balance")));
        });
        apis.put("linkea.trade.order.pay", (m, p, b) -> {
            JsonObject order = order(m, p.get("trade_no"));
            if (order.has("paid")) {
                throw new Fail(73, "订单已支付");
            }
            JsonObject c = card(p.get("pay_detail_json"));
            device(m, str(c, "ksn"));
            String cardNo = str(c, "cardNo");
            // a chip card may carry its PIN block in its chip data (tag 99) instead of encPin
            String encPin = empty(str(c, "encPin")) && !empty(str(c, "icData")) ? tlv(str(c, "icData"), "99") : str(c, "encPin");
            if (empty(cardNo) || empty(encPin)) {
                throw new Fail(50, "卡信息不完整");
            }
            JsonObject bank = find("cards", "card_no", cardNo);
            BigDecimal amt = new BigDecimal(str(order, "amount"));
            if (bank != null) {
                BigDecimal balance = new BigDecimal(str(bank, "balance"));
                if (balance.compareTo(amt) < 0) {
                    throw new Fail(51, "余额不足");
                }
                bank.addProperty("balance", balance.subtract(amt).toPlainString());
            }
            order.addProperty("paid", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            order.addProperty("card_no", cardNo);
            order.addProperty("trade_sn", String.format("%06d", ++seq));
            order.addProperty("auth_code", String.format("%06d", random.nextInt(1000000)));
            order.addProperty("ref_no", String.format("%012d", Math.abs(random.nextLong() % 1000000000000L)));
            return new JsonObject();
        });
        apis.put("tradequery.enjoyfin.getSignImgInfo", (m, p, b) -> {
            JsonObject order = order(m, p.get("order_id"));
            if (!order.has("paid")) {
                throw new Fail(71, "订单未支付");
            }
            String bank = bankName(str(order, "card_no"));
            return obj("accptr_name", str(m, "name"), "accptr_id", "M" + str(m, "member_id"), "termnl_id", str(order, "term_id"),
                    "bank_name", bank == null ? "银联卡" : bank, "operating_code", "01", "batch_no", "1",
                    "trade_sn", str(order, "trade_sn"), "acquirer", str(seed, "acquirer"),
                    "authorization_code", str(order, "auth_code"), "reaturn_code", str(order, "ref_no"));
        });
        apis.put("linkea.user.member.activation.code.get", (m, p, b) -> {
            String mobile = p.get("mobile_phone");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                throw new Fail(40, "手机号码格式不正确");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(mobile, code);
            System.out.println("[gateway] SMS to " + mobile + ": " + code);
            return new JsonObject();
        });
        apis.put("member.bankcard.fourpvf", (m, p, b) -> {
            String key = str(m, "member_id") + "|" + p.get("bankCard");
            Integer state = cardStates.get(key);
            if (state != null && state == 2) {
                return new JsonObject();
            }
            if (state != null && state == 1) {
                throw new Fail(45, "已锁卡，请联系客服");
            }
            int left = triesLeft.containsKey(key) ? triesLeft.get(key) : 5;
            cardStates.put(key, 0);
            int code = 0;
            JsonObject bank = find("cards", "card_no", p.get("bankCard"));
            if (empty(p.get("smsCode")) || !p.get("smsCode").equals(smsCodes.get(p.get("mobile")))) {
                code = 49;
            } else if (bank == null || !str(bank, "holder").equals(p.get("holderName"))
                    || !str(bank, "cert_no").equalsIgnoreCase(p.get("certNo")) || !str(bank, "mobile").equals(p.get("mobile"))) {
                code = 41;
            }
            if (code == 0) {
                smsCodes.remove(p.get("mobile"));
                cardStates.put(key, 2);
                return new JsonObject();
            }
            triesLeft.put(key, --left);
            if (left <= 0) {
                cardStates.put(key, 1);
                throw new Fail(45, "已锁卡，请联系客服", obj("re_v_count", 0));
            }
            throw new Fail(code, code == 49 ? "验证码错误" : "持卡人信息与银行预留信息不匹配", obj("re_v_count", left));
        });
        apis.put("member.bankcard.check.new", (m, p, b) -> {
            Integer state = cardStates.get(str(m, "member_id") + "|" + p.get("bankCard"));
            int s = state == null ? 0 : state;
            String[] memo = {"请先完成信用卡认证", "已锁卡，请联系客服", "已认证", "照片审核中"};
            return obj("verify_type", s == 2 ? 2 : 1, "status", s, "sgsi_code", 1, "memo", memo[s]);
        });
        apis.put("member.bankcard.querybankcardnew", (m, p, b) -> {
            JsonArray cards = new JsonArray();
            for (Map.Entry<String, Integer> e : new TreeMap<>(cardStates).entrySet()) {
                String[] k = e.getKey().split("\\|");
                if (k[0].equals(str(m, "member_id"))) {
                    cards.add(obj("card_no", k[1], "bank_name", bankName(k[1]), "status", e.getValue()));
                }
            }
            return obj("cards", cards);
        });
        apis.put("member.bankcard.upload", (m, p, b) -> {
            if (empty(p.get("bank_code")) || empty(b.get("card_pic")) || empty(b.get("member_pic"))) {
                throw new Fail(72, "照片不完整");
            }
            String key = str(m, "member_id") + "|" + p.get("bank_code");
            if (!Integer.valueOf(2).equals(cardStates.get(key))) {
                cardStates.put(key, 3);
            }
            return new JsonObject();
        });
        apis.put("cif.industrybizcode.query", (m, p, b) -> {
            JsonArray list = new JsonArray();
            int max = page(p.get("industry_count"), 20);
            for (JsonElement e : seed.getAsJsonArray("industries")) {
                JsonObject ind = e.getAsJsonObject();
                String biz = str(ind.getAsJsonObject("biz"), p.get("arrv_type") == null ? "" : p.get("arrv_type"));
                if (biz != null && list.size() < max) {
                    list.add(obj("industry_code", str(ind, "industry_id"), "industry_name", str(ind, "industry_name"), "biz_code", biz));
                }
            }
            return obj("industries", list);
        });
        apis.put("com.anypay.merchant.route.rpc.webservice.MercInfoService.getAreaMercInfo", (m, p, b) -> {
            JsonObject near = null;
            if (!empty(p.get("longitude")) && !empty(p.get("latitude"))) {
                for (JsonElement pe : seed.getAsJsonArray("provinces")) {
                    for (JsonElement c : pe.getAsJsonObject().getAsJsonArray("citys")) {
                        if (near == null || dist(c.getAsJsonObject(), p.get("longitude"), p.get("latitude"))
                                < dist(near, p.get("longitude"), p.get("latitude"))) {
                            near = c.getAsJsonObject();
                        }
                    }
                }
            }
            JsonArray provinces = new JsonArray();
            for (JsonElement pe : seed.getAsJsonArray("provinces")) {
                JsonArray citys = new JsonArray();
                for (JsonElement c : pe.getAsJsonObject().getAsJsonArray("citys")) {
                    String id = str(c.getAsJsonObject(), "city_id");
                    JsonObject city = obj("city_id", id, "city_name", str(c.getAsJsonObject(), "city_name"), "merc_count", String.valueOf(merchantsIn(id).size()));
                    if (c.equals(near)) {
                        JsonArray first = new JsonArray();
                        first.add(city);
                        first.addAll(citys);
                        citys = first;
                    } else {
                        citys.add(city);
                    }
                }
                JsonObject province = obj("province_id", str(pe.getAsJsonObject(), "province_id"), "province_name", str(pe.getAsJsonObject(), "province_name"), "citys", citys);
                if (near != null && pe.getAsJsonObject().getAsJsonArray("citys").contains(near)) {
                    JsonArray first = new JsonArray();
                    first.add(province);
                    first.addAll(provinces);
                    provinces = first;
                } else {
                    provinces.add(province);
                }
            }
            return obj("provinces", provinces);
        });
        apis.put("com.anypay.merchant.route.rpc.webservice.MercInfoService.getIndustryInfo", (m, p, b) -> {
            Set<String> ids = new HashSet<>();
            for (JsonObject merc : merchantsIn(p.get("cityId"))) {
                ids.add(str(merc, "industry_id"));
            }
            JsonArray list = new JsonArray();
            int max = page(p.get("industryCount"), 999);
            for (JsonElement e : seed.getAsJsonArray("industries")) {
                JsonObject ind = e.getAsJsonObject();
                if (ids.contains(str(ind, "industry_id")) && list.size() < max) {
                    list.add(obj("industry_id", str(ind, "industry_id"), "industry_name", str(ind, "industry_name"), "img_desc", str(ind, "img_desc")));
                }
            }
            return obj("industries", list);
        });
        apis.put("com.anypay.merchant.route.rpc.webservice.MercInfoService.getMercListV2", (m, p, b) -> {
            List<JsonObject> found = new ArrayList<>();
            List<String> inds = empty(p.get("industryIds")) ? null : Arrays.asList(p.get("industryIds").split(","));
            for (JsonObject merc : merchantsIn(empty(p.get("cityId")) ? null : p.get("cityId"))) {
                if ((inds == null || inds.contains(str(merc, "industry_id")))
                        && (empty(p.get("mercName")) || str(merc, "merchant_name").contains(p.get("mercName")))) {
                    found.add(merc);
                }
            }
            if (!empty(p.get("longitude")) && !empty(p.get("latitude"))) {
                found.sort((x, y) -> Double.compare(dist(x, p.get("longitude"), p.get("latitude")), dist(y, p.get("longitude"), p.get("latitude"))));
            }
            int size = page(p.get("pageSize"), 30), from = (page(p.get("pageIndex"), 1) - 1) * size;
            JsonArray list = new JsonArray();
            for (JsonObject merc : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
                list.add(obj("merchant_id", str(merc, "merchant_id"), "merchant_name", str(merc, "merchant_name"), "status", str(merc, "status")));
            }
            return obj("merchants", list);
        });
    }
}
