/*
 * Turns a test command id into the name used in log lines.
 */
package com.ralmetro.fingerprint;

public class Constants {
    public static String testCmdIdToString(int cmdId) {
        switch (cmdId) {
            case 6:
                return "CMD_TEST_SPI_PERFORMANCE";
            case 25:
                return "CMD_TEST_CANCEL";
            case 28:
                return "CMD_TEST_DOWNLOAD_FW";
            case 29:
                return "CMD_TEST_DOWNLOAD_CFG";
            case 30:
                return "CMD_TEST_DOWNLOAD_FWCFG";
            case 31:
                return "CMD_TEST_RESET_FWCFG";
            // Ids without a name fall back to their decimal text, so 7 logs as "7" and -1 as "-1".
            default:
                return String.valueOf(cmdId);
        }
    }
}
