#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes to target/classes, res/ to aapt), relocates
# Glide 3.7.0 from android.support.v4.app to androidx.fragment.app, runs aapt for R and the resources apk,
# and writes the class-path file through which Robolectric finds that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/classes/com/android/tools"

packages=it.taldalor.sfogliatore:it.taldalor.sso:it.taldalor.news
res=()
for aar in "$T"/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' > /dev/null || true; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not read <id name="x"/>
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

java -cp "$T/tools/asm.jar:$T/tools/asm-commons.jar:$T/tools/asm-tree.jar" build/Relocate.java \
    "$T/tools/glide.jar" "$T/classes" android/support/v4/app/ androidx/fragment/app/

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/resources.ap_"

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=it.taldalor.edicola
PROPS
