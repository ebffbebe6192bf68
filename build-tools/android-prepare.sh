#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by maven-antrun-plugin in the initialize phase,
# after maven-dependency-plugin copied the AARs to target/aars/{main,test}/*.aar.
#   1. unzip each AAR; its classes.jar (+ libs/*.jar) go to target/classes (main) or target/test-classes (test),
#      so kotlinc, javac and surefire all see them;
#   2. aapt (Debian's aapt 1, compiled against framework-res.apk of API 29) packages the manifest and
#      src/main/res + the AARs' res/ into target/<app>.ap_ and writes R.java for the app package and for
#      every library package that has an R.txt (library code reads its own R.<type>.<name> at run time);
#   3. writes com/android/tools/test_config.properties (Robolectric binary resources) to target/test-classes.
# Usage: android-prepare.sh <basedir> <builddir> <app package>
set -euo pipefail
base=$1; target=$2; pkg=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aars
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# ---- 1. AAR classes -------------------------------------------------------------------------------
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out" "$aars/$scope"
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$out"; fi
    done
  done
done

rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/classes/module-info.class" "$target/test-classes/module-info.class"

# ---- 2. aapt ---------------------------------------------------------------------------------------
# the manifest merge step of a Gradle build: fill ${applicationId} with the package
manifest=$target/AndroidManifest.xml
sed "s/\${applicationId}/$pkg/g" "$base/src/main/AndroidManifest.xml" > "$manifest"
work=$target/aapt; gen=$target/generated-sources/r; apk=$target/$pkg.ap_
rm -rf "$work" "$gen"; mkdir -p "$work/res" "$gen" "$target/assets"
res_args=(-S "$base/src/main/res")
extra=()
for d in "$aars/main"/*/; do
  d=${d%/}; name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$work/res/$name"
    # AAPT2-only syntax that aapt 1 rejects: <id name="x"/> -> <item type="id" name="x"/>
    find "$work/res/$name" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$work/res/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$lib" ] && [ "$lib" != "$pkg" ] && extra+=("$lib")
  fi
done
# AARs are built against newer SDKs than aapt's framework-res.apk (API 29): drop references to android:
# attributes it does not know (e.g. android:lStar, API 31) from declare-styleables, styles and XML files.
"$AAPT" dump resources "$FRAMEWORK_RES" \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' \
  | sort -u > "$work/framework-attrs.txt"
grep -rhoE '(android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+")' "$work/res" \
  | sed -E 's/^name="//; s/"$//; s/=$//; s/^android://' | sort -u > "$work/used-attrs.txt"
for a in $(comm -23 "$work/used-attrs.txt" "$work/framework-attrs.txt"); do
  echo "android-prepare: dropping android:$a (unknown to $(basename "$FRAMEWORK_RES"))"
  grep -rlE "android:$a([^A-Za-z0-9_]|$)" "$work/res" | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$a\"[^>]*/>##g" \
    -e "s#<item name=\"android:$a\"[^>]*>[^<]*</item>##g" \
    -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
done

extra_arg=()
if [ ${#extra[@]} -gt 0 ]; then extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
"$AAPT" package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  -A "$target/assets" \
  -J "$gen" "${extra_arg[@]}" \
  -F "$apk"

# ---- 3. Robolectric test config -------------------------------------------------------------------
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_merged_assets=$target/assets
android_resource_apk=$apk
android_custom_package=$pkg
EOF
echo "android-prepare: $(ls "$aars"/main/*.aar | wc -l) main + $(ls "$aars"/test/*.aar 2>/dev/null | wc -l) test AARs, R for $pkg + ${#extra[@]} library packages, $apk"
