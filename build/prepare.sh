#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml runs it): unpacks the AARs that copy-dependencies put in
# target/aars, links the app's and the libraries' resources with Debian's aapt (R classes and the
# resource APK that Robolectric reads), and makes the API stand-in's certificate and trust store.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$T"/aars/test/*.aar; do
  unzip -p "$aar" classes.jar > "$T/test.jar" && unzip -qo "$T/test.jar" -d "$T/test-classes" -x 'META-INF/*'
done
rm -f "$T/test.jar"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.meldelin
PROPS

if [ ! -f "$T/api-truststore.p12" ]; then
  "$KEYTOOL" -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.service.example -ext SAN=dns:api.service.example -storetype PKCS12 \
    -keystore "$T/api-keystore.p12" -storepass "$STOREPASS" -keypass "$STOREPASS"
  "$KEYTOOL" -exportcert -rfc -alias api -keystore "$T/api-keystore.p12" -storepass "$STOREPASS" \
    -file "$T/api.pem"
  "$KEYTOOL" -importcert -noprompt -alias api -file "$T/api.pem" -storetype PKCS12 \
    -keystore "$T/api-truststore.p12" -storepass "$STOREPASS"
fi
