#!/usr/bin/env bash
# generate-sources step of pom.xml (no Gradle or Android SDK here): unpacks the AndroidX/Sentry AARs
# that Maven copied to target/aars onto the class path, makes R and the resource apk with Debian's
# aapt, writes BuildConfig and tells Robolectric where the app's manifest and resources are.
# Usage: prepare-android.sh DEBUG (true or false)
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r" "$target/android"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r/com/garveto/soundtrack/rfid" "$target/android"
res_dirs=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name="x"/> in values nor android:lStar (API 29 framework-res).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/android/resources.apk" ${extra:+--extra-packages "$extra"}
cat > "$target/generated-sources/r/com/garveto/soundtrack/rfid/BuildConfig.java" <<JAVA
package com.garveto.soundtrack.rfid;

public final class BuildConfig {
    public static final boolean DEBUG = $1;
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.apk
android_custom_package=com.garveto.soundtrack.rfid
PROPS
