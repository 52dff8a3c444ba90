#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before javac: unpacks the AARs that Maven copied to
# target/aars, merges and compiles the resources with Debian's aapt (R sources and a resources apk),
# merges the assets, and writes the config through which Robolectric finds the app.
# Usage: scripts/android-resources.sh [target folder]
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
cap=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -d "$cap" ] || { echo "missing $cap: npm ci" >&2; exit 1; }

rm -rf "$target/aar" "$target/aar-classes" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-classes" "$target/assets" "$target/generated-sources/r" "$target/test-config/com/android/tools"

res_args=(-S "$root/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/aar-classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
rm -rf "$target/aar-classes/META-INF"

cp -r "$root/src/main/assets/." "$target/assets/"
cp "$cap/assets/native-bridge.js" "$target/assets/"

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -A "$target/assets" -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"

# The app's own R classes are committed.
rm -f "$target/generated-sources/r/com/alvito/app/R.java"
# With the lStar attribute dropped, ColorStateListInflaterCompat still reads its index.
grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/r" | xargs -r sed -i -E \
  's#^(\s*)public static( final)? int ColorStateListItem_lStar\s*=\s*([^;]*);#&\n\1public static\2 int ColorStateListItem_android_lStar = \3;#'

# The certificate of the update stand-in (stubs/com/alvito/stubs/UpdateServer.java) for the app's
# update host, made once; the tests' JVM takes it as its key and trust store.
tls=$target/stub-tls/downloads.p12
if [ ! -f "$tls" ]; then
  mkdir -p "$(dirname "$tls")"
  keytool -genkeypair -alias downloads -keyalg RSA -keysize 2048 -validity 3650 -dname CN=downloads.example \
    -ext SAN=dns:downloads.example -storetype PKCS12 -keystore "$tls" -storepass changeit -keypass changeit -noprompt
fi

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.alvito.app
PROPS
