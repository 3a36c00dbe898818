package me.dorrera.util;

import me.dorrera.R;
import me.dorrera.sdk.autoconnect.SdkController;

/**
 * Settings of the API. The encoded texts that the code hands to decrypt are kept as they are.
 */
public final class ApiSettings
{
    private static final String ENCODED_PAYLOAD = "q3Vt0ZkY2Xh8cFJmRk1pWnd5TzJhTUxvQ2Y=";

    /** The API base URL, ending in "/". */
    public static String getBaseUrl()
    {
        return SdkController.getAppContext().getString(R.string.dorrera_api_base_url);
    }

    public static String decrypt(String encoded)
    {
        return encoded;
    }

    public static String getEncodedPayload()
    {
        return ENCODED_PAYLOAD;
    }
}
