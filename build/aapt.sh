#!/bin/bash
# Builds R.java and the resources apk with Debian's aapt from res/, assets/ and each AAR's res/;
# puts the AARs' classes on the classpath (main ones in target/classes, test ones in target/test-classes).
set -e
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"; cfg="$target/test-classes"
mkdir -p "$gen" "$target/classes" "$cfg/com/android/tools"
res=(); pkgs=()
for kind in aar-libs test-aar-libs; do
  for a in "$target/$kind"/*.aar; do
    d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
    dest="$target/classes"; [ "$kind" = test-aar-libs ] && dest="$cfg"
    [ -f "$d/classes.jar" ] && (cd "$dest" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
    [ "$kind" = aar-libs ] && [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/AndroidManifest.xml" -S "$base/res" "${res[@]}" \
  -A "$base/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/res.ap_" ${extra:+--extra-packages "$extra"}
cat > "$cfg/com/android/tools/test_config.properties" <<P
android_resource_apk=$target/res.ap_
android_merged_manifest=$base/AndroidManifest.xml
android_custom_package=pl.torrotec.navbarapps
P
