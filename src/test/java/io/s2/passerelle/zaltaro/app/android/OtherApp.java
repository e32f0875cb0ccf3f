/*
 * Builds its session eagerly: the constructor creates the user at the backend, obtains an access
 * token with a password grant that includes the client id, then registers that client id. Its
 * state is fixed from then on. The token signs every later request, and the client id names the
 * MQTT connection and its topics. The order of calls is construction, then online() before others
 * can see this user's presence, then call() and notify() on the returned wrapper. state() reads
 * back what those calls produced.
 */
package io.s2.passerelle.zaltaro.app.android;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;

import io.s2.passerelle.zaltaro.backend.BackendServer;
import okhttp3.FormBody;

/**
 * A second signed-in user's app, played as a plain client of the backend and the broker: it logs
 * in with its client id and registers it, completes the MQTT handshake with its last will, and
 * places calls (setupCall, then /notify as the call service sends it).
 */
public final class OtherApp {
    private final AppHost host;
    public final String userId;
    private final String clientId;
    private final String token;

    public OtherApp(AppHost host, String username, String firstName) throws IOException {
        this.host = host;
        // Every user made here has the password "pw" and the last name "Jones". Only the returned
        // id is kept.
        userId = host.backend.addUser(username, "pw", firstName, "Jones").id;
        // For example, "dave" becomes "dave-app". The same id is sent at login, registered below
        // and used as the MQTT client id, so the backend and the broker refer to one client.
        clientId = username + "-app";
        // The password grant returns JSON, and only its access_token field is kept.
        token = JsonParser.parseString(host.request(null, "/security/oauth/token", "{\"grant_type\":\"password\",\"username\":\""
                + username + "\",\"password\":\"pw\",\"clientID\":\"" + clientId + "\"}"))
                .getAsJsonObject().get("access_token").getAsString();
        // Registration needs the token, so it has to come after login.
        host.request(token, "/security/notificationtoken/update", "{\"clientID\":\"" + clientId + "\"}");
    }

    /** Connects to the broker and pings; the backend's pong completes the handshake. */
    public OtherApp online() throws Exception {
        MqttClient mqtt = new MqttClient(host.broker.url(), clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // For clientId "dave-app" the will topic is client/dave-app/test/dead/tenant/ followed by
        // BackendServer.TENANT, sent with QoS 2 and not retained. The broker publishes "dead"
        // there if the connection is lost without a disconnect.
        options.setWill("client/" + clientId + "/test/dead/tenant/" + BackendServer.TENANT, "dead".getBytes(), 2, false);
        mqtt.connect(options);
        // A one-element array lets the subscription callback, which runs on the client's thread,
        // set a flag the lambda could not set as a plain local.
        boolean[] pong = {false};
        // The subscription is made before the ping is published, so a quick pong cannot arrive
        // before there is a listener for it.
        mqtt.subscribe("client/" + clientId + "/test/pong", 2, (topic, message) -> pong[0] = true);
        mqtt.publish("client/" + clientId + "/test/ping", "ping".getBytes(), 2, false);
        AppHost.waitFor(() -> pong[0]);
        return this;
    }

    /** Sets up a call with the user as operator and notifies it connected; returns its call wrapper. */
    public JsonObject call(String operatorId) throws IOException {
        // The start code names this user as requester and the given id as operator.
        String code = "{\"requester\":\"" + userId + "\",\"operator\":\"" + operatorId + "\"}";
        // The code goes as the form field startcode, and /setupCall answers with an array whose
        // first element is the call wrapper.
        JsonObject wrapper = JsonParser.parseString(host.send(token, "/setupCall", new FormBody.Builder().add("startcode", code).build()))
                .getAsJsonArray().get(0).getAsJsonObject();
        notify(wrapper, "CONNECTED");
        return wrapper;
    }

    /** Reports the call's status as the call service does (OFFLINE when the caller leaves). */
    public void notify(JsonObject wrapper, String status) throws IOException {
        // Sets the status on the caller's own wrapper object, so later calls such as state() use
        // it with this status.
        wrapper.addProperty("currentStatus", status);
        JsonArray wrappers = new JsonArray();
        wrappers.add(wrapper);
        // /notify takes an array of wrappers; this sends one.
        host.request(token, "/notify", wrappers.toString());
    }

    /** The call's state at the backend. */
    public String state(JsonObject wrapper) throws IOException {
        // Looks the call up by the sessionId from the wrapper and returns its state field.
        return JsonParser.parseString(host.request(token, "/call/" + wrapper.get("sessionId").getAsString(), null))
                .getAsJsonObject().get("state").getAsString();
    }
}
