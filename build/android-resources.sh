#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <build dir>/aar, puts their classes on the class path
# (main ones into classes/, test-only ones into test-classes/), and runs aapt over the app's and the
# libraries' resources: R classes into generated-sources/r, the resources APK for Robolectric.
set -euo pipefail
out=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar/x" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$out"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/x/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects <id name> (it wants <item type="id">) and a format on framework attributes
    # inside declare-styleable (dropped); layouts' forward @id/ references become @+id/
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    [ -d "$dir/res" ] && find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  fi
  dest=$out/test-classes
  [ -f "$out/aar/main/$name.aar" ] && dest=$out/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ "$dest" = "$out/classes" ] && [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
# stand-ins' resources (stubs/res) come after the app's; their R lands in the stand-ins' packages too
stub_res=()
[ -d "$root/stubs/res" ] && stub_res=(-S "$root/stubs/res") && packages+=(com.stfalcon.chatkit com.budiyev.android.circularprogressbar)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${stub_res[@]}" "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=io.supportsquare.passerelle.zaltaro
PROPS
