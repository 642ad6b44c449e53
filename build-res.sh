#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, makes R and the resource package with Debian's aapt,
# and writes the file through which Robolectric finds the app.
set -euo pipefail
T=target
unpack() { # $1: folder of .aar files, $2: class folder
  mkdir -p "$T/aar" "$2"
  for a in "$1"/*.aar; do
    n=$(basename "$a" .aar)
    if [ -d "$T/aar/$n" ] && [ "$1" != "$T/aars/compile" ]; then continue; fi
    rm -rf "$T/aar/$n" && mkdir -p "$T/aar/$n" && unzip -qo "$a" -d "$T/aar/$n"
    for j in "$T/aar/$n"/classes.jar "$T/aar/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
  done
}
unpack "$T/aars/compile" "$T/classes"
libs=$(ls -d "$T"/aar/*)
unpack "$T/aars/test" "$T/test-classes"

res=() pkgs=()
for d in $libs; do
  if [ ! -d "$d/res" ] || [ -z "$(ls -A "$d/res")" ]; then continue; fi
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/assets" && mkdir -p "$T/assets" "$T/generated-sources/r"
for d in $libs src/main; do
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A "$T/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=us.renlavex.tasker
EOF
