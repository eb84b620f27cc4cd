#!/bin/bash
# Unpacks AARs, generates R.java (app + every AAR package) and a binary resource apk with
# Debian's aapt, then writes com/android/tools/test_config.properties for Robolectric.
# usage: aapt.sh MANIFEST APP_RES MAIN_AAR_FILES MAIN_AAR_OUT TEST_AAR_FILES TEST_AAR_OUT R_OUT APK_OUT TEST_CONFIG_OUT
set -euo pipefail
MANIFEST=$1 APP_RES=$2 MAIN_AARS=$3 MAIN_OUT=$4 TEST_AARS=$5 TEST_OUT=$6 R_DIR=$7 APK=$8 CFG_DIR=$9
JAR=${JAR:-jar}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() {  # unpack each *.aar of dir $1 into $2/<artifact-version>/
  rm -rf "$2"; mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d="$2/$(basename "$aar" .aar)"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar")
  done
}
unpack "$MAIN_AARS" "$MAIN_OUT"
unpack "$TEST_AARS" "$TEST_OUT"

res_args=(-S "$APP_RES")        # left-most -S wins: app resources override library ones
pkgs=()
for lib in "$MAIN_OUT"/*/; do
  lib=${lib%/}
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  if [ -d "$lib/res" ]; then
    # aapt1 does not know the aapt2-only <id name="x"/> shorthand used by lifecycle/savedstate
    find "$lib/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$lib/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$R_DIR"; mkdir -p "$R_DIR" "$(dirname "$APK")" "$CFG_DIR/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$R_DIR" --extra-packages "$extra" -F "$APK"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$CFG_DIR/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$pkg
CFG
echo "aapt: R for $pkg + ${#pkgs[@]} AAR packages -> $R_DIR, resources -> $APK"
