#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after the
# dependency plugin has copied every AAR to target/aar/*.aar (test-only AARs
# to target/aar-test/*.aar).
#  1. installs Debian's aapt and API-29 framework-res if missing (needs root)
#  2. unzips each AAR's classes.jar (and libs/*.jar) into target/classes
#     (test AARs into target/test-classes): that is how AAR classes reach
#     the compile and test class paths
#  3. links app res + all AAR res with aapt -> R.java for the app and every
#     AAR package, and target/resources.ap_ (binary resources + manifest)
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
shopt -s nullglob

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
ASSETS=src/main/assets
T=target

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ] || ! command -v unzip >/dev/null; then
  echo "build-res.sh: installing aapt android-framework-res unzip" >&2
  SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

rm -rf "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack_aar() { # $1 = x.aar, $2 = class output dir; leaves the AAR unzipped in dir x/
  local d=${1%.aar} jar
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  # aapt 1 does not know the <id name="x"/> shorthand that newer AARs use
  find "$d" -path '*/res/values*' -name '*.xml' -exec \
    sed -i -E 's#<id( name="[^"]*")[[:space:]]*/>#<item type="id"\1/>#g' {} +
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qo "$jar" -d "$2"
  done
  rm -f "$1" "$2/META-INF/MANIFEST.MF" # consumed: the next run copies the current set afresh
}

aars=("$T"/aar/*.aar)
[ ${#aars[@]} -gt 0 ] || { echo "build-res.sh: no AARs in $T/aar; run it through mvn" >&2; exit 1; }
res_args=()
packages=()
for aar in "${aars[@]}"; do
  d=${aar%.aar}
  unpack_aar "$aar" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  pkg=$(grep -m1 -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$T"/aar-test/*.aar; do
  unpack_aar "$aar" "$T/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
EOF
