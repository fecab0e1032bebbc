#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, after the AARs are copied to target/aar.
# Unpacks each AAR: its classes go to target/classes, its res is merged by Debian's aapt with the
# app's and Capacitor's. Leaves target/relight-res.apk (resources and Capacitor's assets, which
# Robolectric reads) and the libraries' R classes in target/generated-sources/r.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r"
res=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name="..."/>; the same id as an item passes.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I "$t/android-all/android-all-14-robolectric-10818077.jar" \
  -m -J "$t/generated-sources/r" \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.getcapacitor.android \
  -F "$t/relight-res.apk"
# The app's own R is src/main/java/com/ixsara/relight/R.java; public.xml gives aapt the same ids.
rm -rf "$t/generated-sources/r/com/ixsara"
