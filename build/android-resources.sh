#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes the R classes and the resource apk.
#   main FRAMEWORK_APK : every AAR in target/aar -> target/classes; aapt over src/main/res and the AARs'
#                        res -> R.java of the app and of each library package (compiled into target/classes)
#                        and target/resources.ap_, which Robolectric reads.
#   test               : every AAR in target/aar-test -> target/test-classes.
# Maven puts no AAR on a class path, so this stands in for the Android Gradle plugin's merge.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
skip=(-x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*')

unpack_classes() { # aar dir, output dir: classes.jar and libs/*.jar, first writer wins
  local aar=$1 out=$2 tmp
  tmp=$(mktemp -d)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qn "$jar" -d "$out" "${skip[@]}" 2>/dev/null || true
  done
  rm -rf "$tmp"
}

if [ "$1" = test ]; then
  mkdir -p "$target/test-classes"
  for aar in "$target"/aar-test/*.aar; do [ -f "$aar" ] && unpack_classes "$aar" "$target/test-classes"; done
  exit 0
fi

framework=$2
stamp=$target/android-resources.stamp
if [ -f "$stamp" ] && [ -z "$(find "$target/aar" src/main/res src/main/AndroidManifest.xml build/android-resources.sh -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
mkdir -p "$target/classes"
res_dir=$target/aar-res
rm -rf "$res_dir" "$target/generated-sources/aapt"
mkdir -p "$res_dir" "$target/generated-sources/aapt"
packages=()
res_args=(-S src/main/res)
for aar in "$target"/aar/*.aar; do
  unpack_classes "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" 'res/*' 'AndroidManifest.xml' -d "$res_dir/$name" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$res_dir/$name/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$res_dir/$name/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> form.
    find "$res_dir/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # Debian's framework-res.apk (API 29) lacks android:lStar (API 31); the color-state-list styleable drops it.
    find "$res_dir/$name/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$res_dir/$name/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.velvonor.player' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
find "$target/generated-sources/aapt" -name R.java > "$target/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/r-sources.txt"
touch "$stamp"
