#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support library's AARs copied to target/aars, puts
# their classes on the class path, and runs aapt over the app's and the AARs' resources to make R
# and target/resources.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
out=${1:-target}
aars="$out/aars"
rdir="$out/generated-sources/r"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$rdir"
res=(-S src/main/res)
pkgs=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$(basename "$aar")" in
    monitor-*|espresso-*) dest="$out/test-classes" ;;
    *) dest="$out/classes" ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    # 11: the jar holds nothing but META-INF (support-v4 only gathers the others)
    unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" \
  -F "$out/resources.ap_" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$(cd "$out" && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  com.dravivio.kaliasiskaoffline.berbezakastaterbaru \
  > "$out/test-classes/com/android/tools/test_config.properties"
