#!/bin/sh
# Puts the classes of each AAR's classes.jar on the class path (target/classes), packages src/main's
# manifest, resources and assets (with the AARs' resources, Debian's eng.traineddata and
# ocrResource.zip made of src/main/ocrResource) with Debian's aapt, writes the R classes the code
# imports, and points Robolectric at the package.
set -e
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/classes/com/android/tools"
for file in "$aar"/*.aar; do
    lib=$aar/$(basename "$file" .aar)
    rm -rf "$lib" && mkdir -p "$lib"
    (cd "$lib" && jar xf "$file" classes.jar res)
    (cd "$target/classes" && jar xf "$lib/classes.jar" && rm -rf META-INF)
done
[ ! -d "$base/src/main/assets" ] || cp -r "$base/src/main/assets/." "$target/assets/"
cp /usr/share/tesseract-ocr/5/tessdata/eng.traineddata "$target/assets/"
(cd "$base/src/main/ocrResource" && jar --create --no-manifest --file "$target/assets/ocrResource.zip" *)
overlays=""
for lib in recyclerview core; do
    [ -d "$aar/$lib/res" ] && overlays="$overlays -S $aar/$lib/res"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $overlays -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.ralledor.nova_remote_ctrl:com.torsavel.mobile:androidx.recyclerview:androidx.core \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.nova_flytuav
END
