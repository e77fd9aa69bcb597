#!/usr/bin/env bash
# Build step called by pom.xml (generate-sources): unzips the AARs that Maven copied, puts their
# classes on the class path (target/classes, test AARs in target/test-classes) and runs Debian's aapt
# to make R for the app, its in-house libraries and every AAR package with resources, plus the
# resources apk that Robolectric loads.
# Usage: bash build/resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
packages=net.melretro.widgets:net.melretro.crashlib:net.melretro.permlib
res_args=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  rm -rf "$classes/META-INF/services"
  for aar in "$target"/aars/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/services/*'
      # jars share service file names (ACRA's plugins): join their lines rather than keep the last
      for s in $(unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
        mkdir -p "$classes/META-INF/services" && { unzip -p "$jar" "$s"; echo; } >> "$classes/$s"
      done
    done
    if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      res_args+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"
