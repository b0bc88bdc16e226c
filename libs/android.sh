#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to target/classes,
# their res/ to aapt, which makes R.java (compiled by this module) and resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
app=$(realpath ../../src/main)
rm -rf aar r && mkdir -p aar r classes/META-INF classes/com/android/tools
pkgs=() res=()
for f in aars/*.aar; do
  n=$(basename "$f" .aar) d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -x 'META-INF/*.kotlin_module' -d classes 2>/dev/null
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do unzip -p "$j" "$m" > "classes/META-INF/$n-${m#META-INF/}"; done
  done
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) knows neither android:lStar nor <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d; s#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --min-sdk-version 24 --target-sdk-version 35
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.quadebex\n' \
  "$app/AndroidManifest.xml" "$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
