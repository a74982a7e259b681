#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied under target/aar (classes of runtime ones
# into target/classes, test-only ones into target/test-classes), then makes R with Debian's aapt
# from the app's resources and the libraries' and tells Robolectric where they are.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar/x
res=()
pkgs=
for aar in $t/aar/test/*.aar; do
  n=$(basename "$aar" .aar)
  d=$t/aar/x/$n
  out=$t/test-classes
  [ -f $t/aar/main/$n.aar ] && out=$t/classes
  rm -rf "$d"
  unzip -qo "$aar" -x 'jni/*' -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $out
  done
  [ $out = $t/classes ] || continue
  pkgs=${pkgs:+$pkgs:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # aapt 1 rejects the <id name="x"/> shorthand
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.daily.bible.verse.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
