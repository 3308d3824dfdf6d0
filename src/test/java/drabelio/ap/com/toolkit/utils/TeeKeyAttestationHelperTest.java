/*
 * Tests key attestation end to end under Robolectric with AndroidKeyStoreStandIn as the key store.
 * TeeKeyAttestationHelper makes a key, returns its three-certificate chain and removes the key
 * again. TeeKeyAttestationVerifier then checks that chain against TRUSTED_ROOT_KEYS, the expected
 * challenge bytes and the boot state recorded in it. The boot state is written into the record
 * when the key is generated, from the properties this class overrides. So any change to those
 * properties only shows in a chain made after the change.
 */
package drabelio.ap.com.toolkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TeeKeyAttestationHelperTest {

    /**
     * Runs before every test: it registers the provider and trusts its root, then sets a green,
     * locked boot state for keys generated afterwards.
     */
    @Before
    public void device() throws Exception {
        ToolkitConsole.installKeyStore();
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green");
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "locked");
    }

    @Test
    public void attestationChainCarriesTheChallenge() throws Exception {
        TeeKeyAttestationHelper.AttestationResult result = TeeKeyAttestationHelper.performAttestation("nonce-7");
        // No StrongBox on the device: the TEE strategy made the key, which is deleted afterwards.
        assertEquals(TeeKeyAttestationHelper.SecurityLevel.TEE, result.getSecurityLevel());
        assertEquals(3, result.certificateChain.length);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An empty store proves the helper deleted its alias after copying the chain. The provider
        // keeps entries in static maps, so a leftover key would survive into later tests and make
        // this 1.
        assertEquals(0, keyStore.size());

        // A well-signed chain whose root is not a trusted attestation root proves nothing.
        TeeKeyAttestationVerifier.TRUSTED_ROOT_KEYS.remove(ToolkitConsole.standInRootKey());
        TeeKeyAttestationVerifier.VerificationResult untrusted = TeeKeyAttestationVerifier.verify(result.certificateChain,
                "nonce-7".getBytes(StandardCharsets.UTF_8));
        assertFalse(untrusted.toString(), untrusted.verified);
        assertEquals("Root certificate is not a trusted attestation root", untrusted.errorMessage);
        ToolkitConsole.installKeyStore();

        TeeKeyAttestationVerifier.VerificationResult ok = TeeKeyAttestationVerifier.verify(result.certificateChain,
                "nonce-7".getBytes(StandardCharsets.UTF_8));
        assertTrue(ok.toString(), ok.verified);
        assertEquals(TeeKeyAttestationVerifier.BootState.VERIFIED, ok.bootState);
        // The provider encodes the security patch as yyyymm, for example 202408, and the verifier
        // reports it back as "2024-08".
        assertEquals("2024-08", ok.patchLevel);

        // This is the same valid chain with different expected bytes. The record holds "nonce-7",
        // so only the challenge comparison fails.
        TeeKeyAttestationVerifier.VerificationResult other = TeeKeyAttestationVerifier.verify(result.certificateChain,
                "nonce-8".getBytes(StandardCharsets.UTF_8));
        assertFalse(other.verified);
        assertEquals("Attestation challenge mismatch", other.errorMessage);

        // The lock flag is fixed into the record at generation, so the old chain would still read
        // locked. A fresh attestation is made after the override, and the exact message, trailing
        // space included, is asserted.
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "unlocked");
        TeeKeyAttestationVerifier.VerificationResult unlocked = TeeKeyAttestationHelper.verifyCertificateChain(
                TeeKeyAttestationHelper.performAttestation("nonce-7").certificateChain, result.challenge);
        assertFalse(unlocked.verified);
        assertEquals("Device is unlocked. ", unlocked.errorMessage);
    }

    @Test
    public void callbackGetsTheResultOnTheMainThread() throws Exception {
        AtomicReference<TeeKeyAttestationHelper.AttestationResult> success = new AtomicReference<>();
        // The callback overload returns null at once and delivers the result later, on the main
        // looper, which the callback asserts.
        assertNull(TeeKeyAttestationHelper.performAttestation("nonce-9", new TeeKeyAttestationHelper.AttestationCallback() {
            @Override public void onSuccess(TeeKeyAttestationHelper.AttestationResult result) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                success.set(result);
            }
            @Override public void onError(String error) { throw new AssertionError(error); }
        }));
        // The main looper is pumped in 10 ms steps, at most 500 times (about 5 s), so that the
        // posted callback can run. If it never arrives, success stays null and the next line
        // throws.
        for (int i = 0; i < 500 && success.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("nonce-9", new String(success.get().challenge, StandardCharsets.UTF_8));
        // result.challenge holds the UTF-8 bytes of "nonce-9", so verifying against it must pass.
        assertTrue(TeeKeyAttestationVerifier.verify(success.get().certificateChain, success.get().challenge).verified);
    }

    @Test
    public void diagnosisReportsTheKeyStore() throws Exception {
        String report = TeeKeyAttestationHelper.diagnose();
        assertTrue(report, report.contains("KeyStore Provider: AndroidKeyStore\n"));
        // StrongBox fails because the provider throws for every StrongBox-backed spec, while the
        // TEE path yields three certificates. The size check afterwards shows that diagnose also
        // removes its test keys.
        assertTrue(report, report.contains("StrongBox: FAILED - "));
        assertTrue(report, report.contains("TEE: SUCCESS\nTEE Certificate Chain: 3\nTEE Cert[0]: OK, length="));
        assertTrue(report, report.contains("TEE Cert[2]: OK, length="));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertEquals(0, keyStore.size());
    }
}
