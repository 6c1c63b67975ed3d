/*
 * Checks that SdkInfo takes the app id, analysis id, app key and debug switch from the game's
 * meta-data, and which values it reads again when meta-data appears later and which it keeps from
 * the first read.
 */
package com.evdelix.core.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evdelix.core.GameSessionTestBase;

import org.junit.Test;

public class SdkInfoTest extends GameSessionTestBase {

    @Test
    public void settingsComeFromTheGamesManifest() {
        SdkInfo info = SdkInfo.getInstance();
        // The app id is stored as an int but read back as the string "10086".
        assertEquals("10086", info.getAppId());
        assertEquals("analysis-7", info.getUnionAnalysisId());
        assertEquals("key-7", info.getUnionAppKey());
        assertTrue(info.isDebugEnable());
        // The package name is that of the test application Robolectric runs.
        assertEquals("com.evdelix.core", info.getPackageName());
    }

    @Test
    public void gameWithoutMetaDataIsAskedAgainButAMissingKeyIsCached() {
        // With no meta-data at all, the app id comes back null and debug false.
        setMetaData(null);
        SdkInfo info = SdkInfo.getInstance();
        assertNull(info.getAppId());
        assertFalse(info.isDebugEnable());

        Bundle metaData = new Bundle();
        metaData.putInt("DL_APPID", 10086);
        metaData.putBoolean("EVDELIX_DEBUG", true);
        setMetaData(metaData);
        // The app id is read again once meta-data exists.
        assertEquals("10086", info.getAppId());
        // The key is absent from the new bundle, and the test expects the string "null", not a
        // null reference.
        assertEquals("null", info.getUnionAppKey());
        // Debug stays false though the new bundle sets it, so the first read's value is kept.
        assertFalse(info.isDebugEnable());
    }
}
