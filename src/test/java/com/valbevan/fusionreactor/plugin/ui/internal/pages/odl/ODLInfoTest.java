/*
 * Checks that the licence info page lists the licence service entry with its last refused
 * activation. The test provokes that refusal itself by first submitting a key to the manual
 * activation page.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.junit.Test;

public class ODLInfoTest
{
    @Test
    public void showsTheLicenceServiceWithItsLastRefusal() throws Exception
    {
        // This must run before the info page is fetched. Its answer is ignored; only the refusal
        // it leaves recorded matters.
        TestHost.get(AboutTest.port(), "p=odlManual&submit&ak=KEY", "administrator");
        String page = TestHost.get(AboutTest.port(), "p=odlInfo", "administrator");
        assertTrue(page, page.startsWith("200 ") && page.contains("\"id\":\"odlInfo_Licence Service\""));
        assertTrue(page, page.contains("LicenseException: The activation key was refused"));
        assertTrue(page, page.contains("copytoclipboard.js"));
    }
}
