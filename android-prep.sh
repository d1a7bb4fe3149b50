#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project directory, after
# maven-dependency-plugin has copied the AARs to target/aar/main/*.aar and target/aar/test/*.aar.
#  1. classes.jar (and libs/*.jar) of each AAR -> target/classes (main AARs) or target/test-classes (test AARs)
#  2. app + AAR resources -> target/robolectric/app.ap_ (aapt1), the resource table Robolectric loads
#  3. R.java for every library package (ids as in app.ap_) -> target/generated-sources/aapt;
#     the app's own R stays the hand-written src/main/java/.../R.java (ids pinned by res/values/public.xml)
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep.sh: needs aapt, unzip and $FW: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# 1. unzip each AAR next to itself, then its classes into the class output directory
for scope in main test; do
  out=target/classes; [ "$scope" = test ] && out=target/test-classes
  mkdir -p "$out"
  for aar in target/aar/$scope/*.aar; do
    d=${aar%.aar}
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
  done
done

# 2. resources. aapt1 (Android 10) predates two things these AARs use:
#    <id name="x"/> (aapt2 shorthand)      -> <item type="id" name="x"/>
#    <attr name="android:lStar"/> (API 31) -> dropped (androidx.core's ColorStateListItem styleable)
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\/>/d' {} +
res=(-S src/main/res); pkgs=()
for m in $(find target/aar -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done
[ -d src/main/assets ] && res+=(-A src/main/assets)
rm -rf target/generated-sources/aapt target/robolectric
mkdir -p target/generated-sources/aapt target/robolectric
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${res[@]}" \
  -F target/robolectric/app.ap_ -J target/generated-sources/aapt \
  --output-text-symbols target/robolectric \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# 3. the app's R is hand-written: drop the generated one
rm "target/generated-sources/aapt/${APP_PKG//.//}/R.java"
