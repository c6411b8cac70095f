package app.pkg3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.RecoverySystem;
import app.im.ImManager;
import app.runtime.AppGlobals;
import ashy.earl.valberen.standin.RecoveryStandIn;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A ROM update check (chk_rom_update) on a device without A/B slots: the offered whole-file-signed
 * OTA zip is downloaded, its signature checked against the OTA certificates, and the file handed to
 * ValbeRen's recovery module; a package signed with another key is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class, shadows = PkgRomRecoveryTest.ShadowOtaCheck.class)
public class PkgRomRecoveryTest {

    /**
     * RecoverySystem.verifyPackage's check, done with this JDK's crypto (the framework's code calls
     * libcore's sun.security.pkcs.PKCS7, which this JDK neither exports nor has in that form), against
     * the test's certificate zip in place of the device's /etc/security/otacerts.zip.
     */
    @Implements(RecoverySystem.class)
    public static class ShadowOtaCheck {
        static File certs;

        @Implementation
        protected static void verifyPackage(File pkg, RecoverySystem.ProgressListener listener, File deviceCerts)
                throws java.io.IOException, GeneralSecurityException {
            byte[] f = Files.readAllBytes(pkg.toPath());
            int n = f.length, start = (f[n - 6] & 255) | (f[n - 5] & 255) << 8, comment = (f[n - 2] & 255) | (f[n - 1] & 255) << 8;
            if (f[n - 4] != -1 || f[n - 3] != -1) throw new SignatureException("no signature in file (no footer)");
            SignedData sd = SignedData.getInstance(ContentInfo.getInstance(
                    ASN1Primitive.fromByteArray(Arrays.copyOfRange(f, n - start, n - 6))).getContent());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            PublicKey key = cf.generateCertificate(new ByteArrayInputStream(
                    sd.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded())).getPublicKey();
            boolean trusted = false;
            try (ZipFile zip = new ZipFile(certs)) {
                for (ZipEntry e : Collections.list(zip.entries())) trusted |= cf.generateCertificate(zip.getInputStream(e)).getPublicKey().equals(key);
            }
            if (!trusted) throw new SignatureException("signature doesn't match any trusted key");
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(f, 0, n - comment - 2);
            if (!s.verify(SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0)).getEncryptedDigest().getOctets())) {
                throw new SignatureException("signature digest verification failed");
            }
        }
    }

    /** zip signed as signapk -w does: a PKCS#7 signature of all before the comment length, in the comment. */
    private static byte[] sign(byte[] zip, KeyStore keys, String alias) throws Exception {
        byte[] body = Arrays.copyOf(zip, zip.length - 2);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign((PrivateKey) keys.getKey(alias, "secret".toCharArray()));
        s.update(body);
        Certificate cert = Certificate.getInstance(keys.getCertificate(alias).getEncoded());
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        ASN1Integer one = new ASN1Integer(1);
        SignerInfo si = new SignerInfo(one, new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue()), sha256,
                null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), new DEROctetString(s.sign()), null);
        byte[] sig = new ContentInfo(PKCSObjectIdentifiers.signedData, new SignedData(one, new DERSet(sha256),
                new ContentInfo(PKCSObjectIdentifiers.data, null), new DERSet(cert), null, new DERSet(si))).getEncoded("DER");
        int c = sig.length + 6;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body);
        out.write(new byte[]{(byte) c, (byte) (c >> 8)});
        out.write(sig);
        out.write(new byte[]{(byte) c, (byte) (c >> 8), -1, -1, (byte) c, (byte) (c >> 8)});
        return out.toByteArray();
    }

    private static void offer(CloudServer cloud, byte[] rom, String name) throws Exception {
        cloud.setData("chk_rom_update", "{\"last_version\":3,\"version\":{\"from\":\"\",\"to\":\"9\"},\"url\":\""
                + cloud.putFile(name, rom) + "\",\"md5\":\"" + PkgUpdateTest.md5(rom) + "\",\"length\":" + rom.length + "}");
    }

    @Test
    public void signedRomGoesToRecoveryOtherKeyRefused() throws Exception {
        ShadowBuild.setVersionIncremental("5"); // the device's build; the offered ROM is 9
        File dir = Files.createTempDirectory("ota").toFile();
        File p12 = new File(dir, "keys.p12");
        for (String alias : new String[]{"ota", "other"}) {
            assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                    p12.getPath(), "-storepass", "secret", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias)
                    .inheritIO().start().waitFor());
        }
        KeyStore keys = KeyStore.getInstance(p12, "secret".toCharArray());
        ShadowOtaCheck.certs = new File(dir, "otacerts.zip");
        try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(ShadowOtaCheck.certs))) {
            out.putNextEntry(new ZipEntry("ota.x509"));
            out.write(keys.getCertificate("ota").getEncoded());
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("META-INF/com/google/android/update-binary"));
            out.write("#!/sbin/sh\n".getBytes());
        }
        CloudServer cloud = TestServerApp.cloud;
        offer(cloud, sign(zip.toByteArray(), keys, "other"), "other.zip");
        PkgUpdateTest.signIn();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3)); // installs wait for 3 minutes of uptime
        for (int i = 0; i < 2; i++) { // the api loop's thread waits for its next task in real time: wake it to see the clock
            synchronized (AppGlobals.getApiScope()) {
                AppGlobals.getApiScope().notifyAll();
            }
            TestServerApp.runFor(20);
        }

        ImManager.getInstance().mockImMsg("cloud@localhost/cs", "[@ds_control@][[##json##:{\"cmd\":\"do_rom_upgrade\"}]]");
        assertTrue("refused", PkgUpdateTest.await(() -> ShadowLog.getLogsForTag("package").stream()
                .anyMatch(l -> l.msg.equals("addMark: failed-signature doesn't match any trusted key")), 20_000));
        assertEquals(0, RecoveryStandIn.installed().size());

        byte[] rom = sign(zip.toByteArray(), keys, "ota");
        offer(cloud, rom, "rom.zip");
        ImManager.getInstance().mockImMsg("cloud@localhost/cs", "[@ds_control@][[##json##:{\"cmd\":\"do_rom_upgrade\"}]]");
        assertTrue("handed to recovery", PkgUpdateTest.await(() -> !RecoveryStandIn.installed().isEmpty(), 30_000));
        assertArrayEquals(rom, Files.readAllBytes(RecoveryStandIn.installed().get(0).toPath()));
    }
}
