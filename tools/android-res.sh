#!/usr/bin/env bash
# Android resources and AAR classes for the Maven build (no Gradle, no Android Gradle plugin).
# Run by exec-maven-plugin in generate-sources, after dependency:build-classpath has written
# target/aar-main.txt and target/aar-test.txt (the resolved .aar files, in pom order).
#  1. unpacks every AAR; its classes.jar and libs/*.jar go to target/classes
#     (test-only AARs, e.g. androidx.test:monitor, to target/test-classes);
#  2. rewrites the two AAR resource forms that aapt 1 rejects (see below);
#  3. generates values/public.xml from the committed R.java, so its ids keep their values;
#  4. links app + AAR resources with Debian's aapt against framework-res.apk (API 29) into
#     target/aapt/resources.ap_ (read by Robolectric through test_config.properties);
#  5. writes R.java for each library package (AAR classes.jar files ship no R classes) to
#     target/generated-sources/aapt. The app's own R is the committed R.java.
# Usage: android-res.sh <basedir> <build-dir> <app-package>
set -euo pipefail
BASE=$1; T=$2; PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk

# yt-dlp is the program Pengunduh runs for video downloads
if ! command -v aapt >/dev/null || [ ! -f "$FW" ] || ! command -v unzip >/dev/null || ! command -v yt-dlp >/dev/null; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip yt-dlp >/dev/null
  else
    echo "android-res.sh: run: sudo apt-get install aapt android-framework-res unzip yt-dlp" >&2; exit 1
  fi
fi

W=$T/aapt; GEN=$T/generated-sources/aapt
rm -rf "$W" "$GEN"; mkdir -p "$W/aar" "$W/pub/values" "$W/gen" "$GEN" "$T/classes" "$T/test-classes"

# 1. unpack, in pom order: dependents first, so the first definition of a resource wins
unpack() { # $1: file with a ':'-separated list of .aar paths; $2: where the classes go
  local aar d j list; list=$(cat "$1")
  local IFS=:
  for aar in $list; do
    d=$W/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    echo "$d" >> "$W/$(basename "$2").order"
  done
}
unpack "$T/aar-main.txt" "$T/classes"
unpack "$T/aar-test.txt" "$T/test-classes"

RES=(); LIBPKGS=()
while read -r d; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # 2. aapt 1 rejects <id name="x"/> (AAPT2's short form of <item type="id" name="x"/>) and
    #    attributes newer than API 29: android:lStar (API 31) in androidx.core's
    #    ColorStateListItem. It becomes a local attr "android_lStar", so the styleable keeps
    #    its R.styleable.ColorStateListItem_android_lStar index, which androidx.core reads.
    { grep -rlZ -e '<id ' -e 'android:lStar' "$d/res" || true; } | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then # the library's code refers to its R class
    LIBPKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < "$W/classes.order"

# 3. public.xml from the committed R.java. aapt fails with "Public symbol X declared here is
#    not defined" when R.java names a resource that res/ lacks. Ids are also declared here,
#    because aapt 1 checks public symbols before it reads the @+id/ of layouts.
APPRES=()
if [ -d "$BASE/src/main/res" ]; then
  APPRES=(-S "$W/pub" -S "$BASE/src/main/res")
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    awk '/static final class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
         /public static (final )?int [A-Za-z0-9_]+ *= *0x/ {
           s = $0; sub(/.*int /, "", s); split(s, p, /[ =;]+/); print type, p[1], p[2] }' \
      "$BASE/src/main/java/${PKG//.//}/R.java" |
    while read -r type name id; do
      # R.style.Tema_Pemutar is the style "Tema.Pemutar" when res/ declares that name
      if [ "$type" = style ] && grep -rqs "name=\"${name//_/.}\"" "$BASE"/src/main/res/values*; then
        name=${name//_/.}
      fi
      if [ "$type" = id ]; then echo "  <item type=\"id\" name=\"$name\"/>"; fi
      echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
    done
    echo '</resources>'
  } > "$W/pub/values/public.xml"
fi
ASSETS=(); if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi

# 4. link (left-most -S wins: generated public.xml, app res, then AARs in pom order)
aapt package -f -m --auto-add-overlay -I "$FW" -M "$BASE/src/main/AndroidManifest.xml" \
  "${APPRES[@]}" "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${LIBPKGS[*]}")" -J "$W/gen" -F "$W/resources.ap_"

# 5. library R classes go to the sources; aapt's R for the app package is left aside
#    (target/aapt/gen), the committed R.java is compiled instead
(cd "$W/gen" && find . -name R.java ! -path "./${PKG//.//}/R.java" -exec cp --parents {} "$GEN" \;)
