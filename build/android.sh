#!/bin/bash
# The Android build steps that Maven has no plugin for, run by Maven before compiling:
# the classes of the .aar dependencies, the app's resources compiled by aapt for Robolectric,
# and what the portal stand-in (stubs/) serves and is trusted with: its certificate and the
# update APKs, signed with keys made here.
# Usage: build/android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
android=$2
cd "$(dirname "$0")/.."

# Maven cannot put an .aar on a classpath: its classes.jar is unpacked into the classes folder.
for scope in main:classes test:test-classes; do
    mkdir -p "$target/${scope#*:}"
    for aar in "$target/aar/${scope%%:*}"/*.aar; do
        unzip -p "$aar" classes.jar > "$target/aar/classes.jar"
        unzip -qo "$target/aar/classes.jar" -d "$target/${scope#*:}"
    done
done

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$android" \
    -F "$target/app-resources.apk"

portal=$target/portal
pass=portal-pass
mkdir -p "$portal/update/assets"
echo "127.0.0.1 media-portal.example localhost" > "$portal/hosts"
if [ ! -f "$portal/truststore.p12" ]; then
    for key in portal app other; do
        keytool -genkeypair -keystore "$portal/$key.p12" -storepass $pass -alias $key \
            -keyalg RSA -validity 3650 -dname "CN=$key" -ext SAN=dns:media-portal.example
        keytool -exportcert -rfc -keystore "$portal/$key.p12" -storepass $pass -alias $key \
            -file "$portal/$key.crt"
    done
    keytool -importcert -noprompt -keystore "$portal/truststore.p12" -storepass $pass \
        -alias portal -file "$portal/portal.crt"
fi

# The next version of the app (BuildConfig.VERSION_CODE + 1), over ApkUpdater's 256 KiB floor.
update=$portal/update
cat > "$update/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.gardatia.tv" android:versionCode="23" android:versionName="3.5.8" />
XML
head -c 300000 /dev/urandom > "$update/assets/media.bin"
head -c 1024 /dev/urandom > "$update/classes.dex"
aapt package -f -M "$update/AndroidManifest.xml" -A "$update/assets" -I "$android" \
    -F "$update/unsigned.apk"
(cd "$update" && aapt add unsigned.apk classes.dex > /dev/null)
zipalign -f 4 "$update/unsigned.apk" "$update/aligned.apk"
for key in app other; do
    apksigner sign --ks "$portal/$key.p12" --ks-pass pass:$pass --v4-signing-enabled false \
        --out "$portal/update-$key.apk" "$update/aligned.apk"
done
