/*
 * Wraps one MQTT connection for a device: broker settings come from a JSON string stored through
 * PrefUtils, and each topic is built as TRACKER/NUT/<deviceId> plus a suffix. connectServer either
 * reuses the connection manager built at construction, or it asks the account API for a token
 * covering the four device topics, stores the reply and builds a fresh MQTTConnectionManager from
 * it. The other calls forward to that manager and do nothing while it is null.
 */
package com.wellelio.nutapp.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.util.PrefUtils;

import java.beans.PropertyChangeListener;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * @Description: 管理MQTT的封装类
 */
public class MQTTManager {
    private Context mContext;
    private String mDeviceId;
    /**
     * Token read once from preferences at construction; an empty value sends connectServer down
     * the token-request path.
     */
    private String mMQTTToken;

    public final static String MQTT_TOPIC_PREFIX = "TRACKER/NUT/";
    public final static String SUB_TOPIC_SUFFIX = "/+";
    public final static String PUB_FOUND_SUFFIX = "/W/FOUND";
    public final static String PUB_MEMBER_SUFFIX = "/APP_DEVICE_LOCATION";
    public final static String PUB_TEST_SUFFIX = "/app_test";

    /**
     * Client handle given to the builder and to every Subscription built from the stored info.
     */
    private final static String DEFAULT_CLIENT_HANDLE = "NutTrackerClientHandle";
    /** mConnManager abstracts the MQTT connection operations such as
     * connect, subscribe and publish. */
    private MQTTConnectionManager mConnManager;

    /**
     * Constructs an instance of the <code>MQTTManager</code> class.
     * @param context context
     * @param deviceId
     */
    public MQTTManager(Context context, String deviceId){
        // Rejects a null or empty id, since every topic string embeds it.
        if(TextUtils.isEmpty(deviceId)){
            throw new InvalidParameterException("Device id is null");
        }

        mContext = context;
        mDeviceId = deviceId;
        mMQTTToken = PrefUtils.getMQTTToken(mContext);
        if(!TextUtils.isEmpty(mMQTTToken)){
            // Builds the connection manager only when a token was already stored; otherwise it
            // stays null until connectServer obtains one.
            mConnManager = createConnManager(mContext);
        }
    }

    /**
     * Clears the stored MQTT info.
     */
    public void cleanToken(Context context){
        // Overwrites the stored info with an empty string, which getHost and getPort then fail to
        // parse, so they fall back to their defaults.
        PrefUtils.saveMQTTInfo(context, "");
    }

    public String getHost(){
        try{
            String strMQTTInfo = PrefUtils.getMQTTInfo(mContext);
            JSONObject jsonObject = new JSONObject(strMQTTInfo);
            // A parse failure or a missing "host" key is logged and yields an empty string.
            return jsonObject.getString("host");
        } catch (JSONException e) {
            Timber.e(e, "getMQTTHost");
        }
        return "";
    }

    public int getPort(){
        try{
            String strMQTTInfo = PrefUtils.getMQTTInfo(mContext);
            JSONObject jsonObject = new JSONObject(strMQTTInfo);
            return jsonObject.getInt("port");
        } catch (JSONException e) {
            Timber.e(e, "getMQTTPort");
        }
        // Fallback when the info is missing or has no port; 1883 is the standard unencrypted MQTT
        // port.
        return 1883;
    }

    public String getSubTopics(){
        // For device id "abc" this gives "TRACKER/NUT/abc/+", where "+" is the MQTT single-level
        // wildcard matching one sublevel such as abc/app_test.
        return MQTT_TOPIC_PREFIX + mDeviceId + SUB_TOPIC_SUFFIX;
    }

    public String getPubFoundTopic(){
        return MQTT_TOPIC_PREFIX + mDeviceId + PUB_FOUND_SUFFIX;
    }

    public String getPubMemberTopic(){
        return MQTT_TOPIC_PREFIX + mDeviceId + PUB_MEMBER_SUFFIX;
    }

    public String getPubTestTopic(){
        return MQTT_TOPIC_PREFIX + mDeviceId + PUB_TEST_SUFFIX;
    }

    /**
     * Sent with the token request so the issued token covers the wildcard subscription and the
     * three publish topics, in that order.
     */
    private List<String> getTopics(){
        List<String> listTopics = new ArrayList<>();
        listTopics.add(getSubTopics());
        listTopics.add(getPubFoundTopic());
        listTopics.add(getPubMemberTopic());
        listTopics.add(getPubTestTopic());
        return listTopics;
    }

    public void connectServer(PropertyChangeListener listener){
        // Fast path: reuse the existing manager when a token was present at construction and the
        // manager has not been closed.
        if(!TextUtils.isEmpty(mMQTTToken) && mConnManager != null){
            mConnManager.connectServer(listener);
            return;
        }
        // Request body is {"topics": [...]} holding the list from getTopics.
        HashMap<String, List<String>> map = new HashMap<>();
        map.put("topics", getTopics());
        AppRetrofit.getAccountApi()
                .getMQTTToken(map)
                .enqueue(new ResultCallback() {
                    @Override
                    public boolean handleTokenExpired() {
                        return false;
                    }

                    @Override
                    public void onResult(String strResult) {
                        //保存MQTT信息, 获取到token后连接服务器
                        PrefUtils.saveMQTTInfo(mContext, strResult);
                        // Connects only if the saved reply yields a token; an empty token leaves
                        // any old manager untouched.
                        if(!TextUtils.isEmpty(PrefUtils.getMQTTToken(mContext))){
                            if(mConnManager != null){
                                // The previous manager is closed before its reference is replaced
                                // by the new one.
                                mConnManager.closeServer();
                            }
                            mConnManager = createConnManager(mContext);
                            mConnManager.connectServer(listener);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        // Failures are only logged; the listener receives no event.
                        Timber.e("Connect server failure, error=%s(%d)", error.errorMsg, error.errorCode);
                    }
        });
    }


    public void disconnectServer(){
        if(mConnManager != null){
            // Keeps the manager, unlike closeServer, so a later connectServer can reuse it.
            mConnManager.disconnectServer();
        }
    }

    public void closeServer(){
        if(mConnManager != null){
            mConnManager.closeServer();
            // Dropping the reference makes later forwarding calls no-ops and sends connectServer
            // down the token-request path.
            mConnManager = null;
        }
    }

    public boolean isConnected(){
        return mConnManager != null ? mConnManager.isConnected() : false;
    }

    public void subscribe(String subscribeTopic, int qos){
        if(mConnManager != null){
            mConnManager.subscribeMessage(subscribeTopic, qos);
        }
    }

    public void addReceivedMsgListener(IReceivedMessageListener listener){
        if(mConnManager != null){
            mConnManager.addReceivedMessageListener(listener);
        }
    }

    public void publish(String publicTopic, String publishMsg){
        if(mConnManager != null){
            mConnManager.publishMessage(publicTopic, publishMsg);
        }
    }

    /**
     * Reads the keys in the order shown. A missing or mistyped key stops the parse and is logged,
     * and the builder is returned with only the fields set before that point, leaving later
     * settings and subscriptions unset by this method.
     */
    private MQTTConnectionManager.Builder getBuilder(String strMQTTInfo){
        MQTTConnectionManager.Builder builder = new MQTTConnectionManager.Builder();
        try {
            JSONObject jsonObject = new JSONObject(strMQTTInfo);

            builder.setClientHandle(DEFAULT_CLIENT_HANDLE);
            builder.setClientId(jsonObject.getString("client_id"));
            builder.setServerHostName(jsonObject.getString("host"));
            builder.setServerPort(jsonObject.getInt("port"));
            builder.setUsername(jsonObject.getString("username"));
            builder.setPassword(jsonObject.getString("password"));
            builder.setKeepAlive(jsonObject.getInt("keepalive"));
            builder.setTimeout(jsonObject.getInt("connect_timeout"));
            builder.setCleanSession(jsonObject.getBoolean("clean"));

            //设置订阅的Topic
            JSONArray subscribeJsonArray = jsonObject.getJSONArray("subscribe");
            List<Subscription> subscriptionList = new ArrayList<>();
            for(int i=0; i<subscribeJsonArray.length(); i++){
                // Each element must be an object with a "topic" string and an integer "qos"; each
                // becomes one Subscription under the default handle.
                JSONObject object = (JSONObject) subscribeJsonArray.get(i);
                String topic = object.getString("topic");
                int qos = object.getInt("qos");
                subscriptionList.add(new Subscription(topic, qos, DEFAULT_CLIENT_HANDLE));
            }
            builder.setSubscriptions(subscriptionList);
        } catch (JSONException e) {
            Timber.e(e, "getBuilder");
        }

        return builder;
    }

    /**
     * Reads the info from preferences at call time, so the builder uses whatever connectServer
     * last saved.
     */
    private  MQTTConnectionManager createConnManager(Context context){
        // Create a new MQTTConnectionManager object to administrate the connection and set its properties.
        MQTTConnectionManager connectionManager = new MQTTConnectionManager(context);
        // Set the values for the client.
        connectionManager.setBuilder(getBuilder(PrefUtils.getMQTTInfo(context)));
        return connectionManager;
    }



}
