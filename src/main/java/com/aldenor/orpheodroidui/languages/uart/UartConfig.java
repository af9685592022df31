package com.aldenor.orpheodroidui.languages.uart;

import android.content.Context;

import com.google.gson.Gson;
import com.aldenor.orpheodroidui.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Routes of the UART "force route" command, read from res/raw/uart_config.json:
 * {"apps": {appId: {"languages": {locale: {tourKey or "default": routeId}}}}}.
 */
public class UartConfig {

    /**
     * Maps application id to its routes. It is null when the JSON has no "apps" key.
     */
    public Map<String, UartAppConfig> apps;

    /**
     * Both streams are closed on return. Gson returns null for an empty file, and malformed JSON
     * throws Gson's unchecked exception, not IOException.
     */
    public static UartConfig load(Context context) throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.uart_config);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, UartConfig.class);
        }
    }
}
