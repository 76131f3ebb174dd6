package com.solnolia.udpmodule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

/**
 * The start: does the uni-app runtime's part under Robolectric. It loads the module registered as
 * "UdpModule" in the app's dcloud_uniplugins.json, then reads JS calls from standard input, one a
 * line ("methodName" or "methodName <one JSON value>"), and prints each callback result as a JSON
 * line. It is no test: surefire does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
public class UniRuntimeStart {
    /** A JS callback that prints every result it is given. */
    static class PrintingCallback implements UniJSCallback {
        @Override
        public void invoke(Object data) {
            System.out.println(JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowMediaCodec.addEncoder("video/avc",
                new CodecConfig(460800, 460800, (in, out) -> out.put(in)));
        UniModule module = load("UdpModule");
        module.mUniSDKInstance = new UniModule.UniSDKInstance(RuntimeEnvironment.getApplication());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.trim();
            if (!line.isEmpty()) {
                call(module, line);
                // A page's calls come one after another: let replies to this one arrive first.
                Thread.sleep(200);
            }
        }
    }

    private static UniModule load(String name) throws Exception {
        JSONObject registration;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(in, JSONObject.class);
        }
        for (Object group : registration.getJSONArray("nativePlugins")) {
            for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject entry = (JSONObject) plugin;
                if ("module".equals(entry.getString("type")) && name.equals(entry.getString("name"))) {
                    return (UniModule) Class.forName(entry.getString("class"))
                            .getDeclaredConstructor().newInstance();
                }
            }
        }
        throw new IllegalStateException("no module registered as " + name);
    }

    private static void call(UniModule module, String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String value = space < 0 ? null : line.substring(space + 1).trim();
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                List<Object> args = new ArrayList<>();
                for (Class<?> type : method.getParameterTypes()) {
                    args.add(type.isAssignableFrom(PrintingCallback.class)
                            ? new PrintingCallback() : JSON.parseObject(value, type));
                }
                method.invoke(module, args.toArray());
                return;
            }
        }
        System.out.println("no JS method " + name);
    }
}
