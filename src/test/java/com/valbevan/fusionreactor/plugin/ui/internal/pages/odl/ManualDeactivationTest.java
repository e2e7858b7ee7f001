/*
 * Checks that the manual deactivation page shows a Base64 code whose decoded text starts with a
 * deactivate line, found with ManualActivationTest.code. It also checks that submitting answers
 * with a 200 redirect back to the about page.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class ManualDeactivationTest
{
    @Test
    public void showsTheDeactivationCodeAndSubmitReturnsToAbout() throws Exception
    {
        String page = TestHost.get(AboutTest.port(), "p=odlManualDeactivation", "administrator").substring(4);
        assertTrue(new String(Base64.getDecoder().decode(ManualActivationTest.code(page)), StandardCharsets.UTF_8).startsWith("deactivate\n"));
        // The whole answer, status prefix included, must match exactly, so any extra key in the
        // JSON breaks this assertion.
        assertEquals("200 {\"redirect\":\"?p=about\"}", TestHost.get(AboutTest.port(), "p=odlManualDeactivation&submit", "administrator"));
    }
}
