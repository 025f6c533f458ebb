#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aars (their
# classes into target/classes), links the app's, Capacitor's and the AARs' resources with Debian's aapt
# into target/resources.ap_ and the R classes in target/gen, merges the assets, and writes Robolectric's
# test_config.properties. The app's own R.java is the committed one, so aapt's copy is deleted.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/gen" "$t/assets"
mkdir -p "$t/aar" "$t/gen" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
paketi=(com.getcapacitor.android)
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    paketi+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${paketi[*]}")" -F "$t/resources.ap_"
rm "$t/gen/net/torberen/stanar/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<KRAJ
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=net.torberen.stanar
KRAJ
