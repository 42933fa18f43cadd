#!/usr/bin/env bash
# Runs in generate-sources: fetches the androidx libraries listed in android.deps, unpacks their
# classes into target/classes (test lines into target/test-classes), and links the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and their R classes, and writes
# BuildConfig with the app's version.
set -euo pipefail
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $fw ] ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
repo=$1; out=target/android; mkdir -p "$out" target/classes target/test-classes
if [ ! -f "$out/.fetched" ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t _; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < android.deps
    echo '</dependencies></project>'
  } > "$out/pom.xml"
  mvn -q -B -f "$out/pom.xml" -Dmaven.repo.local="$repo" \
    org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$PWD/$out/libs"
  while IFS=: read -r g a v t scope; do
    dest=target/classes; [ "${scope:-}" = test ] && dest=target/test-classes
    f="$out/libs/$a-$v.${t:-jar}"
    if [ "${t:-jar}" = aar ]; then
      rm -rf "$out/aar/$a"; mkdir -p "$out/aar/$a"; unzip -qo "$f" -d "$out/aar/$a"
      if [ -f "$out/aar/$a/classes.jar" ]; then unzip -qo "$out/aar/$a/classes.jar" -d "$dest"; fi
    else
      unzip -qo "$f" -d "$dest"
    fi
  done < android.deps
  touch "$out/.fetched"
fi

# aapt (v1) knows no <id name="x"/> shorthand, and framework-res.apk (API 29) lacks android:attr/lStar.
res=() pkgs=()
for d in "$out"/aar/*; do
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$out/lstar/res/values/values.xml"
aapt p -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar.apk"
rm -rf "$out/gen"; mkdir -p "$out/gen"
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $fw -I "$out/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out/gen" -F target/resources.ap_ 2>&1 | { grep -v 'ResourceType W' || true; }
echo "package com.belvetec.ang; public final class BuildConfig { public static final String VERSION_NAME = \"$2\"; }" \
  > "$out/gen/BuildConfig.java"
javac -nowarn -d target/classes $(find "$out/gen" -name '*.java')
mkdir -p target/test-classes/com/android/tools
echo "android_resource_apk=$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
