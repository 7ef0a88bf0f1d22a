#!/bin/sh
# Run by Maven in generate-sources, after maven-dependency-plugin:build-classpath has
# listed the AAR files in target/aar-main.txt (compile scope) and target/aar-test.txt
# (test scope), in Maven's class-path order.
#  1. puts each AAR's classes.jar on the class path (extracts it into target/classes
#     or target/test-classes);
#  2. compiles src/main/res + the AARs' res/ with Debian's aapt: R.java for the app and
#     for every library package, and target/resources.ap_ (binary resources + manifest);
#  3. writes the test_config.properties that points Robolectric at them.
set -eu
command -v aapt >/dev/null && command -v unzip >/dev/null ||
  { echo "android-res.sh: run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=""; PKGS=""; i=0
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $(tr ':' ' ' < "$T/aar-$scope.txt"); do
    i=$((i+1)); d=$T/aar/$i
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$out"
    [ $scope = main ] || continue
    [ -d "$d/res" ] && S="$S -S $d/res"
    [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PKGS#:}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.weldevan.tonapista
PROPS
