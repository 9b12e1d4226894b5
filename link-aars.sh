#!/usr/bin/env bash
# Run by the build at generate-sources: unpacks the AARs that Maven copied to target/aar, puts
# their classes in target/aar-classes, links their resources with the manifest into R classes and
# target/res.apk, and tells Robolectric where both are.
set -e
cd "$(dirname "$0")/target"
rm -rf aar/x aar-classes generated-test-sources/r
mkdir -p aar-classes generated-test-sources/r test-classes/com/android/tools
res=(); packages=()
for f in aar/*.aar; do
  d=aar/x/$(basename "$f" .aar)
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d aar-classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk \
  -J generated-test-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=mobi.renvafen\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/res.apk" > test-classes/com/android/tools/test_config.properties
