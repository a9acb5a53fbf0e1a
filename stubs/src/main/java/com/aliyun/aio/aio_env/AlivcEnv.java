// Stand-in for AliRTC's AlivcEnv (com.aliyun.aio.aio_env, not served): keeps the options it is given.
package com.aliyun.aio.aio_env;

import java.util.HashMap;
import java.util.Map;

public class AlivcEnv {
    private static final AlivcEnv INSTANCE = new AlivcEnv();
    private final Map<String, String> options = new HashMap<>();

    public static AlivcEnv getInstance() {
        return INSTANCE;
    }

    public synchronized void setOption(String key, String value) {
        options.put(key, value);
    }
}
