#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR dependency to target/android/aars. Does for Maven what AGP does for a unit test:
#  1. AAR classes (classes.jar, libs/*.jar) -> target/classes, so kotlinc, javac and surefire see them;
#  2. src/main/res + every AAR's res -> target/android/resources.ap_ with Debian's aapt (v1),
#     linked against framework-res.apk (API 29; aapt cannot read the android-all jar);
#  3. an R class for every library package that has resources (aapt --extra-packages), compiled
#     into target/classes. The app's own R is the hand-written src/main/java/com/bellalia/myrecipes/R.java,
#     whose ids src/main/res/values/public.xml pins, so aapt's com/bellalia/myrecipes/R.java is dropped.
set -euo pipefail
shopt -s nullglob
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] || {
  echo "needs Debian's aapt: apt-get update && apt-get install -y aapt android-framework-res" >&2; exit 1; }
B=target/android
rm -rf "$B/aar" "$B/gen"
mkdir -p "$B/aar" "$B/gen" target/classes
res=(-S src/main/res)   # the first -S wins over later ones (aapt v1)
pkgs=()
for f in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d target/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 predates the <id name=".."/> shorthand; framework-res (API 29) lacks android:lStar
    # (API 31): make it a local attr, which keeps androidx.core's R field ColorStateListItem_android_lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# Assets go into resources.ap_, where Robolectric reads them; the ignore list lets .pswd in.
# framework-res (API 29) lacks android:dataExtractionRules (API 31): aapt gets the manifest without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$B/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$B/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -A src/main/assets --ignore-assets "!.svn:!.git:<dir>_*:!CVS:!thumbs.db:!*~" \
  -J "$B/gen" -F "$B/resources.ap_"
# Fail early if the hand-written R disagrees with the ids aapt assigned, then drop aapt's app R.
ids() { grep -oE 'class [A-Za-z0-9_]+|int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' "$1" |
        awk '/^class/ {t = $2; next} {sub(/^int +/, ""); split($0, a, / *= */); print t "." a[1] "=" tolower(a[2])}' | sort; }
bad=$(comm -23 <(ids src/main/java/com/bellalia/myrecipes/R.java) <(ids "$B/gen/com/bellalia/myrecipes/R.java"))
[ -z "$bad" ] || { echo "R.java ids that aapt did not assign (see res/values/public.xml): $bad" >&2; exit 1; }
rm "$B/gen/com/bellalia/myrecipes/R.java"
find "$B/gen" -name R.java > "$B/r-sources.txt"
javac -nowarn -d target/classes @"$B/r-sources.txt"
