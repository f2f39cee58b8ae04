#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR and apklib dependencies that Maven copied to
# target/aars, puts their classes on the class path (target/classes), and runs Debian's aapt over
# the app's and the libraries' resources to make R.java and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/apklib-src" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/apklib-src" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for lib in "$target"/aars/*.aar "$target"/aars/*.apklib; do
  [ -e "$lib" ] || continue
  name=$(basename "$lib")
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" "*.class"
  done
  [ -d "$dir/src" ] && cp -r "$dir/src/." "$target/apklib-src/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.tordera.diabetesconnect.android
PROPS
