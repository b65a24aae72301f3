#!/usr/bin/env bash
# The part of an Android build that Maven lacks, run by pom.xml at generate-sources:
# unpacks the AARs that maven-dependency-plugin copied (classes onto the class paths, res for aapt),
# makes the database asset from src/main/sql, links the resources with Debian's aapt into R.java
# and the resource apk that Robolectric reads, and writes the test set-up: Robolectric's
# test_config.properties, the hosts file and the song server stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets/databases" "$t/generated-sources/r" "$t/classes" \
    "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in "$t"/aars-all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    dest=$t/test-classes
    [ -f "$t/aars-main/$name.aar" ] && dest=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is a file of this project's own.
        [ "$package" != androidx.cardview ] && packages+=("$package")
    fi
done

sqlite3 "$t/assets/databases/ic_new" < src/main/sql/ic_new.sql

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=ro.ixsalio.imnuricrestine
EOF

# The code's host names point at this machine, where stubs/songserver answers for them.
hosts="songs.example media-host.example clients3.google.com"
echo "127.0.0.1 $hosts localhost" > "$t/hosts"
rm -f "$t/songserver.p12"
keytool -genkeypair -alias songserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=songs.example \
    -ext "SAN=$(printf 'dns:%s,' $hosts)dns:localhost" -storetype PKCS12 \
    -keystore "$t/songserver.p12" -storepass changeit -keypass changeit 2>/dev/null
