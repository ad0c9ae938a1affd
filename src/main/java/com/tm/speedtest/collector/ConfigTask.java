/*
 * Fetches the speed-test server configuration on a worker thread and reports it to a Handler as
 * messages. run sends 1001, then loads the config bytes and decodes them to JSON.
 * buildConfigMessage turns the server URL arrays into a 2001 message, and an optional disclaimer
 * text becomes a 2000 message. Message 1000 is always posted last, 500 ms later, whether or not
 * loading succeeded.
 */
package com.tm.speedtest.collector;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.monitor.ConfigLoader;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TmConfiguration;
import com.tm.util.CodecUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigTask extends SpeedTestTask
{
    private final Handler handler;

    public ConfigTask(Handler handler)
    {
        this.handler = handler;
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void run()
    {
        try
        {
            this.handler.sendEmptyMessage(1001);

            TmConfiguration config = TMCoreMediator.getConfig();
            // The address joins the configured base URL, a fixed path and the speed-test config
            // location, and is fetched with a limit of 5000 passed to loadBytesLimited.
            String url = config.getCfgUrl() + "/mobile_clients/configs/" + config.getSpeedTestCfgLocation();
            byte[] data = CodecUtils.loadBytesLimited(url, 5000);
            // An empty body is reported as an error, and no config or disclaimer message is sent.
            if (data.length == 0)
            {
                TMCoreMediator.reportError(new IOException("Invalid speedtest server config length."));
            }
            else
            {
                JSONObject json = ConfigLoader.decodeConfig(data);
                Message message = buildConfigMessage(json);
                if (message != null) {
                    this.handler.sendMessage(message);
                }

                if (json.has("speedtest_data_notif")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("SPEEDTEST_DISCLAIMER_TEXT", json.get("speedtest_data_notif").toString());
                    Message message2 = new Message();
                    message2.what = 2000;
                    message2.setData(bundle);
                    this.handler.sendMessage(message2);
                }
            }
        }
        catch (Exception ex)
        {
            TMCoreMediator.reportError(ex);
        }
        finally
        {
            // This runs after success, after an empty body and after any exception, so the
            // receiver always gets this message.
            this.handler.sendEmptyMessageDelayed(1000, 500);
        }
    }

    @Nullable
    @VisibleForTesting
    public static Message buildConfigMessage(JSONObject config)
    {
        try
        {
            if (!config.has("speedtest_server_url"))
            {
                TMCoreMediator.reportError(new JSONException("Can't update speedtest server config due to missing config key."));
            } else
            {
                Bundle bundle = new Bundle();
                String[] speedtestServerUrl = CodecUtils.getStringArray(config, "speedtest_server_url", null);
                if(speedtestServerUrl == null || speedtestServerUrl.length < 1)
                {
                    return null;
                }
                bundle.putStringArray("speedtest_server_url", speedtestServerUrl);
                putUrlArray(config, "speedtest_server_url_downlink", bundle);
                putUrlArray(config, "speedtest_server_url_uplink", bundle);
                putUrlArray(config, "speedtest_server_url_ping", bundle);
                putUrlArray(config, "speedtest_server_url_website", bundle);

                Message message = new Message();
                message.what = 2001;
                message.setData(bundle);

                return message;
            }
        }
        catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return null;
    }

    /**
     * An absent or empty array leaves the key out of the bundle rather than storing an empty one.
     */
    private static void putUrlArray(JSONObject config, String key, Bundle bundle)
    {
        String[] array = CodecUtils.getStringArray(config, key, null);
        if (array != null && array.length > 0){
            bundle.putStringArray(key, array);
        }
    }
}
