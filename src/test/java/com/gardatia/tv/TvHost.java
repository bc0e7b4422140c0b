package com.gardatia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateFactory;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's part in self-update, for the tests and the start: the record of the installed app's
 * signer, and two mends (registered in robolectric.properties) that let Robolectric parse a signed
 * APK with getPackageArchiveInfo as a device does.
 */
public final class TvHost {
    /** What build/android.sh makes for the portal stand-in. */
    static final String PORTAL_DIR = "target/portal";

    private TvHost() {}

    /** Records the installed app as signed with the key that signs the portal's update APK. */
    static void recordInstalledSigner(Context context) throws Exception {
        SigningInfo signingInfo = new SigningInfo();
        // This is the certificate of the key that signs update-app.apk. An APK signed with another
        // key fails validation.
        try (InputStream certificate = new FileInputStream(PORTAL_DIR + "/app.crt")) {
            byte[] encoded = CertificateFactory.getInstance("X.509")
                    .generateCertificate(certificate).getEncoded();
            ((ShadowSigningInfo) Shadow.extract(signingInfo))
                    .setSignatures(new Signature[] {new Signature(encoded)});
        }
        // The signer is set on this package's own PackageInfo, which is where the updater compares
        // it.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
    }

    /** Reads the APK through a FileChannel where the stock class maps it with Android-only calls. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileChannelDataSource {
        private FileDescriptor fd;
        private long filePosition;
        private long size;

        @Implementation
        protected void __constructor__(FileDescriptor fd, long filePosition, long size) {
            this.fd = fd;
            this.filePosition = filePosition;
            this.size = size;
        }

        @Implementation
        protected long size() {
            return size;
        }

        @Implementation
        protected void feedIntoDataDigester(
                @ClassName("android.util.apk.DataDigester") Object digester, long offset, int length)
                throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            // The stream is not closed: that would close the descriptor the verifier still reads.
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (buffer.hasRemaining()) {
                // -1 means the file ended before length bytes were read. A read of 0 just loops
                // again.
                if (channel.read(buffer, filePosition + offset + buffer.position()) < 0) {
                    throw new IOException("APK ended early");
                }
            }
            // The flip hands the digester the bytes from 0 up to what was read.
            buffer.flip();
            // DataDigester is not in the public SDK, so consume is called by reflection.
            ReflectionHelpers.callInstanceMethod(digester, "consume",
                    ClassParameter.from(ByteBuffer.class, buffer));
        }
    }

    /** Keeps the signers of the SigningDetails it is made from, which the stock shadow drops. */
    @Implements(SigningInfo.class)
    public static class DetailsSigningInfo extends ShadowSigningInfo {
        @Implementation
        protected void __constructor__(SigningDetails details) {
            // Both the current and the past signers are copied, so a rotated key still matches.
            setSignatures(details.getSignatures());
            setPastSigningCertificates(details.getPastSigningCertificates());
        }
    }
}
