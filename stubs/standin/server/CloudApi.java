/*
 * Answers the app's REST calls from in-memory state. handle() first matches the whole "METHOD
 * path" string in its switch, then tries prefix routes whose later path segments carry a login or
 * register type, a group code, or a bind or losing type; anything else throws ApiException 204.
 * Authenticated calls find the caller with me(), which maps the Authorization token to a user
 * uuid, so after expireTokens() they all fail with 202. Stored Gson objects often go into answers
 * by reference, so later changes to them show in later answers. handle() and the synchronized
 * helpers share the instance lock, so calls run one at a time.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's cloud REST API (not the real service): every endpoint that the app's
 * Retrofit interfaces declare (rxApi.service.*, rxApi.AccountApi, rxApi.NutApi), with users, tokens,
 * captchas, trackers, shares, groups, members, devices, locations and uploaded files kept in
 * memory. Answers use the {ret, data, error} envelope and the app's ret codes (0 = success); the
 * calls whose fields the app reads at the top level (register, login, profile, app version,
 * firmware, MQTT token) put them there. A captcha that would be texted or mailed goes to the log.
 */
class CloudApi {

    /** One HTTP request as the API sees it; path has no leading "/". */
    static class Request {
        /**
         * Compared as written against the route strings, so it must be upper case, such as "POST".
         */
        String method;
        /**
         * Split on "/" by the prefix routes, so "nut/group/join/ab12" gives the group code ab12 at
         * index 3.
         */
        String path;
        String host;
        /**
         * Raw Authorization header; token() drops a leading "Basic " and looks up the rest in
         * mTokens.
         */
        String authorization;
        /**
         * Only upload() reads it, taking the multipart boundary that follows "boundary=".
         */
        String contentType;
        /**
         * Decoded query parameters, read by the location search and the menu call.
         */
        Map<String, String> query = new HashMap<>();
        /**
         * Starts empty, so the body parsers get an empty string rather than null when no body was
         * sent.
         */
        byte[] body = new byte[0];
    }

    /** A call that fails with a ret code of the app's list. */
    static class ApiException extends RuntimeException {
        /**
         * The app's ret code for the answer, e.g. 202 for an expired token or 205 for a wrong
         * captcha.
         */
        final int ret;

        ApiException(int ret, String message) {
            super(message);
            this.ret = ret;
        }
    }

    /**
     * Requests one country code and phone number may make before a consumed captcha resets the
     * count; the 11th request answers 210.
     */
    private static final int CAPTCHA_LIMIT = 10;

    /**
     * Source of the help-center sections and page URLs for the menu call.
     */
    private final FixedHosts mFixedHosts;
    /**
     * Feeds tokens, codes and ids through hex(), and the six-digit captchas in sendCaptcha().
     */
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * The stored user objects go out by reference in most answers; profile and login send a deep
     * copy carrying the token instead.
     */
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();     // uuid -> User JSON
    /**
     * Kept as sent and compared with String.equals at login.
     */
    private final Map<String, String> mPasswords = new HashMap<>();           // uuid -> password
    /**
     * A user may hold many tokens at once: each login or register adds one, and only
     * expireTokens() removes any.
     */
    private final Map<String, String> mTokens = new HashMap<>();              // token -> uuid
    /**
     * LinkedHashMap, so captchaFor scans in insertion order; a new captcha for a key already
     * present replaces the code but keeps the key's original position.
     */
    private final Map<String, String> mCaptchas = new LinkedHashMap<>();      // "cc phone" -> code
    /**
     * Requests per captcha key, cleared together with the captcha when a register or reset
     * consumes it.
     */
    private final Map<String, Integer> mCaptchaCounts = new HashMap<>();
    /**
     * gt values from captcha init; each is removed when used, so a gt works for one v2 captcha
     * request only.
     */
    private final List<String> mChallenges = new ArrayList<>();               // issued gt values
    /**
     * Insertion ordered; a new tracker's numeric id is the map size plus one at creation.
     */
    private final Map<String, JsonObject> mTrackers = new LinkedHashMap<>();  // tagId -> Nut JSON
    /**
     * Owner of each tagId; shares live in the tracker's articleShares array, not here.
     */
    private final Map<String, String> mOwners = new HashMap<>();              // tagId -> uuid
    /**
     * Codes are 8 hex characters from hex(4).
     */
    private final Map<String, JsonObject> mGroups = new LinkedHashMap<>();    // code -> group
    /**
     * Membership rows {code, groupCode, userCode, times}, scanned linearly with no index by group.
     */
    private final List<JsonObject> mMembers = new ArrayList<>();
    /**
     * Phones keyed by device code; bind replaces an entry, sync creates one or updates its battery
     * and location flag.
     */
    private final Map<String, JsonObject> mDevices = new LinkedHashMap<>();   // code -> device
    /**
     * Phone locations in arrival order; searchLocations reverses them so the newest comes first,
     * and members() keeps the last one of each user.
     */
    private final List<JsonObject> mLocations = new ArrayList<>();
    /**
     * Keyed by the product id as a decimal string, which the firmware call matches against the
     * deviceName field.
     */
    private final Map<String, JsonObject> mFirmware = new HashMap<>();        // productId -> fw
    /**
     * Uploaded bytes and, in mFileTypes, their content types: parallel lists indexed by the file
     * id in /files/N URLs.
     */
    private final List<byte[]> mFiles = new ArrayList<>();
    private final List<String> mFileTypes = new ArrayList<>();
    /**
     * Broker address handed out by the MQTT token call; the system properties standin.mqtt.host
     * and standin.mqtt.port override the defaults.
     */
    String mMqttHost = System.getProperty("standin.mqtt.host", "127.0.0.1");
    int mMqttPort = Integer.getInteger("standin.mqtt.port", 1883);

    CloudApi(FixedHosts fixedHosts) {
        mFixedHosts = fixedHosts;
    }

    /**
     * Returns the answer envelope or throws ApiException; malformed JSON or numbers in a body
     * propagate as other runtime exceptions from Gson or the parsers.
     */
    synchronized JsonObject handle(Request r) {
        // e.g. "POST api/v1/nut/delete"; the switch compares this whole string, so a trailing
        // slash or a different case misses and falls to the prefix routes.
        String route = r.method + " " + r.path;
        switch (route) {
            // AuthLoginService
            case "GET api/v1/captcha/prop":
                JsonObject prop = new JsonObject();
                prop.addProperty("ttsEnable", true);
                return ok(prop);
            // v1 captcha: phone number and captcha type arrive in clear text, unlike the v2 call.
            case "POST api/v1/captcha/captcha": {
                JsonObject b = body(r);
                sendCaptcha(str(b, "countryCode"), str(b, "phoneNumber"), str(b, "captchaType"),
                        str(b, "noticeType"));
                return ok(null);
            }
            case "POST api/v1/captcha/mailCaptcha": {
                // Mail captchas are still keyed by country code and phone number; the email is
                // only checked for shape and shown in the log line.
                JsonObject b = body(r);
                checkEmail(str(b, "email"));
                sendCaptcha(str(b, "countryCode"), str(b, "phoneNumber"), null,
                        "mail to " + str(b, "email"));
                return ok(null);
            }
            case "PUT api/v1/user/password/email":
                return passwordByEmail(body(r));
            case "GET api/v1/user/profile": {
                // The profile answer puts the user at top level beside ret, with the caller's
                // current token copied in.
                JsonObject o = ok(null);
                o.add("user", withToken(mUsers.get(me(r)), token(r)));
                return o;
            }
            case "GET api/v2/captcha/init": {
                // 32 hex characters; the v2 captcha call must encrypt its phone number and captcha
                // type with this gt as the key.
                String gt = hex(16);
                mChallenges.add(gt);
                JsonObject data = new JsonObject();
                data.addProperty("gt", gt);
                return ok(data);
            }
            case "POST api/v2/captcha/captcha": {
                JsonObject b = body(r);
                String gt = str(b, "gt");
                // remove returns false for an unknown or already used gt, so each gt serves one
                // request.
                if (!mChallenges.remove(gt)) throw new ApiException(204, "unknown gt");
                // Phone number and captcha type are decrypted with gt as the key; country code and
                // notice type come in clear.
                sendCaptcha(str(b, "countryCode"), decryptParam(gt, str(b, "phoneNumber")),
                        decryptParam(gt, str(b, "captchaType")), str(b, "noticeType"));
                return ok(null);
            }
            case "POST api/v2/captcha/validCaptcha": {
                JsonObject b = body(r);
                // use=false: validating leaves the captcha in place, so the register or reset that
                // follows can still consume it.
                checkCaptcha(str(b, "countryCode"), str(b, "phoneNumber"), str(b, "captcha"), false);
                return ok(null);
            }
            case "POST api/v2/user/resetPassword":
                return resetPassword(body(r));
            // GroupMemberService
            case "GET nut/group/list": {
                String me = me(r);
                JsonArray list = new JsonArray();
                // Groups the caller belongs to, in the order the member rows were added.
                for (JsonObject m : mMembers) {
                    if (m.get("userCode").getAsString().equals(me)) list.add(mGroups.get(str(m, "groupCode")));
                }
                return ok(list);
            }
            case "POST nut/group/create": {
                String me = me(r);
                JsonObject b = body(r);
                JsonObject group = new JsonObject();
                // 8 hex characters from 4 random bytes.
                group.addProperty("code", hex(4));
                group.addProperty("name", str(b, "name"));
                group.addProperty("remark", str(b, "remark"));
                group.addProperty("userCode", me);
                group.addProperty("createTime", now());
                group.addProperty("updateTime", now());
                mGroups.put(str(group, "code"), group);
                // The creator becomes the group's first member, so the group shows in their list.
                addMember(str(group, "code"), me);
                return ok(group);
            }
            case "POST nut/group/update": {
                // Requires a valid token; the group itself is found by code alone.
                me(r);
                JsonObject b = body(r);
                JsonObject group = group(str(b, "groupCode"));
                // Only fields present in the body are replaced; a JSON null value is stored as
                // null.
                if (b.has("name")) group.add("name", b.get("name"));
                if (b.has("remark")) group.add("remark", b.get("remark"));
                group.addProperty("updateTime", now());
                return ok(group);
            }
            case "POST nut/group/member/remove": {
                me(r);
                // This call sends a form body such as groupCode=...&userCode=..., not JSON.
                Map<String, String> form = form(r);
                // Throws 204 for an unknown group before any row is removed.
                group(form.get("groupCode"));
                // Removes the matching member row; nothing is reported when there was none.
                mMembers.removeIf(m -> str(m, "groupCode").equals(form.get("groupCode"))
                        && str(m, "userCode").equals(form.get("userCode")));
                return ok(null);
            }
            case "POST nut/location/app/upload": {
                String me = me(r);
                // The body is a JSON array; each location object is stored as sent, plus the
                // caller and a server timestamp in seconds.
                for (JsonElement e : bodyArray(r)) {
                    JsonObject location = e.getAsJsonObject();
                    location.addProperty("userCode", me);
                    location.addProperty("createTime", now());
                    mLocations.add(location);
                }
                return ok(null);
            }
            case "GET nut/location/app/search":
                me(r);
                return ok(searchLocations(r.query));
            case "POST nut/device/app/bind": {
                String me = me(r);
                // The device object is stored as sent, keyed by its code field, replacing an
                // earlier bind of the same code.
                JsonObject device = body(r);
                device.addProperty("userCode", me);
                device.addProperty("bindTime", now());
                mDevices.put(str(device, "code"), device);
                return ok(device);
            }
            // SyncService
            case "POST nut/device/app/sync/msg":
                return syncMessages(me(r), bodyArray(r));
            // UploadFileService
            case "GET api/nut/file/oss/sts": {
                me(r);
                // Random hex credentials and an expiration one hour from now, in seconds.
                JsonObject sts = new JsonObject();
                sts.addProperty("accessKeyId", hex(8));
                sts.addProperty("accessKeySecret", hex(16));
                sts.addProperty("securityToken", hex(16));
                sts.addProperty("expiration", now() + 3600);
                return ok(sts);
            }
            case "POST api/v2/file/secure/upload":
                return upload(me(r), r);
            // AccountApi
            case "GET api/v1/app/version": {
                // Version fields sit at top level beside ret, where the app reads them.
                JsonObject o = ok(null);
                o.addProperty("versionName", "1.0");
                o.addProperty("versionCode", 1);
                o.addProperty("forceUpdate", false);
                o.addProperty("noticeEnable", false);
                o.addProperty("appType", "Release");
                o.addProperty("description", "");
                o.addProperty("downloadUrl", "");
                return o;
            }
            case "GET api/v1/menu/list":
                // appClient and bizCode come from the query string and are echoed into the menu.
                return ok(menu(r.query.get("appClient"), r.query.get("bizCode")));
            case "POST api/v1/mqtt/token":
                // The body is an object whose topics array lists the topics the app wants.
                return mqttToken(me(r), body(r).getAsJsonArray("topics"));
            case "PUT api/v1/user/profile":
                return modifyProfile(me(r), body(r));
            case "PUT api/v1/user/email":
                return bindEmail(me(r), str(body(r), "email"));
            case "POST api/v1/share/delete":
                return deleteShared(me(r), body(r));
            case "POST api/v1/share/invite":
                return inviteShare(me(r), body(r));
            // NutApi
            case "POST api/v1/nut/delete": {
                // Only the owner may delete (304 otherwise); shares go with the tracker object.
                String tagId = str(body(r), "tagId");
                myTracker(me(r), tagId);
                mTrackers.remove(tagId);
                mOwners.remove(tagId);
                return ok(null);
            }
            case "POST api/v1/nut/firmware": {
                me(r);
                JsonObject o = ok(null);
                // deviceName holds the product id as text; with no firmware put for it, the answer
                // carries only ret 0.
                JsonObject firmware = mFirmware.get(str(body(r), "deviceName"));
                // Sent as a JSON string holding the serialized object, not as a nested object.
                if (firmware != null) o.addProperty("firmware", firmware.toString());
                return o;
            }
            default:
                break;
        }
        // e.g. "api/v1/user/register/mobile" splits into api, v1, user, register and mobile, so
        // p[4] is the register type.
        String[] p = r.path.split("/");
        if ("POST".equals(r.method) && r.path.startsWith("api/v1/user/login/")) {
            // The login type is everything after the prefix, e.g. "email" or "mobile".
            return login(r.path.substring("api/v1/user/login/".length()), body(r));
        } else if ("POST".equals(r.method) && r.path.startsWith("api/v1/user/register/")) {
            return register(p[4], body(r));
        } else if ("GET".equals(r.method) && r.path.startsWith("nut/group/member/")) {
            String me = me(r);
            // p[3] is the group code; the caller's own row comes back with type 1.
            return ok(members(group(p[3]), me));
        } else if ("GET".equals(r.method) && r.path.startsWith("nut/group/join/")) {
            String me = me(r);
            JsonObject group = group(p[3]);
            // Joining twice adds no second row.
            if (member(p[3], me) == null) addMember(p[3], me);
            return ok(group);
        } else if ("POST".equals(r.method) && p.length == 5 && r.path.startsWith("api/v1/nut/losing/")) {
            return declareLosing(me(r), p[4], body(r));
        } else if ("POST".equals(r.method) && p.length == 5 && "nut".equals(p[2]) && "bind".equals(p[3])) {
            return bindNut(me(r), p[4], body(r));
        }
        throw new ApiException(204, "no such call: " + route);
    }

    // ---- accounts and captchas

    private void sendCaptcha(String countryCode, String phone, String type, String notice) {
        // A missing country code is allowed and becomes the text "null" in the key.
        if (isEmpty(phone)) throw new ApiException(204, "phoneNumber missing");
        JsonObject user = userByMobile(countryCode, phone);
        // Register needs an unknown number (211), reset and mobile login a known one (201); any
        // other type passes either way.
        if ("NUT_REGISTER_ACCOUNT".equals(type) && user != null) {
            throw new ApiException(211, "mobile already registered");
        }
        if (("NUT_RESET_PASSWORD".equals(type) || "MOBILE_LOGIN".equals(type)) && user == null) {
            throw new ApiException(201, "no such user");
        }
        String key = countryCode + " " + phone;
        // merge counts this request before the limit check, so the 11th request for one key throws
        // 210, and the count keeps rising after that.
        if (mCaptchaCounts.merge(key, 1, Integer::sum) > CAPTCHA_LIMIT) {
            throw new ApiException(210, "too many captchas");
        }
        // Zero-padded to six digits, e.g. 4217 becomes 004217; a new captcha replaces the previous
        // one for the key.
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCaptchas.put(key, code);
        StandInServer.log("captcha for +" + key + " (" + type + ", " + notice + "): " + code);
    }

    private void checkCaptcha(String countryCode, String phone, String code, boolean use) {
        String key = countryCode + " " + phone;
        // A null code always fails; otherwise the code must equal the one stored for "cc phone".
        if (code == null || !code.equals(mCaptchas.get(key))) {
            throw new ApiException(205, "wrong captcha");
        }
        // With use=true a match consumes the captcha and resets the key's request count.
        if (use) {
            mCaptchas.remove(key);
            mCaptchaCounts.remove(key);
        }
    }

    /** The latest captcha sent for a phone number, or null. */
    synchronized String captchaFor(String phone) {
        String code = null;
        // Scans every key and keeps the last match in map order, so with the same phone under two
        // country codes, the key inserted later wins.
        for (Map.Entry<String, String> e : mCaptchas.entrySet()) {
            if (e.getKey().endsWith(" " + phone)) code = e.getValue();
        }
        return code;
    }

    /**
     * The type is the last path segment. Email accounts get an unverified email object (state 0)
     * and need no captcha; mobile accounts consume the captcha sent to that number.
     */
    private JsonObject register(String type, JsonObject b) {
        String password = str(b, "password");
        if (isEmpty(password)) throw new ApiException(204, "password missing");
        JsonObject user;
        if ("email".equals(type)) {
            String email = str(b, "email");
            checkEmail(email);
            if (userByEmail(email) != null) throw new ApiException(208, "email already registered");
            // The name and login name start as the email address or the phone number.
            user = newUser(email);
            JsonObject mail = new JsonObject();
            mail.addProperty("email", email);
            mail.addProperty("state", 0);
            user.add("email", mail);
            StandInServer.log("activation mail to " + email);
        } else if ("mobile".equals(type)) {
            String cc = str(b, "countryCode");
            String phone = str(b, "phoneNumber");
            if (isEmpty(cc) || isEmpty(phone)) throw new ApiException(204, "mobile missing");
            if (userByMobile(cc, phone) != null) throw new ApiException(211, "mobile already registered");
            // Checked after the duplicate check, so an already registered number fails with 211
            // without consuming its captcha.
            checkCaptcha(cc, phone, str(b, "captcha"), true);
            user = newUser(phone);
            JsonObject mobile = new JsonObject();
            mobile.addProperty("country_code", cc);
            mobile.addProperty("phone_number", phone);
            user.add("mobile", mobile);
        } else {
            throw new ApiException(204, "no such register type: " + type);
        }
        mPasswords.put(str(user, "uuid"), password);
        JsonObject o = ok(null);
        // Only the token is returned; unlike login, the user object is not in this answer.
        o.addProperty("access_token", newToken(user));
        return o;
    }

    private JsonObject login(String type, JsonObject b) {
        JsonObject user;
        if ("email".equals(type)) {
            user = userByEmail(str(b, "email"));
        } else if ("mobile".equals(type)) {
            // Each success below adds a new token and leaves the user's older tokens valid.
            user = userByMobile(str(b, "countryCode"), str(b, "phoneNumber"));
        } else {
            throw new ApiException(204, "no such login type: " + type);
        }
        if (user == null) throw new ApiException(201, "no such user");
        if (!mPasswords.get(str(user, "uuid")).equals(str(b, "password"))) {
            throw new ApiException(200, "wrong password");
        }
        String token = newToken(user);
        JsonObject o = ok(null);
        o.addProperty("access_token", token);
        o.add("user", withToken(user, token));
        return o;
    }

    private JsonObject passwordByEmail(JsonObject b) {
        JsonObject user = userByEmail(str(b, "email"));
        if (user == null) throw new ApiException(201, "no such user");
        // Without a password field it only logs the mail; with one, it sets the password directly,
        // and no captcha is asked.
        if (!isEmpty(str(b, "password"))) mPasswords.put(str(user, "uuid"), str(b, "password"));
        StandInServer.log("password mail to " + str(b, "email"));
        return ok(null);
    }

    private JsonObject resetPassword(JsonObject b) {
        String cc = str(b, "countryCode");
        String phone = str(b, "phoneNumber");
        JsonObject user = userByMobile(cc, phone);
        if (user == null) throw new ApiException(201, "no such user");
        // An empty password fails with 212 before the captcha is checked, so the captcha is not
        // consumed; a wrong captcha (205) leaves the password unchanged.
        if (isEmpty(str(b, "password"))) throw new ApiException(212, "empty password");
        checkCaptcha(cc, phone, str(b, "smsCaptcha"), true);
        mPasswords.put(str(user, "uuid"), str(b, "password"));
        return ok(null);
    }

    /** Binds an address to the account, unverified, and "mails" its verification link. */
    private JsonObject bindEmail(String me, String email) {
        checkEmail(email);
        JsonObject user = mUsers.get(me);
        JsonObject owner = userByEmail(email);
        // Another account holding the address gives 208; the caller's own address gives 207 only
        // once it is verified (state 1), otherwise the mail is sent again.
        if (owner != null && owner != user) throw new ApiException(208, "email already registered");
        if (owner == user && user.getAsJsonObject("email").get("state").getAsInt() == 1) {
            throw new ApiException(207, "email already verified");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("email", email);
        mail.addProperty("state", 0);
        // Replaces any earlier address, verified or not, with the new one at state 0.
        user.add("email", mail);
        StandInServer.log("activation mail to " + email);
        return ok(null);
    }

    private JsonObject modifyProfile(String me, JsonObject b) {
        JsonObject user = mUsers.get(me);
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            // Each body field overwrites the user field of the same name, except full_name, which
            // is stored as name; e.g. {"full_name":"Nut fan"} sets name.
            user.add("full_name".equals(e.getKey()) ? "name" : e.getKey(), e.getValue());
        }
        user.addProperty("update_time", now());
        JsonObject o = ok(null);
        // Unlike the profile call, this answer carries no access_token.
        o.add("user", user);
        return o;
    }

    private JsonObject newUser(String name) {
        JsonObject user = new JsonObject();
        // This random uuid keys mUsers and mPasswords and is the value stored for each token.
        user.addProperty("uuid", UUID.randomUUID().toString());
        user.addProperty("name", name);
        user.addProperty("login_name", name);
        user.addProperty("create_time", now());
        user.addProperty("update_time", now());
        mUsers.put(str(user, "uuid"), user);
        return user;
    }

    private String newToken(JsonObject user) {
        // 32 hex characters; the user keeps all earlier tokens too.
        String token = hex(16);
        mTokens.put(token, str(user, "uuid"));
        return token;
    }

    /** Drops every token, so the next authenticated call answers 202 (token expired). */
    synchronized void expireTokens() {
        mTokens.clear();
    }

    private JsonObject withToken(JsonObject user, String token) {
        // A deep copy, so the token added for one answer does not stick to the stored user.
        JsonObject copy = user.deepCopy();
        copy.addProperty("access_token", token);
        return copy;
    }

    private JsonObject userByEmail(String email) {
        // Exact, case-sensitive match on the stored address, verified or not; a null email matches
        // nothing.
        for (JsonObject u : mUsers.values()) {
            if (u.has("email") && u.getAsJsonObject("email").get("email").getAsString().equals(email)) return u;
        }
        return null;
    }

    private JsonObject userByMobile(String countryCode, String phone) {
        for (JsonObject u : mUsers.values()) {
            JsonObject m = u.getAsJsonObject("mobile");
            // Both parts must match exactly; a null country code or phone matches nothing.
            if (m != null && str(m, "country_code").equals(countryCode) && str(m, "phone_number").equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static void checkEmail(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiException(221, "bad email address");
        }
    }

    private static String token(Request r) {
        // Without a Basic prefix the whole header is the token; a missing header gives null, which
        // finds no user in me().
        return r.authorization == null ? null : r.authorization.replaceFirst("^Basic ", "");
    }

    private String me(Request r) {
        // A missing or unknown token throws 202, which authenticated routes hit before doing any
        // work of their own.
        String uuid = mTokens.get(token(r));
        if (uuid == null) throw new ApiException(202, "token expired");
        return uuid;
    }

    /**
     * Reverses the app's AESUtils.encryptPostParam(key, value), with which the v2 captcha calls
     * send the phone number and captcha type: AES/ECB/PKCS5 with the MD5 of key, in hex.
     */
    static String decryptParam(String key, String value) {
        try {
            byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            // Hex pairs to bytes, e.g. "0aff" gives 0x0a and 0xff; an odd trailing character is
            // ignored.
            byte[] data = new byte[value.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApiException(204, "cannot read " + value);
        }
    }

    // ---- trackers and shares

    private JsonObject myTracker(String me, String tagId) {
        JsonObject tracker = mTrackers.get(tagId);
        // An unknown tagId and a tracker owned by someone else both give 304, so callers cannot
        // tell them apart.
        if (tracker == null || !me.equals(mOwners.get(tagId))) throw new ApiException(304, "no such nut");
        return tracker;
    }

    /** Binds (creates) a tracker or updates the caller's tracker with the fields sent. */
    private JsonObject bindNut(String me, String type, JsonObject b) {
        String tagId = str(b, "tagId");
        if (isEmpty(tagId)) throw new ApiException(204, "tagId missing");
        JsonObject tracker = mTrackers.get(tagId);
        // A tagId owned by another user fails with 303, whatever the type.
        if (tracker != null && !me.equals(mOwners.get(tagId))) throw new ApiException(303, "tagId bound");
        // update requires an existing tracker of the caller (304 otherwise) and merges into it.
        if ("update".equals(type)) {
            myTracker(me, tagId);
        } else if (!"create".equals(type)) {
            throw new ApiException(204, "no such bind type: " + type);
        } else if (tracker == null) {
            tracker = new JsonObject();
            // The map size plus one, e.g. 3 when two trackers exist.
            tracker.addProperty("id", mTrackers.size() + 1);
            tracker.addProperty("uuid", UUID.randomUUID().toString());
            tracker.addProperty("status", "BINDING");
            tracker.addProperty("createTime", now());
            tracker.add("articleShares", new JsonArray());
            mTrackers.put(tagId, tracker);
            mOwners.put(tagId, me);
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            // Each non-null body field, tagId included, overwrites the tracker's field, so a
            // created tracker gets its tagId here; null values keep the old value.
            if (!e.getValue().isJsonNull()) tracker.add(e.getKey(), e.getValue());
        }
        tracker.addProperty("updateTime", now());
        return ok(tracker);
    }

    private JsonObject declareLosing(String me, String type, JsonObject b) {
        if (!"create".equals(type)) throw new ApiException(204, "no such losing type: " + type);
        JsonObject tracker = myTracker(me, str(b, "tagId"));
        // Declaring a tracker lost twice gives 305.
        if ("LOSING".equals(str(tracker, "status"))) throw new ApiException(305, "nut already lost");
        tracker.addProperty("status", "LOSING");
        // Stored as sent, or as null when the body has no traceRegion.
        tracker.add("traceRegion", b.get("traceRegion"));
        return ok(null);
    }

    /** Shares a tracker with a user, as the share invitation does. */
    synchronized JsonObject addShare(String articleUuid, String userUuid) {
        JsonObject share = new JsonObject();
        share.addProperty("uuid", userUuid);
        // Copies the user's current name, so a later rename does not update the share.
        share.add("name", mUsers.get(userUuid).get("name"));
        trackerByUuid(articleUuid).getAsJsonArray("articleShares").add(share);
        return share;
    }

    /**
     * The owner shares a tracker with the user of an email address or phone number; the hmac is
     * the hex SHA-1 of owner uuid, tracker uuid and timestamp, as in the share link.
     */
    private JsonObject inviteShare(String me, JsonObject b) {
        String articleUuid = str(b, "articleUUID");
        JsonObject tracker = trackerByUuid(articleUuid);
        if (tracker == null) throw new ApiException(318, "shared nut gone");
        myTracker(me, str(tracker, "tagId"));
        // Owner uuid, tracker uuid and timestamp are joined without separators before hashing.
        if (!sha1Hex(me + articleUuid + str(b, "timestamp")).equals(str(b, "hmac"))) {
            throw new ApiException(312, "bad share signature");
        }
        // An empty or missing email selects the phone lookup instead.
        JsonObject user = isEmpty(str(b, "email")) ? userByMobile(str(b, "countryCode"), str(b, "phoneNumber"))
                : userByEmail(str(b, "email"));
        if (user == null) throw new ApiException(201, "no such user");
        if (str(user, "uuid").equals(me)) throw new ApiException(317, "share with self");
        // A user already in articleShares gives 322.
        for (JsonElement e : tracker.getAsJsonArray("articleShares")) {
            if (str(e.getAsJsonObject(), "uuid").equals(str(user, "uuid"))) throw new ApiException(322, "share exists");
        }
        return ok(addShare(articleUuid, str(user, "uuid")));
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, so the result is 40 characters.
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject trackerByUuid(String uuid) {
        for (JsonObject t : mTrackers.values()) {
            // Linear scan; a null uuid matches nothing.
            if (t.get("uuid").getAsString().equals(uuid)) return t;
        }
        return null;
    }

    /** An empty userUUID removes the caller's own share. */
    private JsonObject deleteShared(String me, JsonObject b) {
        JsonObject tracker = trackerByUuid(str(b, "articleUUID"));
        if (tracker == null) throw new ApiException(318, "shared nut gone");
        // With no userUUID, the caller's own share on the tracker is removed; with one, the named
        // user's share is removed.
        String user = isEmpty(str(b, "userUUID")) ? me : str(b, "userUUID");
        for (Iterator<JsonElement> it = tracker.getAsJsonArray("articleShares").iterator(); it.hasNext(); ) {
            if (str(it.next().getAsJsonObject(), "uuid").equals(user)) {
                // Only the first matching share is removed.
                it.remove();
                return ok(null);
            }
        }
        throw new ApiException(316, "no such share");
    }

    /** Makes firmware the latest of productId, served at downloadUrl. */
    synchronized void putFirmware(int productId, String version, String description, String downloadUrl) {
        JsonObject firmware = new JsonObject();
        firmware.addProperty("firmwareVersion", version);
        firmware.addProperty("description", description);
        firmware.addProperty("downloadUrl", downloadUrl);
        // Keyed by the decimal product id, e.g. 258 becomes "258", replacing any earlier entry.
        mFirmware.put(String.valueOf(productId), firmware);
    }

    // ---- groups, members, devices and locations

    private JsonObject group(String groupCode) {
        JsonObject group = mGroups.get(groupCode);
        // An unknown code gives 204, like other bad requests.
        if (group == null) throw new ApiException(204, "no such group");
        return group;
    }

    private JsonObject member(String groupCode, String userCode) {
        for (JsonObject m : mMembers) {
            if (str(m, "groupCode").equals(groupCode) && str(m, "userCode").equals(userCode)) return m;
        }
        return null;
    }

    private void addMember(String groupCode, String userCode) {
        JsonObject m = new JsonObject();
        // The row's own code is 8 random hex characters.
        m.addProperty("code", hex(4));
        m.addProperty("groupCode", groupCode);
        m.addProperty("userCode", userCode);
        m.addProperty("createTime", now());
        m.addProperty("updateTime", now());
        mMembers.add(m);
    }

    /**
     * The group's members with their names, latest phone and latest location; type "1" marks the
     * asking user's own entry, "2" the others (Member.MEMBER_TYPE_MYSELF, MEMBER_TYPE_NORMAL).
     */
    private JsonArray members(JsonObject group, String me) {
        JsonArray list = new JsonArray();
        for (JsonObject m : mMembers) {
            if (!str(m, "groupCode").equals(str(group, "code"))) continue;
            // A deep copy, so type, names and the phone and location fields are not written into
            // the stored row.
            JsonObject member = m.deepCopy();
            member.addProperty("type", str(m, "userCode").equals(me) ? "1" : "2");
            JsonObject user = mUsers.get(str(m, "userCode"));
            member.add("name", user.get("name"));
            member.add("userNickName", user.get("name"));
            // avatar_url is absent until an avatar upload, so until then userAvatar is null.
            member.add("userAvatar", user.get("avatar_url"));
            for (JsonObject d : mDevices.values()) {
                // Each matching device overwrites the previous one, so the member's last device in
                // map order is shown.
                if (str(d, "userCode").equals(str(m, "userCode"))) member.add("appDeviceVO", d);
            }
            for (JsonObject l : mLocations) {
                // Likewise, the user's last stored location wins, which is the newest.
                if (str(l, "userCode").equals(str(m, "userCode"))) member.add("appLocationVO", l);
            }
            list.add(member);
        }
        return list;
    }

    /** Newest first; pageNo counts from 1, a pageSize of 0 or less returns all. */
    private JsonArray searchLocations(Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject l : mLocations) {
            // userCode must match; deviceCode filters only when it is given.
            if (str(l, "userCode").equals(q.get("userCode"))
                    && (isEmpty(q.get("deviceCode")) || q.get("deviceCode").equals(str(l, "deviceCode")))) {
                // Inserting at 0 reverses arrival order, so the newest comes first.
                found.add(0, l);
            }
        }
        int size = Integer.parseInt(q.getOrDefault("pageSize", "0"));
        // e.g. pageSize 10 and pageNo 3 start at index 20; a pageNo of 0 or less starts at 0.
        int from = size > 0 ? Math.max(0, Integer.parseInt(q.getOrDefault("pageNo", "1")) - 1) * size : 0;
        JsonArray page = new JsonArray();
        // Stops at the end of the list or after size items, so a page past the end is empty.
        for (int i = from; i < found.size() && (size <= 0 || i < from + size); i++) page.add(found.get(i));
        return page;
    }

    /** APP_LOCATION updates the phone and adds a member location; ARTICLE places a tracker. */
    private JsonObject syncMessages(String me, JsonArray messages) {
        for (JsonElement e : messages) {
            JsonObject msg = e.getAsJsonObject();
            JsonObject loc = msg.getAsJsonObject("locationReq");
            JsonObject prop = msg.getAsJsonObject("deviceProp");
            // deviceProp creates the phone's device on first sight; battery level and location
            // flag arrive as strings and are stored as numbers.
            if (prop != null) {
                JsonObject device = mDevices.get(str(prop, "deviceCode"));
                if (device == null) {
                    device = new JsonObject();
                    device.add("code", prop.get("deviceCode"));
                    device.addProperty("userCode", me);
                    mDevices.put(str(prop, "deviceCode"), device);
                }
                device.addProperty("batteryLevel", Integer.parseInt(str(prop, "batteryLevel")));
                device.addProperty("locationEnable", Integer.parseInt(str(prop, "locationEnable")));
            }
            // A message without locationReq only updates the device.
            if (loc == null) continue;
            // Any busType other than APP_LOCATION, none included, is taken as a tracker position.
            if ("APP_LOCATION".equals(str(msg, "busType"))) {
                JsonObject location = new JsonObject();
                location.addProperty("userCode", me);
                location.add("deviceCode", loc.get("deviceCode"));
                location.addProperty("createTime", now());
                for (String key : new String[]{"latitude", "longitude", "horizontalAccuracy", "altitude", "verticalAccuracy"}) {
                    // Each of the five keys must be present and numeric, or parsing throws and the
                    // call fails, with earlier messages already applied.
                    location.addProperty(key, Double.parseDouble(str(loc, key)));
                }
                mLocations.add(location);
            } else {
                String code = str(loc, "deviceCode");
                for (JsonObject t : mTrackers.values()) {
                    // The location's deviceCode may name a tracker by deviceId, tagId or uuid;
                    // every tracker that matches gets the position.
                    if (code.equals(str(t, "deviceId")) || code.equals(str(t, "tagId")) || code.equals(str(t, "uuid"))) {
                        JsonObject record = new JsonObject();
                        record.addProperty("uuid", UUID.randomUUID().toString());
                        record.add("articleStatus", loc.get("locationType"));
                        record.addProperty("createTime", now());
                        record.addProperty("latitude", Double.parseDouble(str(loc, "latitude")));
                        record.addProperty("longitude", Double.parseDouble(str(loc, "longitude")));
                        // The record and the top-level coordinates are replaced, not appended, so
                        // only the latest position is kept.
                        t.add("lastPositionRecord", record);
                        t.add("latitude", record.get("latitude"));
                        t.add("longitude", record.get("longitude"));
                    }
                }
            }
        }
        return ok(null);
    }

    // ---- MQTT, menus and files

    /** The local broker's address and a login for it; the request's wildcard topics are subscribed. */
    private JsonObject mqttToken(String me, JsonArray topics) {
        // The same random value is sent as password and as token; it is not stored here.
        String token = hex(16);
        JsonObject o = ok(null);
        o.addProperty("client_id", "app-" + hex(6));
        o.addProperty("host", mMqttHost);
        o.addProperty("port", mMqttPort);
        o.addProperty("username", me);
        o.addProperty("password", token);
        o.addProperty("token", token);
        // 30 days ahead in seconds: 30 * 24 * 3600 = 2592000.
        o.addProperty("expire_time", now() + 30 * 24 * 3600L);
        o.addProperty("keepalive", 60);
        o.addProperty("connect_timeout", 30);
        o.addProperty("clean", true);
        JsonArray subscribe = new JsonArray();
        for (JsonElement t : topics) {
            // Only topics with an MQTT wildcard, + or #, are listed to subscribe, each at QoS 1;
            // plain topics are left out.
            if (t.getAsString().contains("+") || t.getAsString().contains("#")) {
                JsonObject s = new JsonObject();
                s.add("topic", t);
                s.addProperty("qos", 1);
                subscribe.add(s);
            }
        }
        o.add("subscribe", subscribe);
        return o;
    }

    /** One menu, named after bizCode, whose entries are the help-center pages. */
    private JsonArray menu(String appClient, String bizCode) {
        JsonObject root = new JsonObject();
        root.addProperty("id", 1);
        root.addProperty("appClientCode", appClient);
        root.addProperty("bizCode", bizCode);
        root.addProperty("name", bizCode);
        JsonArray children = new JsonArray();
        for (String[] section : mFixedHosts.helpSections()) {
            // Index 0 of each section is skipped; then name and page pairs follow, so {x, n1, p1,
            // n2, p2} yields two entries.
            for (int i = 1; i < section.length; i += 2) {
                JsonObject child = new JsonObject();
                // Entry ids run 2, 3 and so on in order, 1 being the root.
                child.addProperty("id", children.size() + 2);
                child.addProperty("parentId", 1);
                child.addProperty("name", section[i]);
                child.addProperty("webLink", mFixedHosts.helpPageUrl(section[i + 1]));
                children.add(child);
            }
        }
        root.add("children", children);
        JsonArray menus = new JsonArray();
        menus.add(root);
        return menus;
    }

    /** Keeps the file part; an avatar or tracker image also becomes the user's or tracker's picture. */
    private JsonObject upload(String me, Request r) {
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileType = null;
        // e.g. "multipart/form-data; boundary=xyz" gives the delimiter "--xyz"; 9 is the length of
        // "boundary=".
        String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
        byte[] mark = boundary.getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // Walks from one delimiter to the next; a delimiter followed by '-' is the closing
        // "--xyz--" and ends the loop.
        for (int at = indexOf(r.body, mark, 0); at >= 0 && r.body[at + mark.length] != '-'; ) {
            // A part's headers end at its first blank line, and its content starts after it.
            int data = indexOf(r.body, blank, at) + blank.length;
            int next = indexOf(r.body, mark, data);
            String headers = new String(r.body, at, data - at, StandardCharsets.UTF_8);
            // next - 2 drops the CRLF that precedes the next delimiter.
            byte[] content = Arrays.copyOfRange(r.body, data, next - 2);
            Matcher type = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(headers);
            // A part with filename= is the file, typed by its Content-Type or
            // application/octet-stream; a later file part replaces an earlier one.
            if (headers.contains("filename=")) {
                file = content;
                fileType = type.find() ? type.group(1) : "application/octet-stream";
            } else {
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                // Other parts become text fields by their name, e.g. fileType and tagId.
                if (name.find()) fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        // A missing or empty file part gives 410, and nothing is stored.
        if (file == null || file.length == 0) throw new ApiException(410, "file missing");
        mFiles.add(file);
        mFileTypes.add(fileType);
        // The id is the list index, so the first upload is /files/0.
        String url = "http://" + r.host + "/files/" + (mFiles.size() - 1);
        // AVATAR sets the caller's avatar_url; ARTICLE_IMG sets photoUrl on the caller's tracker
        // named by tagId, and throws 304 for another's tracker after the file is already kept.
        if ("AVATAR".equals(fields.get("fileType"))) {
            mUsers.get(me).addProperty("avatar_url", url);
        } else if ("ARTICLE_IMG".equals(fields.get("fileType"))) {
            myTracker(me, fields.get("tagId")).addProperty("photoUrl", url);
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        return ok(data);
    }

    /** An uploaded file as {content type, bytes}, or null. */
    synchronized Object[] file(int id) {
        // Indexes the two parallel lists; an id out of range gives null.
        return id >= 0 && id < mFiles.size() ? new Object[]{mFileTypes.get(id), mFiles.get(id)} : null;
    }

    // ---- helpers

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", 0);
        // data is left out for null, so {"ret":0} alone answers calls with no payload.
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject error(int ret, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        // The failure envelope: ret code and message, with no data.
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject body(Request r) {
        // Parses the raw body as UTF-8 JSON and requires an object; fields are then read through
        // str().
        return JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray bodyArray(Request r) {
        return JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static Map<String, String> form(Request r) {
        // Form bodies are decoded by the server's own query parser.
        return StandInServer.parseQuery(new String(r.body, StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key and JSON null both give null; numbers and booleans come back as text, e.g.
        // 5 as "5".
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        // Byte-by-byte search starting at from; gives -1 when part does not occur at or after
        // from.
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per random byte, so hex(16) gives 32 characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static long now() {
        // Seconds since the epoch, the unit of every time field here.
        return System.currentTimeMillis() / 1000;
    }
}
