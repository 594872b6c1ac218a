#!/bin/sh
# Build step run by Maven at generate-sources. $1 is the ':'-joined list of the AARs that Maven
# resolved. Each AAR is unpacked, its classes go into target/classes, and aapt links the app's
# resources with theirs into target/resources.ap_ and R.java under target/generated-sources/r.
set -e
out=target
res=""
pkgs=""
mkdir -p $out/aar $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
for aar in $(echo "$1" | tr ':' ' '); do
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $out/classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt (v1) reads ids only as <item type="id" name=".."/>.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $dir/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $out/generated-sources/r -F $out/resources.ap_
# Robolectric finds the app's manifest and resources through this file.
echo "android_resource_apk=$(pwd)/$out/resources.ap_" > $out/test-classes/com/android/tools/test_config.properties
