/*
 * Debug screen for MQTTManager. It shows the stored host and port, toggles the connection with a
 * checkbox, subscribes and publishes on the current user's device topics, and lists incoming
 * test-topic messages newest first. The ChangeListener passed to connectServer reports connection
 * status and history lines back into the views, and the manager is closed when the activity is
 * destroyed.
 */
package com.wellelio.nutapp.mqtt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.ui.common.BaseActivity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class MQTTTestActivity extends BaseActivity {
    /** mMQTTManager abstracts the MQTT connection operations such as
     * connect, subscribe and publish. */
    private MQTTManager mMQTTManager;
    /**
     * The same instance is passed on each connect, so status and history from every connection
     * reach this screen.
     */
    private final ChangeListener changeListener = new ChangeListener();
    /**
     * Lets the inner listener call runOnUiThread on the activity.
     */
    private final MQTTTestActivity mainActivity = this;

    /**
     * Holds every message shown so far; showMessage prepends to it.
     */
    private StringBuffer sbMessageCache = new StringBuffer();

    /** Whether the received message listener has been added to the current connection. */
    private boolean mMsgListenerAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_test);
        setDefaultTitle("MQTT Tool");
        // The user's uuid becomes the device id; MQTTManager throws InvalidParameterException if
        // it is empty.
        String deviceId = MyUserManager.getInstance().getUser().uuid;
        mMQTTManager = new MQTTManager(this, deviceId);

        initView();
    }

    @Override
    protected void onDestroy() {
        if(mMQTTManager != null){
            // Closes the connection so it does not outlive the screen.
            mMQTTManager.closeServer();
        }
        super.onDestroy();
    }

    private void initView(){
        EditText etMQTTHost = findViewById(R.id.et_mqtt_host);
        etMQTTHost.setText(mMQTTManager.getHost());

        EditText etMQTTPort = findViewById(R.id.et_mqtt_port);
        etMQTTPort.setText(String.valueOf(mMQTTManager.getPort()));

        CheckBox cbMQTTConnect = findViewById(R.id.cb_mqtt_connect);
        // Reflects the state only at creation; later changes show in the status text set by
        // ChangeListener.
        cbMQTTConnect.setChecked(mMQTTManager.isConnected());
        cbMQTTConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    if(mMQTTManager != null){
                        // Each connection starts without the message listener.
                        mMsgListenerAdded = false;
                        mMQTTManager.connectServer(changeListener);
                    }
                }else{
                    if(mMQTTManager != null){
                        mMQTTManager.disconnectServer();
                    }
                }

            }
        });

        EditText etMQTTSubscribe = findViewById(R.id.et_mqtt_subscribe);
        etMQTTSubscribe.setText(MQTTManager.SUB_TOPIC_SUFFIX);

        Button btMQTTSubscribe = findViewById(R.id.bt_mqtt_subscribe);
        btMQTTSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strSubscribeTopic = ((EditText) findViewById(R.id.et_mqtt_subscribe)).getText().toString();
                if(mMQTTManager != null && !TextUtils.isEmpty(strSubscribeTopic)){
                    // Subscribes with QoS 1 to the device's wildcard topic from getSubTopics; the
                    // text field only has to be non-empty.
                    mMQTTManager.subscribe(mMQTTManager.getSubTopics(), 1);
                    //添加需要订阅的消息监听
                    if(!mMsgListenerAdded && mMQTTManager.isConnected()){
                    mMsgListenerAdded = true;
                    mMQTTManager.addReceivedMsgListener(new IReceivedMessageListener() {
                        @Override
                        public void onMessageReceived(ReceivedMessage receivedMsg) {
                            if(receivedMsg == null){
                                return;
                            }

                            //判断当前显示的订阅消息
                            if(receivedMsg.getTopic().contains(mMQTTManager.getPubTestTopic())){
                                showMessage(String.format("%s %s", receivedMsg.getTimestamp(), new String(receivedMsg.getMessage().getPayload())));
                            }
                        }
                    });
                    }
                }

            }
        });

        EditText etPublishTopic = findViewById(R.id.et_mqtt_publish_topic);
        etPublishTopic.setText(MQTTManager.PUB_TEST_SUFFIX);

        EditText etPublish = findViewById(R.id.et_mqtt_publish);
        etPublish.setText("Hi I'm Nut Client");

        Button btMQTTPublish = findViewById(R.id.bt_mqtt_publish);
        btMQTTPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPublishTopic = ((EditText) findViewById(R.id.et_mqtt_publish_topic)).getText().toString();
                String strPublish = ((EditText) findViewById(R.id.et_mqtt_publish)).getText().toString();
                if(mMQTTManager != null && !TextUtils.isEmpty(strPublish)){
                    // Publishes to the device's test topic, the same topic the received-message
                    // listener filters for.
                    mMQTTManager.publish(mMQTTManager.getPubTestTopic(), strPublish);
                }
            }
        });

    }

    private void showMessage(String message){
        TextView tvMQTTMessage = findViewById(R.id.tv_mqtt_message);
        // Newest message goes first: after "a" then "b" the text reads "b\na\n".
        sbMessageCache.insert(0, message+"\n");

        tvMQTTMessage.setText(sbMessageCache.toString());
    }

    /**
     * The listener which is passed to the Connection when connecting with the MQTTBrokerHost.
     * It listens for property changes at the connection and prints corresponding
     * messages.
     */
    private class ChangeListener implements PropertyChangeListener{

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

            // A "connectionStatus" event carries a Connection.ConnectionStatus, whose name is
            // written to the status view through runOnUiThread.
            if(evt.getPropertyName().equals("connectionStatus")){
                Connection.ConnectionStatus status = (Connection.ConnectionStatus) evt.getNewValue();
                mainActivity.runOnUiThread(() -> {
                    TextView tvMQTTConnect = findViewById(R.id.tv_mqtt_connect);
                    tvMQTTConnect.setText("连接服务器" +" Status: " + status.name());
                });
            } else  if(evt.getPropertyName().equals("history")){
                // A "history" event carries one String line, which is prepended to the message
                // list.
                String line = (String) evt.getNewValue();
                showMessage(line);
            }
        }

    }


}
