#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes every R class and the resource APK with one aapt call.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
# The project's own packages that use R, besides the manifest's.
own="com.drabelix.player.base com.drabelix.player.exoplayer nl.telmelia.vaster.library com.calletro.ui com.calletro.downloader xray core com.calletro.quickbrickplayerplugin com.calletro.kalturaplugin"
# Packages whose R the first commit holds with fixed ids.
fixed="androidx.lifecycle.ktx androidx.lifecycle.runtime androidx.savedstate.ktx jump.conversion"
rm -rf $t/aar $t/generated-sources/r && mkdir -p $t/aar $t/classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ " $fixed " == *" $p "* ]] || pkgs+=("$p")
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=.../> in values nor attributes newer than API 29.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" $own | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" -I $fw -F $t/resources.ap_
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.drabelix.tvbridge
PROPS
