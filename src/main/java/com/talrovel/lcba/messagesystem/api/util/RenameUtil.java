package com.talrovel.lcba.messagesystem.api.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds group ids and topic names from their parts.
 */
public final class RenameUtil {

    private RenameUtil() {
    }

    /**
     * Joins the parts with "_": ("CID", "G1", "consumer", "common") gives CID_G1_consumer_common.
     */
    public static String underLine(String... parts) {
        return StringUtils.join(parts, "_");
    }
}
