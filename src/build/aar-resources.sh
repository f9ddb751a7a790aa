#!/bin/bash
# Called by the build in target/aar: unzips each AAR there into its own folder, puts its classes
# into the classes folder, has aapt make R and the resource apk, and writes the config that tells
# Robolectric where they are. Arguments: project folder, classes folder, R source folder,
# framework-res.apk.
set -e
base=$1 classes=$2 rdir=$3 framework=$4
res= pkgs=
for f in *.aar; do
  d=${f%.aar}
  mkdir -p "$d"
  (cd "$d" && jar xf "../$f")
  if [ -f "$d/classes.jar" ]; then (cd "$classes" && jar xf "$OLDPWD/$d/classes.jar"); fi
  # The androidx AARs that the Google libraries bring clash with the support library in aapt.
  case $d in androidx.*) continue ;; esac
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="$pkgs${pkgs:+:}$pkg"
done
rm -rf "$classes/META-INF"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" $res -J "$rdir" --extra-packages "$pkgs" -F "$base/target/resources.ap_" >/dev/null
mkdir -p "$classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.valdavo.jiofidashboard\n' \
  "$base/src/main/AndroidManifest.xml" "$base/target/resources.ap_" > "$classes/com/android/tools/test_config.properties"
