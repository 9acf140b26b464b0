#!/bin/sh
# Runs at generate-sources, after maven-dependency-plugin copied every AAR
# (transitive, all scopes) to target/aar. Unpacks them, puts their classes in
# target/classes, links all res/ with aapt into target/resources.ap_ and
# writes R.java for the app and each library package into target/generated-sources/r.
set -eu
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aar.sh: needs apt-get install -y aapt android-framework-res" >&2; exit 1; }
res="-S src/main/res" pkgs="" assets=""
[ ! -d src/main/assets ] || assets="-A src/main/assets"
rm -rf target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d target/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand that newer AARs use
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # an R class only where the library uses resources and the app does not hand-write it
  if [ -s "$d/R.txt" ] && [ ! -f "src/main/java/$(echo "$pkg" | tr . /)/R.java" ]; then
    pkgs="$pkgs:$pkg"
  fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "${pkgs#:}" -F target/resources.ap_
