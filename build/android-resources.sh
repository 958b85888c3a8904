#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun-plugin in generate-sources):
# puts each AAR's classes.jar on the class path (unpacked into target/classes), compiles and links
# the AARs' and the app's resources with Debian's aapt2 against framework-res.apk, writes R for the
# app and every library package, and tells Robolectric where the linked resources are.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work" && mkdir -p "$work/aar" "$work/flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
links=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    links+=(-R "$work/flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml "${links[@]}" -R "$work/flat/app.zip" \
  --auto-add-overlay --java "$target/generated-sources/r" --extra-packages "$extra" -o "$work/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$work/resources.apk")
android_custom_package=org.elbetra.free
PROPS
