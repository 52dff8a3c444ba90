/*
 * Checks the static address and licence rules of MkGuardPlugin directly, without launching an
 * activity.
 */
package com.alvito.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address and licence rules that the screen jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void normalizeKeepsOnlyPlainWebAddresses() {
        // Spaces are trimmed, scheme and host lowercased, the default port 443 dropped and the
        // trailing slash removed.
        assertEquals("https://lokanta.example", MkGuardPlugin.normalize(" HTTPS://Lokanta.Example:443/ "));
        // A non-default port and the path are kept, and repeated trailing slashes are all removed.
        assertEquals("http://lokanta.example:8080/sube", MkGuardPlugin.normalize("http://lokanta.example:8080/sube//"));
        // Any scheme other than http or https, or an address with a query, fragment, user info or
        // no host, normalizes to null.
        assertNull(MkGuardPlugin.normalize("ftp://lokanta.example"));
        assertNull(MkGuardPlugin.normalize("https://lokanta.example/?a=1"));
        assertNull(MkGuardPlugin.normalize("https://lokanta.example/#x"));
        assertNull(MkGuardPlugin.normalize("https://kullanici@lokanta.example"));
        assertNull(MkGuardPlugin.normalize("https:///yol"));
    }

    @Test
    public void insideAndPageRoleFollowTheSitesPath() {
        String site = "https://lokanta.example/sube";
        assertTrue(MkGuardPlugin.isInside("https://lokanta.example/sube/screens/bar.php?x=1#y", site));
        // The host is compared without case, and the site's own path counts as inside.
        assertTrue(MkGuardPlugin.isInside("https://LOKANTA.example/sube", site));
        // The path must match up to a slash boundary, so sube2 is outside; a longer host is
        // outside as well.
        assertFalse(MkGuardPlugin.isInside("https://lokanta.example/sube2", site));
        assertFalse(MkGuardPlugin.isInside("https://lokanta.example.evil/sube", site));
        // pageRole reads the file name under /screens/ that ends in .php; admin and an .html page
        // both give null.
        assertEquals("bar", MkGuardPlugin.pageRole("https://lokanta.example/sube/screens/bar.php?x=1", site));
        assertNull(MkGuardPlugin.pageRole("https://lokanta.example/sube/screens/admin.php", site));
        assertNull(MkGuardPlugin.pageRole("https://lokanta.example/sube/screens/bar.html", site));
    }

    @Test
    public void licencesOfTheWrongFormOrSiteAreRefused() {
        String site = "https://lokanta.example";
        String payload = Guard.b64u(("{\"site\":\"" + site + "\"}").getBytes(StandardCharsets.UTF_8));
        String signature = Guard.b64u(new byte[64]);
        // Null, a prefix other than MK1, two parts, four parts and a 63-byte signature all fail on
        // form alone.
        assertFalse(MkGuardPlugin.verifyLicense(null, site));
        assertFalse(MkGuardPlugin.verifyLicense("MK2." + payload + "." + signature, site));
        assertFalse(MkGuardPlugin.verifyLicense("MK1." + payload, site));
        assertFalse(MkGuardPlugin.verifyLicense("MK1." + payload + "." + signature + ".x", site));
        assertFalse(MkGuardPlugin.verifyLicense("MK1." + payload + "." + Guard.b64u(new byte[63]), site));
        // The form is right but the all-zero signature does not verify, and a site that differs
        // only by a trailing slash fails as well.
        assertFalse(MkGuardPlugin.verifyLicense("MK1." + payload + "." + signature, site));
        assertFalse(MkGuardPlugin.verifyLicense("MK1." + payload + "." + signature, site + "/"));
    }
}
